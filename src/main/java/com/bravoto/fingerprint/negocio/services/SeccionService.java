package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.negocio.SeccionJpaController;
import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class SeccionService extends SeccionJpaController implements Serializable {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    
    public SeccionService(EntityManagerFactory emf) {
        super(emf);
    }
            
    /**
     * funcion que devuelve la lista de secciones con un nombre determinado
     * @param nombre String el cual queremos buscar
     * @return Seccion, Lista de todas las secciones encontradas cuyo nombre sea "nombre".
     */
    public List getSeccionesByName(String nombre){
        // Returns null on error and an empty list when no section matches, so callers must check
        // for both.
        logger.debug("[getSeccionesByName] entrada::  nombre="+nombre);
        EntityManager em=null;
        List res=null;
        try{
            em = getEntityManager();
            Query q=em.createNamedQuery("Seccion.findByNombre");
            q.setParameter("nombre", nombre);
            res=q.getResultList();
        }catch(Exception e){
            logger.error("[getSeccionesByName]:: Error obtenido:", e);
        }finally{
            if(em!=null) em.close();
        }
        logger.debug("[getSeccionesByName] retorna::  res="+res);
        return res;
    }
    
     /**
     * funcion que devuelve la lista de secciones cuya cadena de conexio apunta a (nombre)
     * @param nombre cadena de conexion
     * @return Lista de secciones que tienen dicha cadena de conexión
     */
    public List getSeccionesByConStr(String nombre){
        // Same contract as getSeccionesByName, but matching on the connection string.
        logger.debug("[getSeccionesByConStr] entrada::  nombre="+nombre);
        EntityManager em=null;
        List res=null;
        try{
            em = getEntityManager();
            Query q=em.createNamedQuery("Seccion.findByConectionString");
            q.setParameter("conectionString", nombre);
            res=q.getResultList();            
        }catch(Exception e){
            logger.error("[getSeccionesByConStr]:: Error obtenido:", e);
        }finally{
            if(em!=null) em.close();
        }
        logger.debug("[getSeccionesByConStr] retorna:: res="+res);
        return res;
    }
    
    public boolean asociarLectorASeccion(Seccion sec, Lector lect){
        // Returns false when a reader with the same id is already in the section or when saving
        // fails. Otherwise it adds the reader and saves the section.
        logger.debug("[asociarLectorASeccion] entrada::  Seccion="+sec+", Lector="+lect);
        List listaLectores=sec.getLectorList();
        Iterator it=listaLectores.iterator();
        while(it.hasNext()){
            Lector lectorActual=(Lector)it.next();
            if(lectorActual.getIdLector()==lect.getIdLector()){
                return false;
            }
        }
        // This changes the section's own list in place before saving; the reader is taken out
        // again if edit fails.
        listaLectores.add(lect);
        try{
            sec.setLectorList(listaLectores);            
            edit(sec);
        }catch(Exception e){
            // A failed edit is logged, the reader is removed from the list and the method returns false.
            logger.error("[asociarLectorASeccion]:: Error obtenido:", e);
            listaLectores.remove(lect);
            return false;
        }              
        logger.debug("[asociarLectorASeccion] retorna::  OK");
        return true;
    }

     /**
     * funcion que elimina una seccion
     * @param sec Seccion determinada
     * @return false si la seccion no existe o no se puede borrar; true en otro caso
     */
    public boolean eliminarSeccion(Seccion sec){
        // A null section does nothing and returns true. Any error from destroy is logged and
        // gives false.
        logger.debug("[eliminarSeccion] entrada::  Seccion="+sec);
        EntityManager em=null;
        try{
            em = getEntityManager();
            if(sec!=null){                
                try {
                    destroy(sec.getIdSeccion());
                } catch (NonexistentEntityException ex) {
                    logger.error("[eliminarSeccion]:: Error obtenido:", ex);
                    return false;
                }                            
            }
        }catch(Exception e){
            logger.error("[eliminarSeccion]Error obtenido:",e);
            return false;
        }finally{
            if(em!=null) em.close();
        }
        logger.debug("[eliminarSeccion] retorna::  OK");
        return true;
    }


}
