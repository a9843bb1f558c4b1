/*
 * Makes sure a database view linking users to readers exists, then answers queries about which
 * users reach which readers, and through which groups. The constructor checks the system catalog
 * and creates the view if it is absent, so every query method afterwards reads from that view.
 * Each query method opens its own EntityManager, runs native SQL and closes it. Where entities are
 * returned, each id from the result is then loaded through a service obtained from CentralLookup.
 * A user reaches a reader directly, through a group assigned to the reader, or through a group
 * belonging to the reader's section.
 */
package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.persistence.projects.VistaUsuarioLector;
import com.bravoto.utils.SQLUtils;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class VistaUsuarioLectorService {

	/**
	 * Set once by the constructor; every method takes a fresh EntityManager from it.
	 */
	private EntityManagerFactory emf = null;
	private final Logger logger = Logger.getLogger( getClass().getName() );
	
	/**
	 * The view check runs before any query method can be called; its failures are only logged, so
	 * construction succeeds even when the view could not be created.
	 */
	public VistaUsuarioLectorService(EntityManagerFactory emf) {
        this.emf = emf;
        CreaVistaSiNoExiste();
    }
	
	private void CreaVistaSiNoExiste(){
		logger.debug("[CreaVistaSiNoExiste] entrada::  "); 
		try{
			EntityManager em = getEntityManager();
			// Looks in the catalog for a view (TABLETYPE 'V') with this name; an empty result is
			// the only case that triggers creation, so an existing view is never replaced.
			Query query = em.createNativeQuery("select TABLENAME from SYS.SYSTABLES where TABLETYPE='V' AND TABLENAME='VISTA_USUARIO_LECTOR'");
			List resultado = query.getResultList();
			if (resultado.isEmpty()){ //La vista no existe, la creo
				logger.debug("[CreaVistaSiNoExiste]:: La vista no esta, vamos a crearla."); 
				// The view is a UNION of three branches with the same nine columns. Direct
				// user-reader links get NULL group and section, group-to-reader links get NULL
				// section, and the CASTs give those NULLs types that match the other branches.
				StringBuilder sbquery = new StringBuilder();
				sbquery.append("create view PROJECT.VISTA_USUARIO_LECTOR as ");
				sbquery.append(" SELECT U.IDENTIFICADOR AS USUARIO_ID, U.SNAME AS USUARIO_NOMBRE, U.APELLIDOS AS USUARIO_APELLIDOS, L.IDLECTOR AS LECTOR_ID, L.NOMBRE AS LECTOR_NOMBRE, CAST(NULL AS INT) AS GRUPO_ID, CAST (NULL AS VARCHAR(45)) AS GRUPO_NOMBRE, CAST(NULL AS INT) AS SECCION_ID, CAST (NULL AS VARCHAR(250)) AS SECCION_NOMBRE ");
				sbquery.append(" FROM PROJECT.USUARIO U ");
				sbquery.append(" INNER JOIN PROJECT.USUARIO_X_LECTOR UL ON (U.IDENTIFICADOR=UL.USUARIO_NID) ");
				sbquery.append(" INNER JOIN PROJECT.LECTOR L ON (UL.LECTOR_ID=L.IDLECTOR) ");
				sbquery.append(" UNION ");
				sbquery.append(" SELECT U.IDENTIFICADOR AS USUARIO_ID, U.SNAME AS USUARIO_NOMBRE, U.APELLIDOS AS USUARIO_APELLIDOS, L.IDLECTOR AS LECTOR_ID, L.NOMBRE AS LECTOR_NOMBRE, G.IDGRUPO AS GRUPO_ID, G.NOMBRE AS GRUPO_NOMBRE, CAST(NULL AS INT) AS SECCION_ID, CAST (NULL AS VARCHAR(250)) AS SECCION_NOMBRE ");
				sbquery.append(" FROM PROJECT.USUARIO U ");
				sbquery.append(" INNER JOIN PROJECT.USUARIO_X_GRUPO UG ON (U.IDENTIFICADOR=UG.USUARIO_IDENTIFICADOR) ");
				sbquery.append(" INNER JOIN PROJECT.GRUPO G ON (UG.GRUPO_IDGRUPO=G.IDGRUPO) ");
				sbquery.append(" INNER JOIN PROJECT.LECTOR_X_GRUPO LG ON (LG.IDGRUPO=G.IDGRUPO) ");
				sbquery.append(" INNER JOIN PROJECT.LECTOR L ON (L.IDLECTOR=LG.IDREADER) ");
				sbquery.append(" UNION ");
				sbquery.append(" SELECT U.IDENTIFICADOR AS USUARIO_ID, U.SNAME AS USUARIO_NOMBRE, U.APELLIDOS AS USUARIO_APELLIDOS, L.IDLECTOR AS LECTOR_ID, L.NOMBRE AS LECTOR_NOMBRE, G.IDGRUPO AS GRUPO_ID, G.NOMBRE AS GRUPO_NOMBRE, S.IDSECCION AS SECCION_ID, S.NOMBRE AS SECCION_NOMBRE ");
				sbquery.append(" FROM PROJECT.USUARIO U ");
				sbquery.append(" INNER JOIN PROJECT.USUARIO_X_GRUPO UG ON (U.IDENTIFICADOR=UG.USUARIO_IDENTIFICADOR) ");
				sbquery.append(" INNER JOIN PROJECT.GRUPO G ON (UG.GRUPO_IDGRUPO=G.IDGRUPO) ");
				sbquery.append(" INNER JOIN PROJECT.SECCION_X_GRUPO SG ON (SG.IDGRUPO=G.IDGRUPO) ");
				sbquery.append(" INNER JOIN PROJECT.SECCION S ON (S.IDSECCION=SG.IDSECCION) ");
				sbquery.append(" INNER JOIN PROJECT.LECTOR L ON (L.IDSECCION=S.IDSECCION)");
				// The DDL is sent through the JDBC Connection unwrapped from the EntityManager,
				// inside its transaction; it commits on success and rolls back on any exception,
				// which is logged and not rethrown.
				em.getTransaction().begin();
				Connection con = em.unwrap(Connection.class);
				try{
					Statement stmt = con.createStatement();		
		            stmt.execute(sbquery.toString());
		            em.getTransaction().commit();
				}catch (Exception innerEx) 
				{
					logger.error("[CreaVistaSiNoExiste]:: Error obtenido:",innerEx); 
					em.getTransaction().rollback();
				}				
			} 
			em.close();
		}catch (Exception ex) {		
	    	logger.error("[CreaVistaSiNoExiste]:: Error obtenido:",ex); 
		}
	}
	
	/**
	 * Each call creates a new EntityManager, so every query runs on its own; the caller closes it.
	 */
	public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

	/**
	 * Returns every row of the view, so a user linked to a reader by several paths or groups
	 * appears once per distinct path.
	 */
	public List<VistaUsuarioLector> ObtenerListaCompletaUsuariosLector(){
		logger.debug("[ObtenerListaCompletaUsuariosLector] entrada::"); 
		EntityManager em = getEntityManager();
		Query query = em.createNativeQuery("SELECT * FROM PROJECT.VISTA_USUARIO_LECTOR");
		List<VistaUsuarioLector> results = query.getResultList();
		em.close();
		logger.debug("[ObtenerListaCompletaUsuariosLector] retorna:: " + " results=" + results); 
		return results;
	}
	
	/**
	 * Returns the users linked to a reader, optionally filtered by a name fragment. Each user
	 * appears once, and the order depends on orden.
	 */
	public List ObtenerListaUsuariosFiltrados(String nombre,int lectorId, int orden) {
		logger.debug("[ObtenerListaUsuariosFiltrados] entrada:: " + " nombre=" + nombre + ", lectorId=" + lectorId + ", orden=" + orden); 
		String SQLselectfrom="SELECT DISTINCT USUARIO_ID, USUARIO_NOMBRE, USUARIO_APELLIDOS FROM PROJECT.VISTA_USUARIO_LECTOR ";
		String SQLwhere="";
		String patronNombre=null;
		// A null or empty name skips the filter. Otherwise the name is bound as parameter ?1
		// wrapped in wildcards, so "an" becomes "%an%" and matches any USUARIO_NOMBRE containing
		// it.
		if (nombre!=null && !nombre.equals("")){
			SQLwhere=SQLwhere + SQLUtils.DevuelveCondicionWhere(SQLwhere) + " USUARIO_NOMBRE LIKE ?1 ";
			patronNombre="%" + nombre + "%";
		}
		// The reader condition is always added; lectorId is an int, so it is concatenated
		// directly.
		SQLwhere=SQLwhere + SQLUtils.DevuelveCondicionWhere(SQLwhere) + " LECTOR_ID ="+ Integer.toString(lectorId);
		String SQLorden=" ORDER BY USUARIO_NOMBRE, USUARIO_ID ";
		// orden 0 appends ASC and any other value appends DESC; the keyword follows the last sort
		// column, USUARIO_ID.
		if (orden==0){//ascendente
			SQLorden=SQLorden+" ASC";
		}else{
			SQLorden=SQLorden+" DESC";
		}
		String strSQL=SQLselectfrom+SQLwhere+SQLorden;
		EntityManager em = getEntityManager();
		Query query = em.createNativeQuery(strSQL);
		if (patronNombre!=null){
			query.setParameter(1, patronNombre);
		}
		// Each row is an Object[] of the three selected columns. DISTINCT on them yields one row
		// per user however many paths link the user, and column 0 is the user id.
		List<Object[]> resultsaux = query.getResultList();
		em.close();
		// Users are loaded one by one after the EntityManager is closed, keeping the SQL row order
		// in the returned list.
		UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
		List<Usuario> results=new ArrayList<Usuario>();
		
		for (int i=0;i<resultsaux.size();i++){
			Integer aux =(Integer)resultsaux.get(i)[0];
			results.add(srvUsr.findUserbyId(aux.intValue()));
		}

		logger.debug("[ObtenerListaUsuariosFiltrados] retorna:: "  + " results=" + results); 	
		return results;
	}
	
	/**
	 * True when at least one view row links the user to the reader, through any of the three
	 * paths.
	 */
	public boolean lectorContieneUsuario(int lectorId,int usrID){
		logger.debug("[lectorContieneUsuario] entrada:: " + " lectorId=" + lectorId + ", usrId=" + usrID); 
		String strSQL="SELECT * ";
		strSQL=strSQL + "FROM PROJECT.VISTA_USUARIO_LECTOR";
		strSQL=strSQL + " WHERE USUARIO_ID = "+ Integer.toString(usrID) + " ";
		strSQL=strSQL + " AND LECTOR_ID = "+ Integer.toString(lectorId);
		EntityManager em = getEntityManager();
		Query query = em.createNativeQuery(strSQL);
		boolean contiene = query.getResultList().size()>0;
		em.close();
		logger.debug("[lectorContieneUsuario] retorna:: " + " contiene=" + contiene); 
		return contiene;
	}
	
	/**
	 * Returns each reader the user can reach, once, by loading every distinct LECTOR_ID through
	 * LectorService; no ORDER BY is given, so the order is whatever the database returns.
	 */
	public List<Lector> obtenerLectoresUsuario(int usrID){
		logger.debug("[obtenerLectoresUsuario] entrada:: " + " usrID=" + usrID);
		String strSQL="SELECT DISTINCT LECTOR_ID, LECTOR_NOMBRE ";
		strSQL=strSQL + "FROM PROJECT.VISTA_USUARIO_LECTOR ";
		strSQL=strSQL + "WHERE USUARIO_ID = "+ Integer.toString(usrID);
		EntityManager em = getEntityManager();
		Query query = em.createNativeQuery(strSQL);
		List<Object[]> resultsaux = query.getResultList();
		em.close();
		LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
		List<Lector> results = new ArrayList<Lector>();
		
		for (int i=0;i<resultsaux.size();i++){
			Integer aux =(Integer)resultsaux.get(i)[0];
			results.add(srvLec.findLector(aux));
		}
		logger.debug("[obtenerLectoresUsuario] retorna:: "  + " results=" + results);
		return results;
	}
	
	/**
	 * Returns the users linked to the reader, each once, loaded through UsuarioService; without
	 * ORDER BY their order is whatever the database returns.
	 */
	public List<Usuario> obtenerUsuariosLector (int lecID){
		logger.debug("[obtenerUsuariosLector] entrada:: "  + " lecID=" + lecID); 
		String strSQL="SELECT DISTINCT USUARIO_ID, USUARIO_NOMBRE, USUARIO_APELLIDOS ";
		strSQL=strSQL+ "FROM PROJECT.VISTA_USUARIO_LECTOR ";
		strSQL=strSQL+" WHERE LECTOR_ID = "+ Integer.toString(lecID);
		EntityManager em = getEntityManager();
		Query query = em.createNativeQuery(strSQL);
		List<Object[]> resultsaux = query.getResultList();
		em.close();
		UsuarioService srvUsu = CentralLookup.getDefault().lookup(UsuarioService.class);
		List<Usuario> results = new ArrayList<Usuario>();
		
		for (int i=0;i<resultsaux.size();i++){
			Integer aux =(Integer)resultsaux.get(i)[0];
			results.add(srvUsu.findUserbyId(aux.intValue()));
		}
		logger.debug("[obtenerUsuariosLector] retorna:: " + " results=" + results); 
		return results;
	}
	
	/**
	 * Returns the reader's users ordered by the ORDEN key, loading each through UsuarioService in
	 * that order.
	 */
	public List<Usuario> obtenerUsuariosLectorMasterPrimero (int lecID){
		logger.debug("[obtenerUsuariosLectorMasterPrimero] entrada:: "  + " lecID=" + lecID); 
		StringBuilder sbSQL = new StringBuilder();
		// ORDEN puts IDENLECTOR values above 4000 first, keeping their own value. Values of 4000
		// or below get 5000 added, so they follow. For example, 4001 stays 4001 and 12 becomes 5012.
		sbSQL.append("SELECT IDENTIFICADOR, SNAME, APELLIDOS, ORDEN ");
		// The join back to USUARIO supplies IDENLECTOR, which the view does not carry. UNION
		// removes the identical rows produced when a user reaches the reader by several paths.
		sbSQL.append(" FROM (SELECT USU.IDENTIFICADOR, USU.SNAME, USU.APELLIDOS, USU.IDENLECTOR AS ORDEN "); 
		sbSQL.append(" FROM PROJECT.USUARIO USU "); 
		sbSQL.append(" INNER JOIN PROJECT.VISTA_USUARIO_LECTOR VISTA ON USU.IDENTIFICADOR=VISTA.USUARIO_ID ");
		sbSQL.append(" WHERE VISTA.LECTOR_ID = ").append(Integer.toString(lecID));
		// The two branches split on the 4000 boundary: 4000 itself goes to the second branch and
		// becomes 9000. Rows whose IDENLECTOR is NULL match neither condition and are left out.
		sbSQL.append(" AND USU.IDENLECTOR>4000 ");
		sbSQL.append(" UNION ");
		sbSQL.append(" SELECT USU.IDENTIFICADOR, USU.SNAME, USU.APELLIDOS, USU.IDENLECTOR+5000 AS ORDEN "); 
		sbSQL.append(" FROM PROJECT.USUARIO USU ");
		sbSQL.append(" INNER JOIN PROJECT.VISTA_USUARIO_LECTOR VISTA ON USU.IDENTIFICADOR=VISTA.USUARIO_ID ");
		sbSQL.append(" WHERE VISTA.LECTOR_ID = ").append(Integer.toString(lecID));
		sbSQL.append(" AND USU.IDENLECTOR<=4000) AUX ");
		sbSQL.append(" ORDER BY AUX.ORDEN ");
		
		String strSQL=sbSQL.toString();
		EntityManager em = getEntityManager();
		Query query = em.createNativeQuery(strSQL);
		List<Object[]> resultsaux = query.getResultList();
		em.close();
		UsuarioService srvUsu = CentralLookup.getDefault().lookup(UsuarioService.class);
		List<Usuario> results = new ArrayList<Usuario>();
		
		for (int i=0;i<resultsaux.size();i++){
			// Column 0 is USU.IDENTIFICADOR, the user id.
			Integer aux =(Integer)resultsaux.get(i)[0];
			results.add(srvUsu.findUserbyId(aux.intValue()));
		}
		logger.debug("[obtenerUsuariosLectorMasterPrimero] retorna:: " + " results=" + results);
		return results;
	}
	
	/**
	 * Returns the groups through which the user reaches the reader, each loaded through
	 * GrupoService.
	 */
	public List<Grupo> obtenerGruposDeLectorUsuario(int lectorId,int usrID){
		logger.debug("[obtenerGruposDeLectorUsuario] entrada:: " + " lectorId=" + lectorId + ", usrId=" + usrID); 
		String strSQL="SELECT DISTINCT GRUPO_ID, GRUPO_NOMBRE ";
		strSQL=strSQL + "FROM PROJECT.VISTA_USUARIO_LECTOR";
		// Direct user-reader links carry a NULL group and are dropped here. DISTINCT then merges a
		// group reached both through a group-reader link and through a section into one row.
		strSQL=strSQL + " WHERE GRUPO_ID IS NOT NULL ";
		strSQL=strSQL + " AND USUARIO_ID = "+ Integer.toString(usrID) + " ";
		strSQL=strSQL + " AND LECTOR_ID = "+ Integer.toString(lectorId);
		EntityManager em = getEntityManager();
		Query query = em.createNativeQuery(strSQL);
		List<Object[]> resultsaux = query.getResultList();
		em.close();
		GrupoService srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
		List<Grupo> results = new ArrayList<Grupo>();
		
		for (int i=0;i<resultsaux.size();i++){
			Integer aux =(Integer)resultsaux.get(i)[0];
			results.add(srvGrp.findGrupo(aux));
		}
		logger.debug("[obtenerGruposDeLectorUsuario] retorna:: " + " results=" + results); 
		return results;
	}
	
}
