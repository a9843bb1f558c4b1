/*
 * Manages reader entities through JPA on top of LectorJpaController, whose getEntityManager, edit,
 * destroy and findLector calls it relies on. Readers are found by name, by address within a
 * section, by id within a section, or by id plus a connection string. Their synchronised flag,
 * state code, user list and per-reader status flags are updated, and a reader can be deleted
 * together with the rows that point at it. Most methods open a short-lived EntityManager and close
 * it in a finally block. Many methods log errors and return null or false instead of throwing, so
 * callers must check return values.
 */
package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.negocio.LectorJpaController;
import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.projects.Incidencia;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Nidsusuario;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 *
 * @Clase destinada a gestionar los lectores lógicos
 */
public class LectorService extends LectorJpaController implements Serializable{
    
    /**
     * Per-instance log4j logger named after the runtime class, so subclasses log under their own
     * name.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());    

    /**
     * The factory is handed to the parent controller, which builds every EntityManager used by
     * this service.
     */
    public LectorService(EntityManagerFactory emf) {
        super(emf);
    }
    
    /**
     * Runs the named query with the given name and returns every match. It returns null, not an
     * empty list, when the query throws, and callers such as cambiarNombre treat that null as "no
     * conflict".
     */
    public List<Lector> getLectoresByName(String nombre){
        logger.debug("[getLectoresByName] entrada::  nombre="+nombre);
        EntityManager em = null;
        List res = null;
        try {
            em = getEntityManager();
            Query q = em.createNamedQuery("Lector.findByNombre");
            q.setParameter("nombre", nombre);
            res = q.getResultList();
        }catch (Exception e){
            logger.error("[getLectoresByName]:: Error obtenido:", e);
        } finally{
            if (em!=null)
                em.close();
        }
        logger.debug("[getLectoresByName] retorna::  ="+res);
        return res;        
    }
    
    /**
     * Finds the stored reader with the same id and section as the hardware-side object, copies its
     * configuration fields onto it, marks it synchronised and saves it with edit. It returns the
     * saved entity, or null when no stored reader matches. Only NoResultException is caught, so
     * other query failures reach the caller after the EntityManager is closed.
     */
    public Lector mezclarLectorRealABd(Lector real) throws Exception{
        logger.debug("[mezclarLectorRealABd] entrada::  Lector="+real);       
        EntityManager em = getEntityManager();
        Query q = em.createNamedQuery("Lector.findByIdySeccion");
        q.setParameter("id", real.getId());
        q.setParameter("idSeccion", real.getIdSeccion());
        Lector l=null;
        try {
            l = (Lector) q.getSingleResult();
        }catch (NoResultException e){
            logger.error("[mezclarLectorRealABd]:: Error obtenido:", e);
        } finally{
            if (em!=null)
                em.close();
        }
        // The copy goes onto the managed lookup result rather than merging the incoming object, so
        // stored fields not copied here, such as the name and user list, keep their database
        // values.
        if (l!=null){
            l.setBlocked(real.getBlocked());
            l.setClase(real.getClase());
            l.setDireccion(real.getDireccion());
            l.setDbNoPc(real.getDbNoPc());
            l.setFimrVersion(real.getFimrVersion());
            l.setFirmServVersion(real.getFirmServVersion());
            l.setIdEstadoLector(real.getIdEstadoLector());
            l.setIdTipoProtocoloAuxiliar(real.getIdTipoProtocoloAuxiliar());
            l.setIdTipoSalidaAuxiliar(real.getIdTipoSalidaAuxiliar());
            l.setLongCodigoTeclado(real.getLongCodigoTeclado());
            l.setMaster1(real.getMaster1());
            l.setMaster2(real.getMaster2());
            l.setMaxUsuarios(real.getMaxUsuarios());
            l.setNumHuellasUser(real.getNumHuellasUser());
            l.setSecurity(real.getSecurity());
            l.setSincronizado(true);
            l.setTaperturaPuerta(real.getTaperturaPuerta());
            l.setTrades(real.getTrades());
            l.setTsalidaAux(real.getTsalidaAux());
            l.setTsensorPuerta(real.getTsensorPuerta());
            l.setIdSeccion(real.getIdSeccion());
            l.setId(real.getId());
            l.setSincronizado(Boolean.TRUE);
            edit(l);
            logger.debug("[mezclarLectorRealABd] retorna::  "+l);
            return l;
        }
        logger.debug("[mezclarLectorRealABd] retorna::  null");
        return null;
    }    
    
    
    /**
     * Replaces the reader's user list inside one transaction. Both sides of the many-to-many link
     * are updated: users dropped from the list are detached through UsuarioService, and users
     * added get this reader appended to their own reader list. The method is synchronized on the
     * service instance, so two calls on the same instance cannot interleave their
     * read-compare-write of the lists.
     */
    public synchronized void guardarUsuarios(Lector lector) throws NonexistentEntityException{
        logger.debug("[guardarUsuarios] entrada::  lector="+lector);        
        EntityManager em = null;
        try {
            
            em = getEntityManager();
            em.getTransaction().begin();
            // The stored list is read before the merge so it can be compared with the incoming
            // list to work out which users were removed and which were added.
            Lector persistentLector = em.find(Lector.class, lector.getIdLector());
            List<Usuario> usuarioListOld = persistentLector.getUsuarioList();
            List<Usuario> usuarioListNew = lector.getUsuarioList();
            List<Usuario> attachedUsuarioListNew = new ArrayList<Usuario>();
            // Each incoming user is replaced by a reference fetched by its identificador, so the
            // merged list holds persistence-context instances rather than detached copies.
            for (Usuario usuarioListNewUsuarioToAttach : usuarioListNew) {
                usuarioListNewUsuarioToAttach = em.getReference(usuarioListNewUsuarioToAttach.getClass(), usuarioListNewUsuarioToAttach.getIdentificador());
                attachedUsuarioListNew.add(usuarioListNewUsuarioToAttach);
            }
            usuarioListNew = attachedUsuarioListNew;
            lector.setUsuarioList(usuarioListNew);
            lector = em.merge(lector);
            //Eliminar lector de los usuarios
            UsuarioService srvUsr=CentralLookup.getDefault().lookup(UsuarioService.class);
            logger.debug("[guardarUsuarios]:: Obtención de los usuarios a borrar del lector.");
            for (Usuario usuarioListOldUsuario : usuarioListOld) {
                // Membership is decided with List.contains, so it depends on how Usuario defines
                // equals.
                if (!usuarioListNew.contains(usuarioListOldUsuario)) {
                    srvUsr.eliminarUsuarioDeLector(lector, usuarioListOldUsuario);
                    usuarioListOldUsuario = em.merge(usuarioListOldUsuario);
                }
            }
            logger.debug("[guardarUsuarios]:: Obtención de los usuarios a añadir al lector.");
            for (Usuario usuarioListNewUsuario : usuarioListNew) {
                // Example: stored users {A,B} and new users {B,C} make A go through
                // eliminarUsuarioDeLector and C get this reader added; B is left unchanged.
                if (!usuarioListOld.contains(usuarioListNewUsuario)) {
                    usuarioListNewUsuario.getLectorList().add(lector);
                    usuarioListNewUsuario = em.merge(usuarioListNewUsuario);
                }
            }
            logger.debug("[guardarUsuarios]:: Guardado de la información.");
            em.getTransaction().commit();
        } catch (Exception ex) {
            logger.error("[guardarUsuarios]:: Error obtenido:", ex);
            // When the failure carries no message, the reader is looked up again. If findLector
            // returns null, the error is reported as NonexistentEntityException; otherwise the
            // original exception is rethrown.
            String msg = ex.getLocalizedMessage();
            if (msg == null || msg.length() == 0) {
                Integer id = lector.getIdLector();
                if (findLector(id) == null) {
                    logger.error("[guardarUsuarios]:: The lector with id " + id + " no longer exists.");
                    throw new NonexistentEntityException("The lector with id " + id + " no longer exists.");
                }
            }
            throw ex;
        } finally {
            if (em != null) {
                // Any transaction still open at this point was not committed, so it is rolled back
                // before the EntityManager is closed.
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
        }
    }
    
    /**
     * Resolves the reader by bus address within the section and clears its synchronised flag. All
     * errors, including a failed edit, are only logged, so this overload never throws despite its
     * signature. An unknown address is silently ignored.
     */
    public void marcaLectorDesincronizado(int direccion, Seccion idSeccion) throws Exception{
        logger.debug("[marcaLectorDesincronizado] entrada::  direccion="+direccion+", seccion="+idSeccion);
        try{
            Lector l = getLectorByDir(direccion, idSeccion);
            if (l!=null){
                l.setSincronizado(false);
                edit(l);
            }
        }catch (Exception e){
            logger.error("[marcaLectorDesincronizado]:: Error obtenido:", e);
        }        
    }
    
    /**
     * Variant keyed by primary key: it finds the reader in its own EntityManager and saves it
     * through the inherited edit. A missing reader is skipped, and errors are logged.
     */
    public void marcaLectorDesincronizado2(int idLect){
        EntityManager em = null;
        em = getEntityManager();
        try{
            Lector l = em.find(Lector.class, idLect);
            if (l!=null){
                l.setSincronizado(false);
                edit(l);
            }
        } catch (Exception e) {
            logger.error("[marcaLectorDesincronizado2]:: Error obtenido:", e);
        } finally {
            if (em != null) {
                em.close();
            }
        }
        
    }
    
    /**
     * Takes the section as a primary key, loads the Seccion entity and then behaves like the
     * address-based overload, setting the flag to true instead of false. Errors are logged and not
     * rethrown.
     */
    public void marcaLectorSincronizado(int direccion, int idSeccion) throws Exception{
        logger.debug("[marcaLectorSincronizado] entrada::  direccion="+direccion+", seccion="+idSeccion);
        try{
            Seccion sec = getEntityManager().find(Seccion.class, idSeccion);
            Lector l = getLectorByDir(direccion, sec);
            if (l!=null){
                l.setSincronizado(true);
                edit(l);
            }
        }catch (Exception e){
            logger.error("[marcaLectorSincronizado]:: Error obtenido:", e);
        }        
    }
     
    /**
     * Renames the reader only if no other reader already has that name. More than one match, or a
     * single match with a different idLector, rejects the rename. Example: "Door" held by reader 7
     * lets reader 7 keep it but makes reader 9 get false. An empty name returns true without
     * saving anything.
     */
    public boolean cambiarNombre(String msg,Lector lector){
        logger.debug("[cambiarNombre] entrada::  msg="+msg+", lector="+lector);
        boolean correcto=true;
        if (!msg.isEmpty()){                                        
            Collection<Lector> lectores = getLectoresByName(msg);
            if (lectores!=null){
                if (lectores.size()>1){
                    correcto=false;
                }else{
                    if (lectores.size()==1){
                        Lector rdb1=(Lector) lectores.toArray()[0];
                        // Objects.equals compares the Integer ids by value and does not fail if
                        // either id is null.
                        if (!Objects.equals(rdb1.getIdLector(), lector.getIdLector())){
                            correcto=false;
                        }
                    }
                }
            }
            if (correcto){
                // If saving fails, the method returns false, although the name has already been
                // set on the in-memory object.
                try{
                    lector.setNombre(msg);
                    edit(lector);
                }
                catch (NonexistentEntityException ex) {
                    logger.error("[cambiarNombre]:: Error obtenido:", ex);
                    return false;
                }     
                catch (Exception ex) {
                    logger.error("[cambiarNombre]:: Error obtenido:", ex);
                    return false;
                }         
            }
        }
        logger.debug("[cambiarNombre] retorna::  ="+correcto);
        return correcto;
    }
    
    /**
     * Resets a reader to the empty state: no users, synchronised, and the five status flags false.
     * It saves with edit and returns false if the save throws.
     */
    public boolean inicializarUsuarios(Lector l){
        logger.debug("[inicializarUsuarios] entrada::   lector="+l);
        l.setUsuarioList(new ArrayList<Usuario>());
        l.setSincronizado(Boolean.TRUE);
        //setEstados
        l.setMaster1(Boolean.FALSE);
        l.setMaster2(Boolean.FALSE);
        l.setSecurity(Boolean.FALSE);
        l.setTrades(Boolean.FALSE);
        l.setBlocked(Boolean.FALSE);        
        try {
            edit(l);
        } catch (NonexistentEntityException ex) {
            logger.error("[inicializarUsuarios]:: Error obtenido:", ex);
            return false;
        } catch (Exception ex) {
            logger.error("[inicializarUsuarios]:: Error obtenido:", ex);
            return false;
        }
        logger.debug("[inicializarUsuarios] retorna::  OK");
        return true;
    }
    
    /**
     * Returns the first reader at the given address in the given section, or null. Null also comes
     * back when the query throws, so a null result does not prove the reader is absent. The
     * section matters because addresses are matched per section.
     */
    public Lector getLectorByDir(int direccion, Seccion idSeccion){
        logger.debug("[getLectorByDir] entrada::   direccion="+direccion+", seccion="+idSeccion);
        EntityManager em = null;
        try {
        em = getEntityManager();
        Query q = em.createNamedQuery("Lector.findByDireccionPorSeccion");
        q.setParameter("direccion", direccion);
        q.setParameter("idSeccion", idSeccion);
        List res = q.getResultList();    
        if (res!=null && !res.isEmpty())
            return (Lector) res.get(0);
        } catch (Exception e) {
            logger.error("[getLectorByDir]:: Error obtenido:", e);
        } finally {
            if (em != null) {
                em.close();
            }
        }
        return null;        
    }

            
    //Se busca el lector por Id
    public Lector getLectorById(int id, Seccion idSeccion){
        logger.debug("[getLectorById] entrada::   id="+id+", seccion="+idSeccion);
        EntityManager em = null;
        try {
            em = getEntityManager();
            Query q = em.createNamedQuery("Lector.findByIdySeccion");
            q.setParameter("id", id);
            q.setParameter("idSeccion", idSeccion);
            // Only the first row is used; any further matches for the same id and section are
            // ignored.
            List res = q.getResultList();    
            if (res!=null && !res.isEmpty()){
                logger.debug("[getLectorById] retorna::  lector="+(Lector) res.get(0));
                return (Lector) res.get(0);
            }
            logger.debug("[getLectorById] retorna::  NULL");
            return null;   
        }catch (Exception e){
            logger.error("[getLectorById]:: Error obtenido:", e);
        }
        finally{
            if (em!=null)
                em.close();
        }
        return null;
        
    }
    
    //Devolvemos los usuarios que no están sincronizados en el lector.
    public List<Usuario> getUsuariosNoSinc(int dirlect, Seccion idSeccion) {
        logger.debug("[getUsuariosNoSinc] entrada::   dirlect="+dirlect+", seccion="+idSeccion);
        // The view service is resolved through CentralLookup at each call rather than held in a
        // field.
        VistaUsuarioLectorService srvVista=CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
        //Primero, obtenemos el lector por su dirección. Importante fijar la sección!!!
        Lector lect=getLectorByDir(dirlect, idSeccion);
        if (lect==null){
            //Devolvemos null si no existe el lector.
            return null;
        }
        ArrayList<Usuario> listaNoSinc = new ArrayList<Usuario>();
        //Ahora buscamos los usuarios del lector.
        if (lect!=null && srvVista.obtenerUsuariosLector(lect.getIdLector())!=null){
            List<Usuario> todos = srvVista.obtenerUsuariosLector(lect.getIdLector());
            //Ahora, obtenemos todos los usuarios y comprobamos si están sincronizados o no.
            for (Usuario usuario : todos) {
                // Any value other than 1 counts as not synchronised; a null sincronizado would
                // make intValue throw.
                if (usuario.getSincronizado().intValue()!=1){
                    listaNoSinc.add(usuario);
                }else{
                    logger.debug("[getUsuariosNoSinc]:: usuarioSincNID="+usuario.getIdEnLector());
                }
            }
        }
        logger.debug("[getUsuariosNoSinc] retorna::  listaNoSinc="+listaNoSinc);
        return listaNoSinc;        
    }
    
    /**
     * Deletes a reader in dependency order. First each incidence is unlinked from the reader, then
     * every Nidsusuario row for the reader is removed from its user's collection and deleted, and
     * only then is the reader destroyed. Each step runs in its own transaction. Any exception is
     * logged and makes the method return false.
     */
    public boolean eliminarLector(Lector lect){
        logger.debug("[eliminarLector] entrada::  Lector="+lect);
        EntityManager em = null;
        try {
            em = getEntityManager();            
            //Obtenemos datos. Incidencia.
            List<Incidencia> lista = lect.getIncidenciaList();
            for (Incidencia inci : lista) {
                //Desvinculamos la incidencia del lector
                inci.setIdReader(null);
                em.getTransaction().begin();
                em.merge(inci);
                em.getTransaction().commit();
            }
            //Borramos NidsUsuario.
            Query q = em.createNamedQuery("Nidsusuario.findByIdLector");
            q.setParameter("idLector", lect.getIdLector());
            List<Nidsusuario> listaNids = q.getResultList();   
                   
            for (Nidsusuario nidsusuario : listaNids) {
                em.getTransaction().begin();
                Usuario usr = nidsusuario.getUsuario();
                // The row is also removed from the user's in-memory list so the later merge of the
                // user does not carry the deleted row back.
                usr.getNidsusuarioList().remove(nidsusuario);
                em.remove(nidsusuario);
                em.merge(usr);
                em.getTransaction().commit();
            }

            //Borramos el lector.
            destroy(lect.getIdLector());
        } catch(Exception e1){
            logger.error("[eliminarLector]:: Error obtenido:", e1);
            return false;
        } finally {
            if (em != null) {
                em.close();
            }
        }
        logger.debug("[eliminarLector] retorna::  OK");
        return true;
    }    
    
    /**
     * Primary-key variant that returns a result. It sets sincronizado to false and merges in its
     * own transaction. It returns false on any error, including a null reader from find, which
     * fails on the setter.
     */
    public boolean marcaLectorDesincronizado(int idLect){
        logger.debug("[marcaLectorDesincronizado] entrada::  idLect::  ="+idLect);
        EntityManager em = null;
        try{
            em = getEntityManager();            
            Lector l = em.find(Lector.class, idLect);
            l.setSincronizado(false);
            em.getTransaction().begin();
            em.merge(l);
            em.getTransaction().commit();
        }catch(Exception e1){
            logger.error("[marcaLectorDesincronizado]:: Error obtenido:", e1);
            return false;
        }finally {
            if (em != null) {
                em.close();
            }
        }
        logger.debug("[marcaLectorDesincronizado] retorna::  OK");
        return true;
    }    

    /**
     * Stores a new state code on the reader and saves it; unlike most methods here, save failures
     * propagate to the caller.
     */
    public void cambiaEstadoLector(Lector fr, int code) throws Exception {
        logger.debug("[cambiaEstadoLector] entrada::  lector::  ="+fr+", code="+code);
        fr.setIdEstadoLector(code);
        edit(fr);
        logger.debug("[cambiaEstadoLector] retorna::  OK");
    }

    /**
     * Counterpart of the boolean marcaLectorDesincronizado that sets the flag to true. It returns
     * nothing, so failures, including an unknown id, are visible only in the log.
     */
    public void marcaLectorSincronizado(int idLect) {
        logger.debug("[marcaLectorSincronizado] entrada::  idLect::  ="+idLect);
        EntityManager em = null;
        try{
            em = getEntityManager();            
            Lector l = em.find(Lector.class, idLect);
            l.setSincronizado(true);
            em.getTransaction().begin();
            em.merge(l);
            em.getTransaction().commit();
        }catch(Exception e1){
            logger.error("[marcaLectorSincronizado]:: Error obtenido:", e1);
        }finally {
            if (em != null) {
                em.close();
            }
        }
    }
    
    /**
     * Looks a reader up by id together with a connection string through the Lector.dirSecc named
     * query. It returns the first match, or null when there is none or the query fails.
     */
    public Lector getLectorByIdYConStr(int id, String conStr){
        logger.debug("[getLectorByIdYConStr] entrada::  id="+id+", conStr::  ="+conStr);
        EntityManager em = null;
        try {
            em = getEntityManager();
            Query q = em.createNamedQuery("Lector.dirSecc");
            q.setParameter("id", id);
            q.setParameter("constr", conStr);
            List res = q.getResultList();    
            if (!res.isEmpty()){
                logger.debug("[getLectorByIdYConStr] retorna::  lector="+((Lector) res.get(0)));
                return (Lector) res.get(0);
            }
            logger.debug("[getLectorByIdYConStr] retorna::  NULL");
            return null;   
        }catch(Exception e1){
            logger.error("[getLectorByIdYConStr]:: Error obtenido:", e1);
        }finally {
            if (em != null) {
                em.close();
            }
        }
        return null;
    }

    /**
     * Returns the readers of a section in the order defined by the named query, or null if the
     * query throws.
     */
    public List<Lector> getLectoresBySeccion(Seccion seccion) {
        logger.debug("[getLectoresBySeccion] entrada::  seccion="+seccion);
        EntityManager em = null;
        try{
            em = getEntityManager();
            Query q = em.createNamedQuery("Lector.findPorSeccionOrder");
            q.setParameter("seccion", seccion);
            List res = q.getResultList();  
            logger.debug("[getLectoresBySeccion] retorna::  res="+res);
            return res;
        }catch(Exception e1){
            logger.error("[getLectoresBySeccion]:: Error obtenido:", e1);
        }
        finally {
            if (em != null) {
                em.close();
            }
        }
        return null;
    }
    
    
    /**
     * Walks the section's readers in query order and extends a run of consecutive ids starting at
     * 1. It returns the id after the end of that run. Example: ids 1,2,3,5 move anterior 1→2→3, 5
     * is skipped, and the result is 4. A section with no readers, or a failed query, gives 1.
     */
    public int getMaxIdLibre(Seccion sec) {
        logger.debug("[getMaxIdLibre] entrada::  sec="+sec);
        EntityManager em = null;
        int anterior=0; int actual=0;
        try{
            em = getEntityManager();
            Query q = em.createNamedQuery("Lector.findPorSeccionOrder");
            q.setParameter("seccion", sec);
            List res = q.getResultList();  
            if (res!=null){
                Iterator it=res.iterator();
                while (it.hasNext()){
                    Lector usr = (Lector) it.next();
                    actual=usr.getId();
                    if (actual==anterior+1){
                        anterior=actual;
                    }
                }
            }            
        }catch(Exception e1){
            logger.error("[getMaxIdLibre]:: Error obtenido:", e1);
        }
        finally{
            if (em!=null)
                em.close();
        }
        logger.debug("[[getMaxIdLibre] ] retorna::  idLibre="+(anterior+1));
        return anterior+1;
    }

    
    /**
     * Recomputes the reader's five status flags from the users linked to it through
     * vista_usuario_lector, then merges the reader in its own transaction. Errors are logged and
     * any open transaction is rolled back.
     */
    public void actualizaEstadosUsuariosLector(Lector lector){
        logger.debug("[actualizaEstadosUsuariosLector] entrada::  lector="+lector);
        StringBuilder sbsql = new StringBuilder();
        EntityManager em = null;
        try{
            em = getEntityManager();
            // Each CASE in the inner select yields 1 only for one specific idenlector value and
            // null otherwise. COUNT skips nulls, so each outer column is the number of linked
            // users with that value. The left joins keep the reader row even when it has no users.
            sbsql.append("select idlector, count(MASTER_1) as MASTER_1, count(MASTER_2) as MASTER_2, count(TRADE) as TRADE, ");
            sbsql.append(" count(UNLOCK) as UNLOCK, count(SECURITY) as SECURITY ");
            sbsql.append(" FROM ");
            sbsql.append(" (select lect.IDLECTOR, (case when usu.idenlector=4501 then 1 else null end) as MASTER_1,  ");
            sbsql.append(" (case when usu.idenlector=4502 then 1 else null end) as MASTER_2, ");
            sbsql.append(" (case when usu.idenlector=4503 then 1 else null end) as TRADE,  ");
            sbsql.append(" (case when usu.idenlector=4504 then 1 else null end) as UNLOCK,  ");
            sbsql.append(" (case when usu.idenlector=4505 then 1 else null end) as SECURITY ");
            sbsql.append(" from PROJECT.LECTOR lect ");
            sbsql.append(" left outer join project.vista_usuario_lector vis on vis.LECTOR_ID=lect.IDLECTOR ");
            sbsql.append(" left outer join project.usuario usu on vis.USUARIO_ID=usu.IDENTIFICADOR) as aux ");
            // The id is appended as an integer string, so only digits enter the SQL text. The
            // GROUP BY on that single reader yields at most one row.
            sbsql.append(" WHERE aux.IDLECTOR = ").append(Integer.toString(lector.getIdLector()));
            sbsql.append(" group by aux.idlector ");            
            String strSQL = sbsql.toString();
            Query query = em.createNativeQuery(strSQL);
            List<Object[]> resultsaux = query.getResultList();
            // Column 0 is the reader id; columns 1 to 5 are the counts, mapped to master1,
            // master2, trades, blocked and security. Example: one linked user with idenlector 4501
            // gives row (id,1,0,0,0,0), which makes master1 true and the rest false. The casts
            // assume the driver returns COUNT as Integer.
            if (resultsaux.size()>0){
                lector.setMaster1(((Integer) (resultsaux.get(0)[1])) > 0);
                lector.setMaster2(((Integer) (resultsaux.get(0)[2])) > 0);
                lector.setTrades(((Integer) (resultsaux.get(0)[3])) > 0);
                lector.setBlocked(((Integer) (resultsaux.get(0)[4])) > 0);
                lector.setSecurity(((Integer) (resultsaux.get(0)[5])) > 0);                
            }else{
                // With no row for the reader, all five flags are cleared rather than left at their
                // previous values.
                lector.setMaster1(Boolean.FALSE);
                lector.setMaster2(Boolean.FALSE);
                lector.setTrades(Boolean.FALSE);
                lector.setBlocked(Boolean.FALSE);
                lector.setSecurity(Boolean.FALSE);
            }
            em.getTransaction().begin();
            em.merge(lector);          
            em.getTransaction().commit();
        }catch(Exception e1){
            logger.error("[actualizaEstadosUsuariosLector]:: Error obtenido:", e1);
        }
        finally {
            if (em != null) {
                // Reached only when commit was not, so a failed merge or commit does not leave a
                // transaction open on the closed EntityManager.
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
        }
        logger.debug("[actualizaEstadosUsuariosLector] retorna::  OK");
    }
    

}
