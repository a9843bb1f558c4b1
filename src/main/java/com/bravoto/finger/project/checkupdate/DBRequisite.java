package com.bravoto.finger.project.checkupdate;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Debe ser imprescindible para el funcionamiento del proyecto, de manera que el proyecto funcionará si existe o una vez se haya aplicado.
 * 
 */
public interface DBRequisite {

	/**
	 * Comprueba si se cumple el requisito
	 * @param con conexión con la base de datos
	 * @param showMessages muestra mensajes si se quiere
	 * @return
	 */
	public boolean check(Connection con, boolean showMessages) throws SQLException;
	
	/**
	 * Hace que se cumpla el requisito si no lo hace previamente
	 * @param con conexión con la base de datos
	 */
	public void enforce(Connection con) throws SQLException;

}
