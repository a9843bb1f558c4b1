/*
 * Requires that no PROJECT.USUARIO row with idenlector 4501 has a non-null validohasta. check
 * passes when the query returns no row; enforce sets validohasta to NULL for every such row
 * without checking first.
 */
package com.bravoto.finger.project.checkupdate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Master1FechaCaducidadNula_DBRequisite implements DBRequisite {

	public Master1FechaCaducidadNula_DBRequisite() {
	    super();
    }
	
	public static final String CHECK_STATEMENT = "SELECT * FROM PROJECT.USUARIO WHERE idenlector=4501 AND validohasta IS NOT NULL";

	public static final String ENFORCE_STATEMENT = "UPDATE PROJECT.USUARIO SET validohasta=NULL WHERE idenlector=4501";

	@Override
    public boolean check(Connection con, boolean showMessages) throws SQLException {
		boolean ok = false;
		ResultSet rs = null;
		Statement st = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(CHECK_STATEMENT);
			ok = !rs.next();
		} finally {
			if (st != null) st.close();
			if (rs != null) rs.close();
		}
		return ok;
    }

	@Override
    public void enforce(Connection con) throws SQLException {
		Statement st = null;
		try {
			st = con.createStatement();
			// Running it again is harmless: matching rows simply stay null, and zero matching rows
			// update nothing.
			st.executeUpdate(ENFORCE_STATEMENT);
		} finally {
			if (st != null) st.close();
		}
    }

}
