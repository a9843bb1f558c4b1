/*
 * Business service for administrator records, built on the inherited JPA controller's create,
 * edit, destroy and findAdministrador plus named queries on the admin persistence unit. Passwords
 * are stored as Base64 SHA digests made by encrypt, normally of the lowercased text, and
 * authenticate rehashes the supplied password the same way to compare. Saving and deleting both
 * keep at least one administrator with login permission, by counting the rows from the
 * findByPermisoLogins query before changing a holder. Lookup methods open their own EntityManager
 * and close it in finally. Failures are logged and reported as false or null rather than thrown.
 */
package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.negocio.AdministradorJpaController;
import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.negocio.factory.PersistenceFactory;
import com.bravoto.fingerprint.persistence.admin.Administrador;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * Esta clase sirve como servicio de Logica de Administrador.
 */

public class AdministradorService extends AdministradorJpaController implements Serializable{
	private final Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Binds the controller to the administration persistence unit's factory, so every query here
	 * runs against that database.
	 */
	public AdministradorService() {
		super(PersistenceFactory.getEntitManagerFactoryAdm());
	}

	/**
	 * A null id means a new record; otherwise the stored row is loaded and edited. Returns false
	 * when the update would remove login permission from the last holder or when lookup or edit
	 * throws.
	 */
	public boolean generarAdministrador(Administrador nuevo) {
		logger.debug("[generarAdministrador] entrada::  administrador="+nuevo);
		if (nuevo.getIdAdministrador() == null) {
			//create
			// Generar hash para password.
			String pw = nuevo.getPassword().toLowerCase();
			String pw2db = encrypt(pw);
			nuevo.setPassword(pw2db);
			// A failed create is attempted once more with the same object; a second failure
			// propagates to the caller.
			try {
				create(nuevo);
			} catch (Exception e) {
				// Se reintenta la creacion una vez
				create(nuevo);	
			}
			logger.debug("[generarAdministrador] retorna::  OK");
			return true;
		} else {
			try {
				//update
				Administrador old = findAdministrador(nuevo.getIdAdministrador());
				//Si viene el password igual, es el hash ya almacenado
				if (!old.getPassword().equals(nuevo.getPassword())) {
					// En otro caso, se encripta el password recibido
					String pw = nuevo.getPassword().toLowerCase();
					String pw2db = encrypt(pw);
					// Comprobamos que, dos encriptados del mismo password son iguales.
					if (!old.getPassword().equals(pw2db)) {
						// Si es diferente lo updateamos, si son iguales no
						nuevo.setPassword(pw2db);
					}
				}
				// Only a change from permitted to not permitted is checked. With one permitted
				// administrator the list size is 1, so revoking returns false and nothing is
				// saved; with two, the edit goes ahead.
				if (old.getPermisoLogins() && !nuevo.getPermisoLogins()) {
					// Si vamos a quitar el permiso de login, solo si hay mas de uno con permiso.
					EntityManager em = this.getEntityManager();
					Query q = em.createNamedQuery("Administrador.findByPermisoLogins");
					q.setParameter("permisoLogins", true);
					List l = q.getResultList();
					if (l != null && l.size() <= 1) {
						logger.debug("[generarAdministrador] retorna::  NO OK");
						return false;	
					} 
				}
				edit(nuevo);
				logger.debug("[generarAdministrador] retorna::  OK");
				return true;
			} catch (NonexistentEntityException ex) {
				logger.error("[generarAdministrador]:: Error obtenido:",ex);

			} catch (Exception ex) {
				logger.error("[generarAdministrador]:: Error obtenido:",ex);
			}
		}
		logger.debug("[generarAdministrador] retorna::  NO OK");
		return false;
	}

	/**
	 * Returns false only when the target is the sole administrator with login permission.
	 */
	public boolean eliminarAdministrador(Administrador borrame) {
		logger.debug("[eliminarAdministrador] entrada::  administrador="+borrame);

		EntityManager em = null;
		try {
			em = this.getEntityManager();
			Query q = em.createNamedQuery("Administrador.findByPermisoLogins");
			q.setParameter("permisoLogins", true);
			List l = q.getResultList();
			// With at most one permitted administrator, deletion is refused only if the target
			// holds the permission; an account without it can still be removed.
			if (l != null && l.size() <= 1){
				// only one, no delete
				Administrador old = findAdministrador(borrame.getIdAdministrador());
				if (old.getPermisoLogins()) {
					logger.debug("[eliminarAdministrador] retorna::  NO OK");
					return false;
				}
			} 
			destroy(borrame.getIdAdministrador());
			logger.debug("[eliminarAdministrador] retorna::  OK");
			return true;
		} catch (NonexistentEntityException ex) {
			logger.error("[eliminarAdministrador]:: Error obtenido:",ex);
		} finally {
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
		logger.debug("[eliminarAdministrador] retorna::  OK");
		return true;
	}

	/**
	 * Comprueba usuario y contraseña
	 */
	public Administrador authenticate(String user, String pw) {
		// Finds the account by lowercased login and returns it when the hashed password matches.
		// An unknown login makes getSingleResult throw NoResultException, so no account, no match
		// or any exception all give null.
		logger.debug("[authenticate] entrada::  user="+user+", psw=*******");
		EntityManager em = null;
		try {
			em = getEntityManager();
			Query q = em.createNamedQuery("Administrador.findByLowerCaseLogin");
			q.setParameter("login", user.toLowerCase());
			Administrador adm = (Administrador) q.getSingleResult();
			if (adm != null) {
				//El administrador con id 1 compara la contraseña tal cual
				String pwdComp ;
				// Only id 1 hashes the password exactly as typed; every other account hashes its
				// lowercase form.
				if (adm.getIdAdministrador() == 1) {
					pwdComp = pw;
				}else{
					//El resto compara la contraseña en minusculas
					pwdComp = pw.toLowerCase();
				}

				if (shaCompare(adm.getPassword(),pwdComp)) {
					logger.debug("[authenticate] retorna::  adm="+adm);
					return adm;
				}
			}
		} catch (Exception e) {
			logger.error("[authenticate]:: Error obtenido:",e);
			return null;
		} finally {
			if (em != null)
				em.close();
		}
		logger.debug("[authenticate] retorna::  NULL");
		return null;
	}

	/**
	 * Comprobar si existe un usuario con ese login en la base de datos
	 */
	public boolean existUser(String user) {
		// An unknown login makes getSingleResult throw NoResultException, which is the path that
		// returns false.
		logger.debug("[existUser] entrada::  user="+user);
		EntityManager em = null;
		try {
			em = getEntityManager();
			Query q = em.createNamedQuery("Administrador.findByLowerCaseLogin");
			q.setParameter("login", user.toLowerCase());
			Administrador adm = (Administrador) q.getSingleResult();
			if (adm != null) {
				logger.debug("[existUser] retorna::  EXISTE");
				return true;
			}
		} catch (NoResultException e) {
			logger.error("[existUser]:: Error obtenido:", e);
			return false;
		} finally {
			if (em != null)
				em.close();
		}
		logger.debug("[existUser] retorna::  NO EXISTE");
		return false;
	}

	/**
	 * Comprueba si el usuario pasado por login existe en la base de datos sin tener el id que le pasamos (<>idAdm)
	 */
	public boolean duplicadoLoginUser(int idAdm, String login) {
		// Returns true when any account with the same lowercase login has an id other than idAdm.
		// For idAdm 3, rows with ids {3} give false and rows with ids {3, 5} give true.
		logger.debug("[duplicadoLoginUser]:: entrada");
		EntityManager em = null;
		try {
			em = getEntityManager();
			Query q = em.createNamedQuery("Administrador.findByLowerCaseLogin");
			q.setParameter("login", login.toLowerCase());
			List l = q.getResultList();
			if (l != null && l.size() > 0) {
				for (int i=0; i<l.size(); i++){
					Administrador adm = (Administrador)l.get(i);
					if (idAdm != adm.getIdAdministrador()){
						return true;
					}
				}
			}
		} catch (NoResultException e) {
			logger.debug("[duplicadoLoginUser]:: NO EXISTE");
			return false;
		} finally {
			if (em != null)
				em.close();
		}
		logger.debug("[existLoginUser] retorna::  NO EXISTE");
		return false;	
	}

	/**
	 * Comprueba si la contraseña pasada existe en la base de datos sin tener el id que le pasamos (<>idAdm)
	 */
	public boolean duplicadoPswUser(int idAdm, String psw) {
		// Same check as duplicadoLoginUser but on the password column. psw is compared as given,
		// without hashing, so a match needs the stored form.
		logger.debug("[duplicadoPswUser]:: entrada");
		EntityManager em = null;
		try {
			em = getEntityManager();
			Query q = em.createNamedQuery("Administrador.findByPassword");
			q.setParameter("password", psw);
			List l = q.getResultList();
			if (l != null && l.size() > 0) {
				for (int i=0; i<l.size(); i++){
					Administrador adm = (Administrador)l.get(i);
					if (idAdm != adm.getIdAdministrador()){
						return true;
					}
				}
			}
		} catch (NoResultException e) {
			logger.debug("[duplicadoPswUser]:: NO EXISTE:");
			return false;
		} finally {
			if (em != null)
				em.close();
		}
		logger.debug("[existUser] retorna::  NO EXISTE");
		return false;
	}

	public List<Administrador> getAdministradorEntities() {
		EntityManager em = getEntityManager();
		Query q = em.createNamedQuery("Administrador.findAll");
		List<Administrador> admList = q.getResultList();
		return admList;
	}

	/**
	 * Compara hashes, el inicial y el generado apartir del introducido.
	 */
	private boolean shaCompare(String inicial, String introducido) {
		// Hashes the candidate with encrypt and compares Base64 strings, so both sides must come
		// from the same algorithm and encoding.
		String codif = this.encrypt(introducido);
		if (codif.equals(inicial)) {
			return true;
		}
		return false;
	}

	/**
	 * Generate a one-way cryptographic hash of the argument String.
	 */
	public synchronized String encrypt(String plaintext) {
		// "SHA" resolves to SHA-1 in the standard JCA providers, giving a 20-byte digest that
		// Base64 turns into a 28-character string. The method is synchronized on this service
		// instance.
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			logger.error("[encrypt]:: Error obtenido:", e);
		}

		try {
			md.update(plaintext.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("[encrypt]:: Error obtenido:", e);
		}
		byte raw[] = md.digest();

		String hash = Base64.getEncoder().encodeToString(raw);
		return hash;
	}

	/**
	 * When several rows share the lowercased login, the first one returned by the query is used;
	 * none gives null.
	 */
	public Administrador getAdminByLogin(String login){
		logger.debug("[getAdminByLogin]:: entrada");
		EntityManager em = null;
		try {
			em = getEntityManager();
			Query q = em.createNamedQuery("Administrador.findByLowerCaseLogin");
			q.setParameter("login", login.toLowerCase());
			List l = q.getResultList();
			if (l!= null && l.size() >= 1 ){
				return (Administrador)l.get(0);
			}
		} catch (NoResultException e) {
			logger.debug("[getAdminByLogin] retorna::  NO EXISTE");
			return null;
		} finally {
			if (em != null)
				em.close();
		}
		logger.debug("[getAdminByLogin] retorna::  NO EXISTE");
		return null;			
	}

	/**
	 * Matches the password column against psw as given; the first row wins and none gives null.
	 */
	public Administrador getAdminByPswd(String psw){
		logger.debug("[getAdminByPswd]:: entrada");
		EntityManager em = null;
		try {
			em = getEntityManager();
			Query q = em.createNamedQuery("Administrador.findByPassword");
			q.setParameter("password", psw);
			List l = q.getResultList();
			if (l!= null && l.size() >= 1 ){
				return (Administrador)l.get(0);
			}
		} catch (NoResultException e) {
			logger.debug("[getAdminByPswd] retorna::  NO EXISTE");
			return null;
		} finally {
			if (em != null)
				em.close();
		}
		logger.debug("[getAdminByPswd] retorna::  NO EXISTE");
		return null;			
	}


	/**
	 * Same create and update rules as generarAdministrador, including the last-login-permission
	 * guard, but the password is persisted exactly as supplied, with no hashing.
	 */
	public boolean consolidaAdministrador(Administrador nuevo) {
		logger.debug("[consolidaAdministrador] entrada::  administrador="+nuevo);
		if (nuevo.getIdAdministrador() == null) {
			try {
				create(nuevo);
			} catch (Exception e) {
				// Se reintenta la creacion una vez
				create(nuevo);	
			}
			logger.debug("[consolidaAdministrador] retorna::  OK");
			return true;
		} else {
			try {
				//update
				Administrador old = findAdministrador(nuevo.getIdAdministrador());
				if (old.getPermisoLogins() && !nuevo.getPermisoLogins()) {
					// Si vamos a quitar el permiso de login, solo si hay mas de uno con permiso.
					EntityManager em = this.getEntityManager();
					Query q = em.createNamedQuery("Administrador.findByPermisoLogins");
					q.setParameter("permisoLogins", true);
					List l = q.getResultList();
					if (l != null && l.size() <= 1) {
						logger.debug("[consolidaAdministrador] retorna::  NO OK");
						return false;	
					} 
				}
				edit(nuevo);
				logger.debug("[consolidaAdministrador] retorna::  OK");
				return true;
			} catch (NonexistentEntityException ex) {
				logger.error("[generarconsolidaAdministradordministrador]:: Error obtenido:",ex);

			} catch (Exception ex) {
				logger.error("[consolidaAdministrador]:: Error obtenido:",ex);
			}
		}
		logger.debug("[consolidaAdministrador] retorna::  NO OK");
		return false;
	}

}
