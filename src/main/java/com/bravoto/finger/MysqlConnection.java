/*
 * Opens a JDBC connection to the MySQL database bdmds on the host stored in the module
 * preferences, runs a query over APP_USUARIOS and steps through every row without reading any
 * column, then closes the result set, statement and connection.
 */
package com.bravoto.finger;

import com.bravoto.fingerprint.windows.options.AjustesInstalacionLectorHuellaPanel;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.openide.util.NbPreferences;

public class MysqlConnection {
    public String bd = "bdmds";
    public String login = "root";
    public String password = "";
    public String host = "localhost";
    
    public void conectar(){
        Connection conn = null;
        try{
                Class.forName( "com.mysql.jdbc.Driver" );
                host = NbPreferences.forModule(AjustesInstalacionLectorHuellaPanel.class).get("cacdatabaseip", "127.0.0.1");
                conn = DriverManager.getConnection( "jdbc:mysql://"+host+"/" + bd, login, password );
                  
                if ( conn != null ){
                        Statement stmt1=conn.createStatement();
                        ResultSet rs= stmt1.executeQuery("SELECT * FROM APP_USUARIOS");
                        while(rs.next()) {
                            
                        }

                        rs.close();
                        stmt1.close();
                        conn.close();
                }                                                                   
            }catch (SQLException ex ){
                
            }catch(ClassNotFoundException ex){
            }
    }
}
