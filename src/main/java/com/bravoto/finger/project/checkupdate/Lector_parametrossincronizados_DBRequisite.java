/*
 * Requires column PARAMETROSSINCRONIZADOS on table LECTOR. check asks the JDBC metadata whether
 * that column exists, and enforce adds it as a SMALLINT defaulting to 1 only when the check finds
 * it missing, so repeated enforce calls are harmless.
 */
package com.bravoto.finger.project.checkupdate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Lector_parametrossincronizados_DBRequisite implements DBRequisite {

	public Lector_parametrossincronizados_DBRequisite() {
	    super();
    }

	public static final String ENFORCE_STATEMENT = "ALTER TABLE PROJECT.LECTOR ADD COLUMN PARAMETROSSINCRONIZADOS SMALLINT DEFAULT 1";

	@Override
    public boolean check(Connection con, boolean showMessages) throws SQLException {
		boolean ok = false;
		DatabaseMetaData metadata = null;
		metadata = con.getMetaData();

		// Null catalog and schema patterns match the column in any schema; the names are upper
		// case because Derby stores unquoted identifiers that way.
		ResultSet rs = metadata.getColumns(null, null, "LECTOR", "PARAMETROSSINCRONIZADOS");
		try {
			ok = rs.next();
		} finally {
			rs.close();
		}
		return ok;
    }

	@Override
    public void enforce(Connection con) throws SQLException {
		boolean alreadyExists = check(con, false);
		if (!alreadyExists) {
			Statement stat = null;
			try {
				stat = con.createStatement();
				stat.executeUpdate(ENFORCE_STATEMENT);
			} finally {
				if (stat != null) stat.close();
			}
		}
    }

}
