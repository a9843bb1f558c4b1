package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.negocio.NidsusuarioJpaController;
import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Nidsusuario;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 *
 * 
 * Clase que contiene todas las funciones accesorias para el manejo de los nids
 */
public class NidsUsuarioService extends NidsusuarioJpaController implements Serializable {

    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = Logger.getLogger(this.getClass().getName());

     /**
     * 
     * @param emf Factoria de EntityManager de la base de datos
     */
    public NidsUsuarioService(EntityManagerFactory emf) {
        super(emf);
    }

    /**
     * funcion que devuelve el attribute de nid de un objeto nids
     *
     * @param usr Objeto de tipo Usuario perteneciente al usuario a obtener el Nid
     * @param lector Objeto de tipo Lector
     * @return Nid del objeto Nids asociado al lector y al usuario.
     */
    public int getNid(Usuario usr,Lector lector){
        // Any failure ends in -1, so callers cannot tell "not found" from an error. This includes
        // no matching row, more than one row, or a null argument.
        logger.debug("[getNid] entrada::  usr="+usr+", lector="+lector);
        EntityManager em=null;
        try{
            em = getEntityManager();
            Query q=em.createNamedQuery("NidsUsuario.findbyUsrIdLector");
            q.setParameter("idLector",lector.getIdLector());
            q.setParameter("usuario", usr);
            logger.debug("[getNid]:: getNid con lector.getIdLector()="+lector.getIdLector()+" usuario= "+usr.getIdentificador());
            // getSingleResult throws when zero rows or several rows match, and both cases land in
            // the catch below.
            Nidsusuario res=(Nidsusuario)q.getSingleResult();
            logger.debug("[getNid] retorna::  ="+res.getNid());
            return res.getNid();
        }catch(Exception e){
            logger.error("[getNid]::Error obtenido:", e);
            return -1;
        }finally{
            if(em!=null) em.close();
        }
    }

    /**
     * funcion que devuelve el attribute de nid de un objeto nids
     *
     * @param usr Objeto de tipo Usuario perteneciente al usuario a obtener el Nid
     * @param lector Objeto de tipo Lector
     * @return Objeto con nid del objeto Nids asociado al lector y al usuario.
     */
    public Nidsusuario getObjectNid(Usuario usr,Lector lector){
        // This is the same lookup as getNid, but every failure returns null and is logged only at
        // debug level.
        logger.debug("[getObjectNid] entrada::  usr="+usr+", lector="+lector);
        EntityManager em=null;
        try{
            em = getEntityManager();
            Query q=em.createNamedQuery("NidsUsuario.findbyUsrIdLector");
            q.setParameter("idLector",lector.getIdLector());
            q.setParameter("usuario", usr);
            logger.trace("[getObjectNid]:: buscamos Nid en el lector lector="+lector.getNombre()+"("+lector.getIdLector()+") del usuario= "+usr.getSname()+"("+usr.getIdentificador()+")");
            Nidsusuario res=(Nidsusuario)q.getSingleResult();
            logger.debug("[getObjectNid] retorna::  ="+res);
            return res;
        }catch(Exception e){
            logger.debug("[getObjectNid] retorna::  NULL");
            return null;
        }finally{
            if(em!=null) em.close();
        }
    }

    /**
     * Accion a realizar cuando se crea o ha cambiado un Nids
     *
     * @param nid Objeto creado o modificado.
     * @return Objeto updated.
     */
    public synchronized Nidsusuario crearOActualizar(Nidsusuario nid){
        // Synchronized so that the lookup and the following update or insert run as one step per
        // instance. Other instances or processes are not held back.
        logger.debug("[crearOActualizar] entrada::  nid="+nid);
        EntityManager em=null;
        try{
            em = getEntityManager();            
            Query q=em.createNamedQuery("NidsUsuario.findbyUsrIdLector");
            q.setParameter("idLector",nid.getIdLector());
            q.setParameter("usuario", nid.getUsuario());
            logger.trace("[crearOActualizar]:: crearOActualizar con lector.getIdLector()=" + nid.getIdLector() + "usuario= " + nid.getUsuario().getSname()+ "("+nid.getUsuario().getIdentificador()+")" +" nid="+nid.getNid());
            // When no row exists this throws, and the catch inserts the argument instead.
            Nidsusuario res=(Nidsusuario)q.getSingleResult();            
            logger.debug("[crearOActualizar]:: actualizar");
            em.getTransaction().begin();  
            // Only the nid value is copied onto the stored row; the argument's other fields are
            // ignored.
            res.setNid(nid.getNid());
            em.merge(res);
            em.getTransaction().commit();            
            // When a row already existed, the stored row is returned in place of the argument.
            nid = res;
        }catch(NoResultException e){
            // No existe todavia: se crea
            logger.debug("[crearOActualizar]:: crear");
            // Only a missing row leads to this insert.
            em.getTransaction().begin();
            em.persist(nid);
            em.getTransaction().commit();
        }catch(RuntimeException e){
            if(em!=null && em.getTransaction().isActive()) em.getTransaction().rollback();
            throw e;
        }finally{
            if(em!=null) {
                em.close();
            }
        }
        logger.debug("[crearOActualizar] retorna::  nid="+nid);
        return nid;
    }

    /**
     * Returns false when no single row matches or the delete fails. Either way the error is
     * logged.
     */
    public synchronized boolean deleteNid(Usuario usr,Lector lector){
        logger.debug("[deleteNid] entrada::  usr="+usr+", lector="+lector);
        EntityManager em=null;
        try{
            em = getEntityManager();
            Query q=em.createNamedQuery("NidsUsuario.findbyUsrIdLector");
            q.setParameter("idLector",lector.getIdLector());
            q.setParameter("usuario", usr);
            logger.debug("[deleteNid]:: getNid con lector.getIdLector()="+lector.getIdLector()+"usuario= "+usr.getIdentificador());
            Nidsusuario res=(Nidsusuario)q.getSingleResult();            
            // The row is removed by its id through the inherited destroy, not through em.
            destroy(res.getId());
            logger.debug("[deleteNid] retorna::  OK");
            return true;
        }catch(Exception e){
            logger.error("[deleteNid]:: Error obtenido:", e);
            return false;
        }finally{
            if(em!=null) em.close();
        }
    }


    /**
     * Deletes every nid row of the reader one at a time. Rows that destroy reports as nonexistent
     * are logged and skipped, and other exceptions propagate. Returns true whenever no exception
     * escapes.
     */
    public synchronized boolean deleteNidsDeLector(Lector lector){
        logger.debug("[deleteNidsDeLector] entrada::  lector="+lector);
        EntityManager em=null;
        try{
            em = getEntityManager();
            Query q=em.createNamedQuery("Nidsusuario.findByIdLector");
            q.setParameter("idLector",lector.getIdLector());
            List<Nidsusuario> lista=q.getResultList();
            for (Nidsusuario nidsusuario : lista){
                try {
                    destroy(nidsusuario.getId());
                } catch (NonexistentEntityException ex) {
                    logger.info("[deleteNidsDeLector]:: no se puede eliminar el nid="+ nidsusuario );
                    logger.error("[deleteNidsDeLector]:: Error obtenido:", ex);                
                }
            }
            }finally{
            if(em!=null) em.close();
        }        
        logger.debug("[deleteNidsDeLector] retorna::  OK");
        return true;
    }

    /**
     * Loads all of the reader's rows just to count them. Unlike the other lookups, exceptions are
     * not caught here.
     */
    public synchronized int countNidsDeLector(Lector lector){
        EntityManager em=null;
        logger.debug("[countNidsDeLector] entrada::  lector="+lector);
        try{
            em = getEntityManager();
            Query q=em.createNamedQuery("Nidsusuario.findByIdLector");
            q.setParameter("idLector",lector.getIdLector());
            List<Nidsusuario> lista=q.getResultList();
            logger.debug("[countNidsDeLector] retorna::  ="+lista.size());
            return lista.size();
        }finally{
            if(em!=null) em.close();
        }        
    }
}
