/*
 * Records and searches administrator action log entries in the admin database. The constructor
 * takes the shared admin EntityManagerFactory from PersistenceFactory, so that factory must
 * already have been created with a path. generarAccionAdmin writes one entry and retries once with
 * truncated observations if the first write fails. filtrarAccionAdmin builds a Criteria query from
 * whichever filters are non-null. Each method takes its own EntityManager from getEntityManager
 * and closes it before returning.
 */
package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.negocio.AccionesadministradorJpaController;
import com.bravoto.fingerprint.negocio.factory.PersistenceFactory;
import com.bravoto.fingerprint.persistence.admin.Accionesadministrador;
import com.bravoto.fingerprint.persistence.admin.Accionesadministrador_;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Lector;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.log4j.Logger;

public class AccionesadministradorService extends AccionesadministradorJpaController implements Serializable {

	private final Logger logger =Logger.getLogger(getClass().getName());

	public AccionesadministradorService(){
		super(PersistenceFactory.getEntitManagerFactoryAdm());
	}


	/**
	 * Every return yields true, so a failed save shows only in the log; exceptions raised before
	 * the try, such as a null creador, still propagate. The action type is looked up by its id,
	 * and the reader is stored as its id rather than as an entity.
	 */
	public boolean generarAccionAdmin(Administrador creador,String observaciones,int tipoAccion,Lector lect){
		Accionesadministrador nueva=new Accionesadministrador();
		EntityManager em = getEntityManager();
		Tipoaccionadministrador tipoAcc=em.find(Tipoaccionadministrador.class, tipoAccion);
		nueva.setIdTipoAccionAdministrador(tipoAcc);
		nueva.setObservaciones(observaciones);
		nueva.setFecha(new Date());
		nueva.setIdAdministrador(creador);
		if(lect!=null){
			nueva.setIdLector(lect.getIdLector());
		}else{
			nueva.setIdLector(null);
		}
		// The login is copied onto the entry as well as being reachable through the linked
		// administrator.
		nueva.setLogin(creador.getLogin());
		try {
			em.getTransaction().begin();
			em.persist(nueva);

			em.getTransaction().commit();
		}catch(Exception e){
			try{
				//truncamos obervaciones a 2490 caracteres.
				int tamMax=2490;
				// For example, a 3000-character text is cut to its first 2490 characters before
				// the single retry; null observations mean no retry at all, yet the method still
				// returns true.
				String strTruncate=nueva.getObservaciones();
				if(strTruncate!=null){
					if(strTruncate.length()>=tamMax){
						strTruncate=strTruncate.substring(0, tamMax);
					}
					nueva.setObservaciones(strTruncate);

					em.getTransaction().begin();
					em.persist(nueva);
					em.getTransaction().commit();
				}
				return true;
			}catch(Exception e2){
				logger.error("[generarAccionAdmin]:: Error obtenido:",e2);
				return true;
			}

		}finally{
			if(em!=null){em.close();}
		}
		return true;

	}

	/**
	 * Returns at most 5000 entries in descending id order, and each null argument drops its
	 * filter, so all-null arguments return the 5000 highest ids. Query exceptions propagate after
	 * the EntityManager is closed.
	 */
	public List filtrarAccionAdmin(Date fecha,Tipoaccionadministrador tipoEvento,
			Lector lector,Administrador idAdministrador){

		EntityManager em = null;
		List resultado=null;
		try{
			em = getEntityManager();


			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<Accionesadministrador> cq = cb.createQuery(Accionesadministrador.class);
			Root<Accionesadministrador> rootInci = cq.from(Accionesadministrador.class);
			// Starts from an always-true predicate so each optional filter can be ANDed on without
			// special-casing the first one.
			Predicate p1=cb.and(cb.literal(true),cb.literal(true));

			if(fecha!=null){
				Calendar cal = Calendar.getInstance();
				cal.setTime(fecha);
				System.out.println("HOUR_OF_DAY="+cal.get(Calendar.HOUR_OF_DAY));
				System.out.println("MINUTE="+cal.get(Calendar.MINUTE));
				System.out.println("caLSECOND="+cal.get(Calendar.SECOND));
				// Seconds equal to 1 mark a minute-precision search: 10:15:01 matches 10:15:00.000
				// through 10:15:59.999. Any other value selects that whole calendar day in the
				// default time zone.
				if(cal.get(Calendar.SECOND)==1){
					//se ha introducido un minuto exacto.
					cal.set(Calendar.SECOND,0);
					cal.set(Calendar.MILLISECOND,0);
					Date f1 =cal.getTime();
					cal.set(Calendar.SECOND,59);
					cal.set(Calendar.MILLISECOND,999);
					Date f2 =cal.getTime();
					p1=cb.and(cb.greaterThanOrEqualTo(
							rootInci.get(Accionesadministrador_.fecha), f1 ),p1);
					p1=cb.and(cb.lessThanOrEqualTo(
							rootInci.get(Accionesadministrador_.fecha), f2 ),p1);

				}else{
					//cogemos dia completo
					

					cal.set(Calendar.HOUR_OF_DAY,0);

					// For example, a fecha at 14:30:20 gives the inclusive range 00:00:00.000 to
					// 23:59:59.999 of that day.
					cal.set(Calendar.MINUTE,0);
					cal.set(Calendar.SECOND,0);
					cal.set(Calendar.MILLISECOND,0);
					Date f1 =cal.getTime();
					cal.set(Calendar.HOUR_OF_DAY,23);
					cal.set(Calendar.MINUTE,59);
					cal.set(Calendar.SECOND,59);
					cal.set(Calendar.MILLISECOND,999);
					Date f2 =cal.getTime();
					p1=cb.and(cb.greaterThanOrEqualTo(
							rootInci.get(Accionesadministrador_.fecha), f1 ),p1);
					p1=cb.and(cb.lessThanOrEqualTo(
							rootInci.get(Accionesadministrador_.fecha), f2 ),p1);
				}
			}

			if(tipoEvento!=null){
				p1=cb.and(cb.equal(rootInci.get(Accionesadministrador_.idTipoAccionAdministrador), 
						tipoEvento),p1);
			}
			if(lector!=null){
				// Compares the stored reader id column, matching how generarAccionAdmin saves
				// lect.getIdLector().
				p1=cb.and(cb.equal(rootInci.get(Accionesadministrador_.idLector),
						lector.getIdLector()),p1);
			}
			if(idAdministrador!=null){
				p1=cb.and(cb.equal(rootInci.get(Accionesadministrador_.idAdministrador), 
						idAdministrador),p1);
			}

			cq.where(p1);

			cq.orderBy(new Order[]{
					cb.desc(
							rootInci.get(Accionesadministrador_.idAccionesAdministrador)
							)
			});
			Query q = em.createQuery(cq);
			// With more than 5000 matches, the entries with lower ids are dropped.
			q.setMaxResults(5000);

			resultado=q.getResultList();

		}finally{
			if(em!=null){em.close();}
		}
		return resultado;

	}

}
