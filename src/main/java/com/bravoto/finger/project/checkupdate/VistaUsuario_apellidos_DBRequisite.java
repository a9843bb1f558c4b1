/*
 * Keeps the view PROJECT.VISTA_USUARIO_LECTOR in a shape that exposes a USUARIO_APELLIDOS column.
 * check probes the view with a SELECT of that column and reports false when the database rejects
 * it with a syntax error. enforce runs check first and, only on false, drops the view and
 * recreates it from the three-branch UNION built by getReplaceViewSql. The drop must run before
 * the create, because a plain CREATE VIEW fails while a view of the same name exists. Every
 * Statement is closed in a finally block, and SQL errors other than the probe's syntax error
 * propagate to the caller.
 */
package com.bravoto.finger.project.checkupdate;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class VistaUsuario_apellidos_DBRequisite implements DBRequisite
{    
    private final Logger logger = Logger.getLogger(this.getClass().getName()); 
    
    /**
     * Run by enforce before the new definition is created. An error here propagates after the
     * finally closes the statement, so the create step is never reached.
     */
    public static final String ENFORCE_DELETE_STATEMENT = "DROP VIEW PROJECT.VISTA_USUARIO_LECTOR";
    
    
    /**
     * Returns true only when the probe query executes, and its rows are never read. A
     * SQLSyntaxErrorException gives false, while any other SQLException from createStatement,
     * executeQuery or close leaves the method. showMessages does not affect the result.
     */
    @Override
    public boolean check(Connection con, boolean showMessages) throws SQLException {
        logger.debug("[check] entrada::  ");
        boolean ok = false;
        
        Statement stat=null;
        try
        {                        
            stat=con.createStatement();
            // Naming the column in the select list is the test itself: the query runs only if the
            // view has a column called USUARIO_APELLIDOS.
            stat.executeQuery("SELECT USUARIO_APELLIDOS FROM PROJECT.VISTA_USUARIO_LECTOR");            
            ok=true;
        } catch(SQLSyntaxErrorException e) {
            ok=false;
        }finally{
            if(stat!=null)stat.close();
        }
        
        logger.debug("[check] retorna:: "+ok);
        return ok;
    }

    /**
     * Rebuilds the view only when check reports false, so calls after a successful rebuild do
     * nothing. check is called with showMessages set to false.
     */
    @Override
    public void enforce(Connection con) throws SQLException {
        logger.debug("[enforce] entrada::  ");
        
        boolean alreadyExists = check(con, false);
        
        if(!alreadyExists)
        {
            Statement stat = null;
            
            try
            {                   
                stat = con.createStatement();                    
                stat.executeUpdate(ENFORCE_DELETE_STATEMENT);                                                
                logger.debug("[enforce] vista eliminada");
            }finally{
               if (stat!=null)stat.close();
            }
            
            try 
            {
                // A new Statement is needed because the one used for the drop was closed in the
                // previous finally block.
                stat = con.createStatement();                    
                stat.execute(getReplaceViewSql());                
                logger.debug("[enforce] nueva vista creada");
            }finally{
               if(stat!=null)stat.close();
            }
            
        }//Si la vista ya tiene la columna USUARIO_APELLIDOS, no se hace nada.
    }    
    
    /**
     * Returns the SQL sentence to modify the view to make the change.
     * @return String
     */
    private String getReplaceViewSql() {
        
        // Each of the three SELECTs lists the same nine columns in the same order, as UNION
        // requires, and UNION without ALL also removes rows repeated across branches. Branches
        // without group or section data fill those columns with typed NULL casts, so each column
        // keeps one type: INT for the ids, VARCHAR(45) for GRUPO_NOMBRE and VARCHAR(250) for
        // SECCION_NOMBRE.
        StringBuffer ENFORCE_CREATE_STATEMENT =  
                new StringBuffer("CREATE view PROJECT.VISTA_USUARIO_LECTOR as ");
        
        // First branch: USUARIO rows joined to LECTOR through USUARIO_X_LECTOR, with all four
        // group and section columns NULL.
        ENFORCE_CREATE_STATEMENT.append("SELECT U.IDENTIFICADOR AS USUARIO_ID,");
        ENFORCE_CREATE_STATEMENT.append(" U.SNAME AS USUARIO_NOMBRE,"); 
        ENFORCE_CREATE_STATEMENT.append(" U.APELLIDOS AS USUARIO_APELLIDOS,");
        ENFORCE_CREATE_STATEMENT.append(" L.IDLECTOR AS LECTOR_ID,"); 
        ENFORCE_CREATE_STATEMENT.append(" L.NOMBRE AS LECTOR_NOMBRE,"); 
        ENFORCE_CREATE_STATEMENT.append(" CAST(NULL AS INT) AS GRUPO_ID,"); 
        ENFORCE_CREATE_STATEMENT.append(" CAST (NULL AS VARCHAR(45)) AS GRUPO_NOMBRE,"); 
        ENFORCE_CREATE_STATEMENT.append(" CAST(NULL AS INT) AS SECCION_ID,"); 
        ENFORCE_CREATE_STATEMENT.append(" CAST (NULL AS VARCHAR(250)) AS SECCION_NOMBRE");

        ENFORCE_CREATE_STATEMENT.append(" FROM PROJECT.USUARIO U");
        ENFORCE_CREATE_STATEMENT.append(" INNER JOIN PROJECT.USUARIO_X_LECTOR UL ON (U.IDENTIFICADOR=UL.USUARIO_NID)");
        ENFORCE_CREATE_STATEMENT.append(" INNER JOIN PROJECT.LECTOR L ON (UL.LECTOR_ID=L.IDLECTOR)");

        ENFORCE_CREATE_STATEMENT.append(" UNION");

        // Second branch: USUARIO reaches LECTOR through USUARIO_X_GRUPO, GRUPO and LECTOR_X_GRUPO,
        // and only the two section columns are NULL.
        ENFORCE_CREATE_STATEMENT.append(" SELECT U.IDENTIFICADOR AS USUARIO_ID,"); 
        ENFORCE_CREATE_STATEMENT.append(" U.SNAME AS USUARIO_NOMBRE,"); 
        ENFORCE_CREATE_STATEMENT.append(" U.APELLIDOS AS USUARIO_APELLIDOS,");        
        ENFORCE_CREATE_STATEMENT.append(" L.IDLECTOR AS LECTOR_ID,"); 
        ENFORCE_CREATE_STATEMENT.append(" L.NOMBRE AS LECTOR_NOMBRE,"); 
        ENFORCE_CREATE_STATEMENT.append(" G.IDGRUPO AS GRUPO_ID,"); 
        ENFORCE_CREATE_STATEMENT.append(" G.NOMBRE AS GRUPO_NOMBRE,"); 
        ENFORCE_CREATE_STATEMENT.append(" CAST(NULL AS INT) AS SECCION_ID,"); 
        ENFORCE_CREATE_STATEMENT.append(" CAST (NULL AS VARCHAR(250)) AS SECCION_NOMBRE");

        ENFORCE_CREATE_STATEMENT.append(" FROM PROJECT.USUARIO U");
        ENFORCE_CREATE_STATEMENT.append(" INNER JOIN PROJECT.USUARIO_X_GRUPO UG ON (U.IDENTIFICADOR=UG.USUARIO_IDENTIFICADOR)");
        ENFORCE_CREATE_STATEMENT.append(" INNER JOIN PROJECT.GRUPO G ON (UG.GRUPO_IDGRUPO=G.IDGRUPO)");
        ENFORCE_CREATE_STATEMENT.append(" INNER JOIN PROJECT.LECTOR_X_GRUPO LG ON (LG.IDGRUPO=G.IDGRUPO)");
        ENFORCE_CREATE_STATEMENT.append(" INNER JOIN PROJECT.LECTOR L ON (L.IDLECTOR=LG.IDREADER)");

        ENFORCE_CREATE_STATEMENT.append(" UNION");

        // Third branch: USUARIO reaches LECTOR through its groups' sections via SECCION_X_GRUPO
        // and SECCION, matching each LECTOR row whose IDSECCION is that section, so all nine
        // columns carry data.
        ENFORCE_CREATE_STATEMENT.append(" SELECT U.IDENTIFICADOR AS USUARIO_ID,");
        ENFORCE_CREATE_STATEMENT.append(" U.SNAME AS USUARIO_NOMBRE,");
        ENFORCE_CREATE_STATEMENT.append(" U.APELLIDOS AS USUARIO_APELLIDOS,");
        ENFORCE_CREATE_STATEMENT.append(" L.IDLECTOR AS LECTOR_ID,");
        ENFORCE_CREATE_STATEMENT.append(" L.NOMBRE AS LECTOR_NOMBRE,");
        ENFORCE_CREATE_STATEMENT.append(" G.IDGRUPO AS GRUPO_ID,");
        ENFORCE_CREATE_STATEMENT.append(" G.NOMBRE AS GRUPO_NOMBRE,"); 
        ENFORCE_CREATE_STATEMENT.append(" S.IDSECCION AS SECCION_ID,"); 
        ENFORCE_CREATE_STATEMENT.append(" S.NOMBRE AS SECCION_NOMBRE");
        
        ENFORCE_CREATE_STATEMENT.append(" FROM PROJECT.USUARIO U");
        ENFORCE_CREATE_STATEMENT.append(" INNER JOIN PROJECT.USUARIO_X_GRUPO UG ON (U.IDENTIFICADOR=UG.USUARIO_IDENTIFICADOR)");
        ENFORCE_CREATE_STATEMENT.append(" INNER JOIN PROJECT.GRUPO G ON (UG.GRUPO_IDGRUPO=G.IDGRUPO)");
        ENFORCE_CREATE_STATEMENT.append(" INNER JOIN PROJECT.SECCION_X_GRUPO SG ON (SG.IDGRUPO=G.IDGRUPO)");
        ENFORCE_CREATE_STATEMENT.append(" INNER JOIN PROJECT.SECCION S ON (S.IDSECCION=SG.IDSECCION)");
        ENFORCE_CREATE_STATEMENT.append(" INNER JOIN PROJECT.LECTOR L ON (L.IDSECCION=S.IDSECCION)");
        
        return ENFORCE_CREATE_STATEMENT.toString();
        
    }

}
