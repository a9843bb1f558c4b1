/*
 * Checks and upgrades the schema of a project's embedded Derby database by running a fixed,
 * ordered list of DBRequisite objects over one connection. checkFormatOK asks each requisite's
 * check and reports false on the first failure or on any exception, which it logs rather than
 * throws. updateFormat calls enforce on every requisite in the same order and lets SQL errors
 * propagate. Both open a fresh connection from the project's database path and close it in a
 * finally block.
 */
package com.bravoto.finger.project.checkupdate;

import com.bravoto.finger.FingerReaderProject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Comprueba si tiene el formato correcto y lo pone si no lo tiene
 * 
 */
public class FormatCheckerUpdater {

	private final Logger logger = Logger.getLogger(getClass().getName());
	private FingerReaderProject project;

	public FormatCheckerUpdater(FingerReaderProject project) {
		super();
		this.project = project;
	}

	protected Connection getConnection() throws SQLException {
		logger.trace("[FormatCheckerUpdater.getConnection]:: Obteniendo conexión");
		Connection con = null;
		String connectionString = this.project.getDatabaseFullPath();
		// The "jdbc:derby:" prefix makes DriverManager open the project's database with the
		// embedded Derby driver, e.g. path /data/p gives jdbc:derby:/data/p.
		connectionString = "jdbc:derby:" + connectionString;
		con = DriverManager.getConnection(connectionString);
		return con;
	}

	public boolean checkFormatOK(boolean showMessages) {
		boolean formatOK = false;
		logger.trace("[FormatCheckerUpdater.checkFormatOK]:: Comprobando si el formato del proyecto es correcto");
		try {
			formatOK = checkDBOK(showMessages);
		} catch (Exception e) {
			logger.error("[FormatCheckerUpdater.checkFormatOK]:: Error comprobando el formato del proyecto:" + this.project.getName(), e);
		}
		return formatOK;
	}

	protected boolean checkDBOK(boolean showMessages) throws SQLException {
		Connection con = null;
		logger.trace("[FormatCheckerUpdater.checkDBOK]:: Comprobando si la base de datos del proyecto es correcta");
		con = getConnection();
		boolean allOK = true;
		try {
			// Stops at the first requisite whose check returns false; later ones are not checked.
			for (DBRequisite requisite : getDBRequisites()) {
				logger.trace("[FormatCheckerUpdater.checkDBOK]:: Comprobando requisito:" + requisite.getClass().getName());
				boolean requisiteOK = requisite.check(con, showMessages);
				if (!requisiteOK) {
					allOK = false;
					break;
				}
			}
        } catch (SQLException e) {
        	allOK = false;
	        throw e;
        } finally {
        	if (con != null) con.close();
        }
		return allOK;
	}

	/**
	 * Static and filled once at class load, so every instance shares the same requisites in
	 * insertion order.
	 */
	protected static final Collection<DBRequisite> requisites = new ArrayList<DBRequisite>();

	/**
	 * Incorporaciones con el contenido de las actualizaciones previas
	 */
	static {
		requisites.add(new Lector_parametrossincronizados_DBRequisite());
		requisites.add(new Usuario_apellidos_DBRequisite());
		requisites.add(new VistaUsuario_apellidos_DBRequisite());
		requisites.add(new Master1FechaCaducidadNula_DBRequisite());
	}

	protected static Collection<DBRequisite> getDBRequisites() {
		return requisites;
	}

	public void updateFormat() throws Exception {
		Connection con = null;
		boolean updatesDone = false;
		logger.trace("[FormatCheckerUpdater.updateFormat]:: Actualizando formato de proyecto si fuera necesario");
		con = getConnection();
		try {
			for (DBRequisite requisite : getDBRequisites()) {
				logger.trace("[FormatCheckerUpdater.updateFormat]:: Asegurando requisito:" + requisite.getClass().getName());
				requisite.enforce(con);
				// Set after any enforce call returns, whether or not that requisite had to change
				// anything.
				updatesDone = true;
			}
        } catch (SQLException e) {
	        throw e;
        } finally {
        	if (con != null) con.close();
        }
        if (updatesDone) logger.info("[FormatCheckerUpdater.updateFormat]:: Se ha actualizado el formato del proyecto");
	}

}
