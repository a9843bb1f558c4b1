/*
 * Persists, updates and reads Ajustesinstalacion rows. Each call works in its own EntityManager,
 * which is closed before returning.
 */
package com.bravoto.fingerprint.negocio;

import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.admin.Ajustesinstalacion;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

public class AjustesinstalacionJpaController implements Serializable {

    public AjustesinstalacionJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    public void create(Ajustesinstalacion ajustesinstalacion) {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(ajustesinstalacion);
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    public void edit(Ajustesinstalacion ajustesinstalacion) throws NonexistentEntityException {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            // Checking first makes an unknown id fail with NonexistentEntityException instead of
            // letting merge insert a new row.
            if (em.find(Ajustesinstalacion.class, ajustesinstalacion.getIdAjustesInstalacion()) == null) {
                throw new NonexistentEntityException("The ajustesinstalacion with id " + ajustesinstalacion.getIdAjustesInstalacion() + " no longer exists.");
            }
            em.merge(ajustesinstalacion);
            em.getTransaction().commit();
        } finally {
            // The transaction is active only when the exception above or a failing merge skipped
            // commit. Rolling back leaves the stored row as it was.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    public Ajustesinstalacion findAjustesinstalacion(Integer id) {
        EntityManager em = getEntityManager();
        try {
            // Returns null when no row has that id; a found entity is detached once the
            // EntityManager closes.
            return em.find(Ajustesinstalacion.class, id);
        } finally {
            em.close();
        }
    }

}
