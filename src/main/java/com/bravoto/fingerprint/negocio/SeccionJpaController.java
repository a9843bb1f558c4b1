/*
 * Creates, edits, deletes and lists sections through JPA, with a fresh EntityManager and
 * transaction per call. The finally block rolls back anything not committed. Edit moves readers
 * into the section by setting each reader's section, since the reader holds the link. Destroy
 * detaches the section from its groups before removing it.
 */
package com.bravoto.fingerprint.negocio;

import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.criteria.CriteriaQuery;

public class SeccionJpaController implements Serializable {

    public SeccionJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    public void create(Seccion seccion) {
        // Null lists become empty ones before persist, so readers or groups can be added later
        // without a null check.
        if (seccion.getLectorList() == null) {
            seccion.setLectorList(new ArrayList<Lector>());
        }
        if (seccion.getGrupoList() == null) {
            seccion.setGrupoList(new ArrayList<Grupo>());
        }
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(seccion);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /**
     * Readers added to the section's list are moved to it: Lector.idSeccion owns the link.
     */
    public void edit(Seccion seccion) throws NonexistentEntityException, Exception {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            Seccion persistentSeccion = em.find(Seccion.class, seccion.getIdSeccion());
            if (persistentSeccion == null) {
                throw new NonexistentEntityException("The seccion with id " + seccion.getIdSeccion() + " no longer exists.");
            }
            // The old readers are copied before merge, because merge writes the new list into the
            // managed section and the copy is what the loop compares against.
            List<Lector> lectorListOld = new ArrayList<Lector>(persistentSeccion.getLectorList());
            List<Lector> lectorListNew = new ArrayList<Lector>();
            if (seccion.getLectorList() != null) {
                for (Lector lector : seccion.getLectorList()) {
                    // Each reader is replaced by a reference to the same id in this EntityManager,
                    // so readers loaded elsewhere can be linked.
                    lectorListNew.add(em.getReference(Lector.class, lector.getIdLector()));
                }
            }
            seccion.setLectorList(lectorListNew);
            seccion = em.merge(seccion);
            // Only readers that are new to the list are moved. A reader in section 3 added to
            // section 5 gets idSeccion 5 and is removed from section 3's list. Readers dropped
            // from the list are not changed by this loop.
            for (Lector lector : lectorListNew) {
                if (!lectorListOld.contains(lector)) {
                    Seccion anterior = lector.getIdSeccion();
                    lector.setIdSeccion(seccion);
                    // Skips the removal when the previous section is this one, for a reader
                    // already pointing here but absent from the old list.
                    if (anterior != null && !anterior.equals(seccion)) {
                        anterior.getLectorList().remove(lector);
                    }
                }
            }
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /**
     * The section's readers must be deleted first (LectorService.eliminarLector); its links to
     * groups are removed here.
     */
    public void destroy(Integer id) throws NonexistentEntityException {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            Seccion seccion;
            try {
                seccion = em.getReference(Seccion.class, id);
                // The id is read on the reference so that a missing section becomes
                // NonexistentEntityException through the catch.
                seccion.getIdSeccion();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The seccion with id " + id + " no longer exists.", enfe);
            }
            // Grupo owns seccion_x_grupo; the groups are read from the database, not from the
            // section's list, which may be older.
            List<Grupo> grupos = em.createQuery("SELECT g FROM Grupo g JOIN g.seccionList s WHERE s = :seccion", Grupo.class)
                    .setParameter("seccion", seccion).getResultList();
            for (Grupo grupo : grupos) {
                grupo.getSeccionList().remove(seccion);
            }
            // Removed only after every group list has let go of it; the groups themselves are
            // kept.
            em.remove(seccion);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    public List<Seccion> findSeccionEntities() {
        EntityManager em = getEntityManager();
        try {
            CriteriaQuery<Seccion> cq = em.getCriteriaBuilder().createQuery(Seccion.class);
            cq.select(cq.from(Seccion.class));
            // The result is detached once the EntityManager closes in finally.
            return em.createQuery(cq).getResultList();
        } finally {
            em.close();
        }
    }

}
