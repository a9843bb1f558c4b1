/*
 * Queries, purges and records events (Incidencia) on top of the inherited JPA controller.
 * filtrarIncidencias builds a criteria query from whichever filters are given,
 * eliminarIncidenciasAntiguas passes a date limit counted back from now to a bulk delete, and
 * generarIncidencia turns raw ids into a new event saved with the inherited create. Each method
 * opens and closes its own EntityManager.
 */
package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.negocio.IncidenciaJpaController;
import com.bravoto.fingerprint.persistence.projects.Incidencia;
import com.bravoto.fingerprint.persistence.projects.Incidencia_;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Tipoincidencia;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.log4j.Logger;

public class IncidenciaService extends IncidenciaJpaController implements Serializable  {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    
    public IncidenciaService(EntityManagerFactory emf) {
        super(emf);
    }
    
    

   /**
    * Returns up to 5000 events matching every non-null argument, highest idIncidencia first, or
    * null if the query throws. A filter left null is not applied.
    */
   public List filtrarIncidencias(Date fecha, Tipoincidencia tipoEvento, Lector lector, Usuario usr) {
       EntityManager em1 = null;
       List resultado = null;
        try {
            em1 = this.getEntityManager();

            CriteriaBuilder cb = em1.getCriteriaBuilder();
            CriteriaQuery<Incidencia> cq = cb.createQuery(Incidencia.class);
            Root rootInci = cq.from(Incidencia.class);

            Predicate p1;
            // Starts from an always-true predicate so each filter below can be ANDed onto it
            // without treating the first one specially.
            p1 = cb.and(cb.literal(true), cb.literal(true));

            if (fecha != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(fecha);
                // A date with its second set to 1 filters by that minute; otherwise by the whole day
                if (cal.get(Calendar.SECOND) == 1) {
                    // Example: 10:15:01 gives the range 10:15:00.000 to 10:15:59.999.
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    Date f1 = cal.getTime();
                    cal.set(Calendar.SECOND, 59);
                    cal.set(Calendar.MILLISECOND, 999);
                    Date f2 = cal.getTime();
                    // Both bounds are inclusive, so an event stamped exactly at f1 or f2 is kept.
                    p1 = cb.and(cb.greaterThanOrEqualTo(rootInci.get(Incidencia_.fecha), f1), p1);
                    p1 = cb.and(cb.lessThanOrEqualTo(rootInci.get(Incidencia_.fecha), f2), p1);
                } else {
                    // The whole day: 00:00:00.000 to 23:59:59.999.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    Date f1 = cal.getTime();
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    cal.set(Calendar.MILLISECOND, 999);
                    Date f2 = cal.getTime();
                    p1 = cb.and(cb.greaterThanOrEqualTo(rootInci.get(Incidencia_.fecha), f1), p1);
                    p1 = cb.and(cb.lessThanOrEqualTo(rootInci.get(Incidencia_.fecha), f2), p1);
                }
            }
            if (tipoEvento != null) {
                p1 = cb.and(cb.equal(rootInci.get(Incidencia_.idTipoIncidencia), tipoEvento), p1);
            }
            if (lector != null) {
                p1 = cb.and(cb.equal(rootInci.get(Incidencia_.idReader), lector), p1);
            }
            if (usr != null) {
                p1 = cb.and(cb.equal(rootInci.get(Incidencia_.nid), usr), p1);
            }
            cq.where(p1);
            cq.orderBy(new Order[]{cb.desc(rootInci.get(Incidencia_.idIncidencia))});
            Query q = em1.createQuery(cq);
            // Caps the result at 5000 rows; with the descending order, older events beyond the cap
            // are left out.
            q.setMaxResults(5000);
            resultado = q.getResultList();
        } catch (Exception e) {
            logger.error("[filtrarIncidencias]:: Error obtenido:", e);
        } finally {
            if (em1 != null) {
                em1.close();
            }
        }
       return resultado;
   }
   
   /**
    * Passes to the named query Incidencia.deleteOld a limit of now minus numDias days; for
    * example, numDias 30 gives this moment 30 days ago. A numDias of 0 returns without touching
    * the database.
    */
   public void eliminarIncidenciasAntiguas(int numDias){
       EntityManager em = null;
       
       if(numDias == 0)
           return;
       
        try {
            em = this.getEntityManager();
            
            em.getTransaction().begin();
            
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, - numDias);
            Date fechaLimite = cal.getTime();
        
            Query q = em.createNamedQuery("Incidencia.deleteOld");
            q.setParameter("fechaLimite", fechaLimite);
            // The bulk update runs inside the transaction begun above, since JPA requires an
            // active transaction for executeUpdate.
            q.executeUpdate();
            em.getTransaction().commit();
        } catch (Exception e) {
        } finally {
            if (em != null) {
                em.close();
            }
        }
        
   }
   
   /**
    * Creates and saves an Incidencia stamped with the current time from a type code, a user id, a
    * reader id and an extra code.
    */
   public void generarIncidencia(Integer idTipoInc, Integer idUsr, Integer idLect, String aux){
        logger.debug("[generarIncidencia] entrada::  idTipoInc=" + idTipoInc + ", idLect=" + idLect + ", codigoIncidencia=" + aux);
        
        // The incoming type code is read as the digits of its hexadecimal form
        idTipoInc = Integer.parseInt(Integer.toHexString(idTipoInc));
        
        // After the conversion, input 16 becomes "10" and so type 10, and input 2 stays 2; an
        // input whose hex form holds a letter, such as 10 ("a"), makes parseInt throw
        // NumberFormatException out of this method.
        Tipoincidencia tipo = new Tipoincidencia(idTipoInc);
        Lector lec = null;
        Usuario usr = null;
        EntityManager emLec = null;
        EntityManager emUsr = null;
        
        try{
        emLec = this.getEntityManager();
        // getReference gives a reference by id in an EntityManager closed right after; if the call
        // throws, lec stays null and the event is saved without a reader, and the same holds for
        // the user below.
        lec = (Lector) emLec.getReference(Lector.class, idLect);
        logger.debug("[generarIncidencia]:: lector que genera la incidencia=" + lec);
        }catch (Exception e){
        } finally {
            if (emLec != null) {
                emLec.close();
            }
        }
        try{
        emUsr = this.getEntityManager();
        usr  = (Usuario) emUsr.getReference(Usuario.class, idUsr);
        logger.debug("[generarIncidencia]:: usuario que genera la incidencia=" + usr);
        }catch (Exception e){
        } finally {
            if (emUsr != null) {
                emUsr.close();
            }
        }
        
        Incidencia nueva = new Incidencia();
        nueva.setFecha(new Date());
        nueva.setIdReader(lec);
        nueva.setIdTipoIncidencia(tipo);
        nueva.setNid(usr);
        // The code defaults to "-"; only types 2 and 1 may replace it.
        nueva.setCodigo("-");
        
       // Type 2 takes aux when it is not null. Type 1 takes aux only when no user reference was
       // obtained, even if aux is null.
       if(tipo.getIdTipoIncidencia() == 2) {
            if(aux != null) {
                nueva.setCodigo(aux);
            }
       } else if(tipo.getIdTipoIncidencia() == 1) {
           if (usr == null){
            nueva.setCodigo(aux);
           }
       }
        logger.debug("[generarIncidencia]:: datos de la incidencia: - fecha=" + nueva.getFecha());
        logger.debug("[generarIncidencia]::                         - lector=" + nueva.getIdReader());
        logger.debug("[generarIncidencia]::                         - tipo=" + nueva.getIdTipoIncidencia());
        logger.debug("[generarIncidencia]::                         - usuario=" + nueva.getNid());
        logger.debug("[generarIncidencia]::                         - código=" + nueva.getCodigo());
        // Saved through the inherited create.
        this.create(nueva);
         
        logger.debug("[generarIncidencia] retorna::  Incidencia creada");
        
   }
   
   
    
}
