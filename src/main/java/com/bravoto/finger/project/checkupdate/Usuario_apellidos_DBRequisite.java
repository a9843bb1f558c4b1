/*
 * Requires column APELLIDOS on table USUARIO. check looks it up in the JDBC metadata, and enforce
 * adds it as VARCHAR(100) only when it is missing, logging entry and result at debug level.
 */
package com.bravoto.finger.project.checkupdate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class Usuario_apellidos_DBRequisite implements DBRequisite {

	private final Logger logger = Logger.getLogger(getClass().getName());
	

	public Usuario_apellidos_DBRequisite() {
	    super();
	    
    }

	public static final String ENFORCE_STATEMENT = "ALTER TABLE PROJECT.USUARIO ADD COLUMN APELLIDOS VARCHAR(100)";

	@Override
    public boolean check(Connection con, boolean showMessages) throws SQLException {
		logger.debug("[check] entrada::  ");
		
		boolean ok = false;
		DatabaseMetaData metadata = null;
		metadata = con.getMetaData();

		// Any row from the metadata query means the column exists; the names are given in upper
		// case, as Derby stores unquoted identifiers.
		ResultSet rs = metadata.getColumns(null, null, "USUARIO", "APELLIDOS");
		try {
			ok = rs.next();
		} finally {
			rs.close();
		}
		logger.debug("[check] retorna:: " + ok);
		return ok;
    }
	

	@Override
    public void enforce(Connection con) throws SQLException {
		logger.debug("[enforce] entrada::  ");
		// Checking first keeps enforce repeatable: a second call finds the column and does not run
		// the ALTER again.
		boolean alreadyExists = check(con, false);
		if (!alreadyExists) {
			Statement stat = null;
			try {
				stat = con.createStatement();
				stat.executeUpdate(ENFORCE_STATEMENT);
				logger.debug("[enforce] actualización realizada");
			} finally {
				if (stat != null) stat.close();
			}
		}
    }

}
