/*
 * Creates JPA EntityManagerFactory instances for the PuPrj persistence unit over embedded Derby
 * databases, and seeds lookup rows into them. Both public factory methods build the same
 * connection properties from the static URL prefix and credentials, turning a path into a Derby
 * URL that creates the database when it is absent. A project factory is built fresh on every call
 * and seeded with incident types. The admin factory is built once, cached in a static field, and
 * seeded with base administrator data and action types. Seeding errors are logged or swallowed, so
 * a seeding failure does not stop the factory from being returned.
 */
package com.bravoto.fingerprint.negocio.factory;

import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Tipoincidencia;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.apache.log4j.Logger;

public class PersistenceFactory {
	/**
	 * Shared admin factory; it stays null until getEntitManagerFactoryAdm(String) first runs, and
	 * every later admin call reuses it.
	 */
	private static EntityManagerFactory admin;
	private static String urlDB;
	
	private static String loginDB;
	private static String passDB;
	
	/**
	 * Supplies the display names of seeded lookup rows under keys such as tipoincidencia4 or
	 * tipoaccionadministrador12; a missing key throws MissingResourceException during seeding.
	 */
	private static ResourceBundle bundle;

	private final static Logger logger = Logger.getLogger("PersistenceFactory");

	static {
		urlDB = "jdbc:derby:";
		loginDB = "root";
		passDB = "root";
		bundle = ResourceBundle.getBundle("com/bravoto/fingerprint/negocio/factory/Bundle");
		
	}

	/**
	 * Builds a new factory on each call and keeps no reference to it, so closing it is up to the
	 * caller; synchronized so that concurrent openings and their seeding do not interleave.
	 */
	public synchronized static EntityManagerFactory getEntitManagerFactory(String ruta) {
		Map properties = new HashMap();
		// RESOURCE_LOCAL lets the seeding code and the services drive transactions themselves
		// through em.getTransaction().
		properties.put("javax.persistence.transactionType", PersistenceUnitTransactionType.RESOURCE_LOCAL.name());
		// For example, ruta "data/prj" gives the URL "jdbc:derby:data/prj;create=true": a missing
		// database is created (its tables by the unit's DDL generation).
		properties.put("javax.persistence.jdbc.url", (urlDB + 
				ruta + ";create=true"));
		properties.put("javax.persistence.jdbc.user", loginDB);
		properties.put("javax.persistence.jdbc.password", passDB);
		// Target server None runs EclipseLink standalone, outside any application server.
		properties.put("eclipselink.target-server", "None");

		EntityManagerFactory nuevo = Persistence.createEntityManagerFactory(
				"PuPrj", properties);
		try {
			// Seeding runs on every call, so reopening a project database re-applies the incident
			// type rows.
			initDataPrj2(nuevo);
		} catch (Exception e) {
			logger.error("Error obtenido:", e);
		}
		return nuevo;
	}

	/**
	 * Returns null until the path overload has run, so anything built from this getter depends on
	 * that call order.
	 */
	public static EntityManagerFactory getEntitManagerFactoryAdm() {
		return admin;
	}

	/**
	 * Only the first call's ruta counts: later calls return the cached factory whatever path they
	 * pass.
	 */
	public static EntityManagerFactory getEntitManagerFactoryAdm(String ruta) {
		if (admin == null) {
			Map properties = new HashMap();
			properties.put("javax.persistence.transactionType",
					PersistenceUnitTransactionType.RESOURCE_LOCAL.name());
			properties.put("javax.persistence.jdbc.url", (urlDB + 
					ruta + ";create=true"));
			properties.put("javax.persistence.jdbc.user", loginDB);
			properties.put("javax.persistence.jdbc.password", passDB);
			properties.put("eclipselink.target-server", "None");
			// The query results cache option is set only for the admin database.
			properties.put("eclipselink.query-results-cache", "true");

			admin = Persistence.createEntityManagerFactory("PuPrj", properties);
			try {
				// Runs once, when the shared factory is first created.
				initDataAdm2();
			} catch (Exception e) {
				logger.error("Error obtenido:", e);
			}
		}
		return admin;
	}

	/**
	 * Executes a SQL script one statement per line, each in its own transaction, so a failing line
	 * is rolled back and skipped while the remaining lines still apply; nothing runs if incident
	 * type 1 already exists.
	 */
	private static void initDataPrj(EntityManagerFactory emf, String fileName) {
		EntityManager em = emf.createEntityManager();

		BufferedReader buff = null;
		String linea;
		Tipoincidencia inc;
		inc = (Tipoincidencia) em.find(Tipoincidencia.class, 1);
		if (inc != null)
			return;

		try {
			InputStreamReader inputStreamReader = 
					new InputStreamReader(
					new FileInputStream(fileName), "UTF-8");
			buff = new BufferedReader(inputStreamReader);
			while ((linea = buff.readLine()) != null) {
				em.getTransaction().begin();
				Query q = em.createNativeQuery(linea);
				try {
					q.executeUpdate();
					em.flush();
					em.getTransaction().commit();
				} catch (Exception e) {
					em.getTransaction().rollback();
				}
			}
			em.close();
			buff.close();
		} catch (Exception ex) {
			logger.error("Error obtenido:", ex);
			em.getTransaction().rollback();
		} finally {
			em.close();
			try {
				buff.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Upserts incident types 1, 2, 4, 5 and 31 to 34 (id 3 is skipped) with names from the bundle.
	 * Persist is tried first; if it fails, for instance because the id already exists, the
	 * transaction is rolled back and the row is merged, which overwrites the stored name with the
	 * bundle text.
	 */
	private static void initDataPrj2(EntityManagerFactory emf) {
		EntityManager em = emf.createEntityManager();
		try {

			for (int i = 1; i <= 5; i++) {
				if (i != 3) {
					Tipoincidencia tic = new Tipoincidencia();
					tic.setIdTipoIncidencia(i);
					tic.setNombre(bundle.getString("tipoincidencia" + i));
					try {
						em.getTransaction().begin();
						em.persist(tic);
						em.flush();
						em.getTransaction().commit();
					} catch (Exception e) {
						em.getTransaction().rollback();
						em.getTransaction().begin();
						em.merge(tic);
						em.flush();
						em.getTransaction().commit();
					}
				}
			}
			for (int i = 31; i <= 34; i++) {
				Tipoincidencia tic = new Tipoincidencia();
				tic.setIdTipoIncidencia(i);
				tic.setNombre(bundle.getString("tipoincidencia" + i));
				try {
					em.getTransaction().begin();
					em.persist(tic);
					em.flush();
					em.getTransaction().commit();
				} catch (Exception e) {
					em.getTransaction().rollback();
					em.getTransaction().begin();
					em.merge(tic);
					em.flush();
					em.getTransaction().commit();
				}
			}

		} catch (Exception ex) {
			logger.error("Error obtenido:", ex);
			em.getTransaction().rollback();
		} finally {
			if (em != null) {
				em.close();
			}

		}
	}

	/**
	 * Ensures the base administrator data first, then executes the given script line by line with
	 * one transaction per line, as in initDataPrj; any error from the base step is swallowed.
	 */
	private static void initDataAdm(String fileName) {
		System.out.println("iniciando datos....");
		EntityManager em = admin.createEntityManager();
		BufferedReader buff = null;
		String linea;
		try {
			initAdmBase("baseDatos/iniciaUsrBase.sql");
		} catch (Exception e) {
		}
		try {
			InputStreamReader inputStreamReader = 
					new InputStreamReader(
					new FileInputStream(fileName), "UTF-8");
			buff = new BufferedReader(inputStreamReader);
			while ((linea = buff.readLine()) != null) {
				em.getTransaction().begin();
				Query q = em.createNativeQuery(linea);
				try {
					q.executeUpdate();
					em.getTransaction().commit();
				} catch (Exception e) {
					em.getTransaction().rollback();
				}
			}
		} catch (Exception ex) {
			logger.error("Error obtenido:", ex);
			em.getTransaction().rollback();
		} finally {
			em.close();
			try {
				buff.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs the same base-data step as initDataAdm, then upserts administrator action types 1 to 24
	 * with bundle names, using persist and, on failure, merge.
	 */
	private static void initDataAdm2() {
		System.out.println("iniciando datos....");
		EntityManager em = admin.createEntityManager();
		BufferedReader buff = null;
		try {
			initAdmBase("baseDatos/iniciaUsrBase.sql");
		} catch (Exception e) {
		}
		try {

			for (int i = 1; i <= 24; i++) {
				Tipoaccionadministrador tac = new Tipoaccionadministrador();
				tac.setIdTipoAccionAdministrador(i);
				tac.setNombre(bundle.getString("tipoaccionadministrador" + i));
				try {
					em.getTransaction().begin();
					em.persist(tac);
					em.flush();
					em.getTransaction().commit();
				} catch (Exception e) {
					em.getTransaction().rollback();
					em.getTransaction().begin();
					em.merge(tac);
					em.flush();
					em.getTransaction().commit();
				}
			}
		} catch (Exception ex) {
			logger.error("Error obtenido:", ex);
			em.getTransaction().rollback();
		} finally {
			em.close();
			try {
				buff.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Skips the script when the lowest administrator id is 1 and more than one administrator
	 * exists. For example, min 1 with count 3 returns at once, while an empty table (min null) or
	 * min 1 with count 1 runs the script again.
	 */
	private static void initAdmBase(String fileName) {

		EntityManager em = admin.createEntityManager();
		BufferedReader buff = null;
		String linea;
		// This query runs outside the try, so a failure here, such as a missing
		// admin.administrador table, propagates to the callers, and both of them ignore it.
		Query qry = em.createNativeQuery("Select min(IdAdministrador), count(*) from admin.administrador");
		Object[] result = (Object[]) qry.getSingleResult();
		if (result[0] != null) {
			if ((Integer) result[0] == 1 && (Integer) result[1] > 1)
				return;
		}

		try {
			// FileReader resolves the relative path against the working directory and decodes with
			// the platform default charset, not UTF-8 as initDataPrj does.
			FileReader f = new FileReader(fileName);
			buff = new BufferedReader(f);

			// Each line must hold one complete SQL statement; a failing line is rolled back and
			// skipped.
			while ((linea = buff.readLine()) != null) {
				em.getTransaction().begin();
				Query q = em.createNativeQuery(linea);
				try {
					q.executeUpdate();
					em.getTransaction().commit();
				} catch (Exception e) {
					em.getTransaction().rollback();
				}
			}
		} catch (Exception ex) {
			logger.error("Error obtenido:", ex);
			em.getTransaction().rollback();
		} finally {

			try {
				em.close();
			} catch (Exception e) {
			}
			try {
				buff.close();
			} catch (Exception e) {
			}
		}
	}

}
