/*
 * Creates, updates, deletes and reads Administrador rows. Each call opens its own EntityManager
 * and closes it before returning, so returned entities are detached. Every write runs in one
 * transaction. The finally block rolls the transaction back when commit was not reached, so a
 * thrown exception leaves no partial change.
 */
package com.bravoto.fingerprint.negocio;

import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.admin.Accionesadministrador;
import com.bravoto.fingerprint.persistence.admin.Administrador;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.criteria.CriteriaQuery;

public class AdministradorJpaController implements Serializable {

    public AdministradorJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    public void create(Administrador administrador) {
        // Gives a new administrator an empty action list so the entity never holds a null
        // collection.
        if (administrador.getAccionesadministradorList() == null) {
            administrador.setAccionesadministradorList(new ArrayList<Accionesadministrador>());
        }
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(administrador);
            em.getTransaction().commit();
        } finally {
            // The transaction is still active only when an exception skipped commit. Rolling back
            // here undoes the partial work before close.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    public void edit(Administrador administrador) throws NonexistentEntityException, Exception {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            // Checking first makes an unknown id fail with NonexistentEntityException, where merge
            // alone would insert a new row.
            if (em.find(Administrador.class, administrador.getIdAdministrador()) == null) {
                throw new NonexistentEntityException("The administrador with id " + administrador.getIdAdministrador() + " no longer exists.");
            }
            // merge copies the state onto a managed instance; the argument itself stays detached.
            em.merge(administrador);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /**
     * The logged actions keep their rows, with no administrator linked.
     */
    public void destroy(Integer id) throws NonexistentEntityException {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            Administrador administrador;
            try {
                // getReference may defer the lookup, so the getter call touches the entity. A
                // missing row then surfaces as EntityNotFoundException, which is reported as
                // NonexistentEntityException.
                administrador = em.getReference(Administrador.class, id);
                administrador.getIdAdministrador();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The administrador with id " + id + " no longer exists.", enfe);
            }
            // A query rather than the list, which may miss actions logged since it was read.
            em.createQuery("UPDATE Accionesadministrador a SET a.idAdministrador = NULL WHERE a.idAdministrador = :adm")
                    .setParameter("adm", administrador).executeUpdate();
            // The bulk update has already run, so no action row still points to the administrator
            // when its row is deleted.
            em.remove(administrador);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    public List<Administrador> findAdministradorEntities() {
        EntityManager em = getEntityManager();
        try {
            CriteriaQuery<Administrador> cq = em.getCriteriaBuilder().createQuery(Administrador.class);
            cq.select(cq.from(Administrador.class));
            // There is no paging, so every row is loaded at once.
            return em.createQuery(cq).getResultList();
        } finally {
            em.close();
        }
    }

    public Administrador findAdministrador(Integer id) {
        EntityManager em = getEntityManager();
        try {
            // Returns null when no row has that id.
            return em.find(Administrador.class, id);
        } finally {
            em.close();
        }
    }

}
