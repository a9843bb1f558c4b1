/*
 * Creates, edits, deletes and reads Lector rows through JPA. Each call opens its own EntityManager
 * from the factory given at construction and closes it before returning. Each write runs in a
 * single transaction, and the finally block rolls back anything left uncommitted, so an exception
 * at any step leaves the rows unchanged. Sections and users passed in by the caller are replaced
 * by references of the current EntityManager before saving. The lists on the other side of each
 * link are then updated in memory, so that managed objects match the rows written.
 */
package com.bravoto.fingerprint.negocio;

import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Incidencia;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.criteria.CriteriaQuery;

public class LectorJpaController implements Serializable {

    /**
     * The factory is the only state, and it is set only here; every method needs it to be
     * non-null.
     */
    public LectorJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    /**
     * Returns a new EntityManager on every call. The caller owns it and must close it, as each
     * method here does in its finally block.
     */
    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    /**
     * Null collections become empty lists before persist, so later code can add to them without a
     * null check.
     */
    public void create(Lector lector) {
        if (lector.getGrupoList() == null) {
            lector.setGrupoList(new ArrayList<Grupo>());
        }
        if (lector.getUsuarioList() == null) {
            lector.setUsuarioList(new ArrayList<Usuario>());
        }
        if (lector.getIncidenciaList() == null) {
            lector.setIncidenciaList(new ArrayList<Incidencia>());
        }
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            Seccion seccion = lector.getIdSeccion();
            if (seccion != null) {
                // The caller's Seccion may come from another EntityManager, so it is replaced by a
                // reference to the same id in this one before persist.
                seccion = em.getReference(Seccion.class, seccion.getIdSeccion());
                lector.setIdSeccion(seccion);
            }
            em.persist(lector);
            if (seccion != null) {
                // Keeps the managed section's in-memory reader list in step with the new row.
                seccion.getLectorList().add(lector);
            }
            em.getTransaction().commit();
        } finally {
            // This also runs after a commit, when isActive is false, so only a transaction that
            // did not reach commit is rolled back.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /**
     * Saves the reader with its section, and its direct users: Usuario owns usuario_x_lector, so
     * users added to or removed from the reader's list are changed on the user side. Groups are
     * linked from the group side (GrupoService).
     */
    public void edit(Lector lector) throws NonexistentEntityException, Exception {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            // The stored reader is loaded first, so that its current section and users can be
            // compared with the new ones after merge.
            Lector persistentLector = em.find(Lector.class, lector.getIdLector());
            if (persistentLector == null) {
                throw new NonexistentEntityException("The lector with id " + lector.getIdLector() + " no longer exists.");
            }
            Seccion seccionOld = persistentLector.getIdSeccion();
            // Copied because merge writes the new list into the managed reader; without the copy,
            // the old and new lists would compare equal.
            List<Usuario> usuarioListOld = new ArrayList<Usuario>(persistentLector.getUsuarioList());
            Seccion seccionNew = lector.getIdSeccion();
            if (seccionNew != null) {
                seccionNew = em.getReference(Seccion.class, seccionNew.getIdSeccion());
                lector.setIdSeccion(seccionNew);
            }
            List<Usuario> usuarioListNew = new ArrayList<Usuario>();
            if (lector.getUsuarioList() != null) {
                for (Usuario usuario : lector.getUsuarioList()) {
                    Usuario ref = em.getReference(Usuario.class, usuario.getIdentificador());
                    // Duplicates collapse: a list naming user 7 twice yields one reference, so the
                    // join row is written only once.
                    if (!usuarioListNew.contains(ref)) {
                        usuarioListNew.add(ref);
                    }
                }
            }
            lector.setUsuarioList(usuarioListNew);
            lector = em.merge(lector);
            // Only a real change of section touches the lists. Moving from section 1 to section 2
            // removes the reader from 1's list and adds it to 2's; an equal old and new section
            // leaves both alone.
            if (seccionOld != null && !seccionOld.equals(seccionNew)) {
                seccionOld.getLectorList().remove(lector);
            }
            if (seccionNew != null && !seccionNew.equals(seccionOld)) {
                seccionNew.getLectorList().add(lector);
            }
            // With old users {1,2} and new users {2,3}, user 1 loses this reader here and user 3
            // gains it below; user 2 is not touched.
            for (Usuario usuario : usuarioListOld) {
                if (!usuarioListNew.contains(usuario)) {
                    usuario.getLectorList().remove(lector);
                }
            }
            for (Usuario usuario : usuarioListNew) {
                // The contains check stops a user whose list already holds the reader from listing
                // it twice.
                if (!usuarioListOld.contains(usuario) && !usuario.getLectorList().contains(lector)) {
                    usuario.getLectorList().add(lector);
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
     * Deletes the reader after removing it from its users and groups (they own the join tables,
     * and are read from the database) and unlinking its incidences, which are kept.
     */
    public void destroy(Integer id) throws NonexistentEntityException {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            Lector lector;
            try {
                // The id is read on the reference so that a missing row, reported as
                // EntityNotFoundException, is turned into NonexistentEntityException.
                lector = em.getReference(Lector.class, id);
                lector.getIdLector();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The lector with id " + id + " no longer exists.", enfe);
            }
            List<Usuario> usuarios = em.createQuery("SELECT u FROM Usuario u JOIN u.lectorList l WHERE l = :lector", Usuario.class)
                    .setParameter("lector", lector).getResultList();
            for (Usuario usuario : usuarios) {
                usuario.getLectorList().remove(lector);
            }
            List<Grupo> grupos = em.createQuery("SELECT g FROM Grupo g JOIN g.lectorList l WHERE l = :lector", Grupo.class)
                    .setParameter("lector", lector).getResultList();
            for (Grupo grupo : grupos) {
                grupo.getLectorList().remove(lector);
            }
            // A bulk update bypasses the persistence context. Incidences already loaded in this
            // EntityManager keep their idReader in memory, but the rows lose the reader before it
            // is deleted.
            em.createQuery("UPDATE Incidencia i SET i.idReader = NULL WHERE i.idReader = :lector")
                    .setParameter("lector", lector).executeUpdate();
            Seccion seccion = lector.getIdSeccion();
            if (seccion != null) {
                seccion.getLectorList().remove(lector);
            }
            // Removed last, after every user, group, incidence and section that points at the
            // reader has been unlinked.
            em.remove(lector);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /**
     * The EntityManager is closed before the caller gets the list, so the readers it returns are
     * detached.
     */
    public List<Lector> findLectorEntities() {
        EntityManager em = getEntityManager();
        try {
            CriteriaQuery<Lector> cq = em.getCriteriaBuilder().createQuery(Lector.class);
            cq.select(cq.from(Lector.class));
            return em.createQuery(cq).getResultList();
        } finally {
            em.close();
        }
    }

    public Lector findLector(Integer id) {
        EntityManager em = getEntityManager();
        try {
            return em.find(Lector.class, id);
        } finally {
            em.close();
        }
    }

    public int getLectorCount() {
        EntityManager em = getEntityManager();
        try {
            // JPQL COUNT yields a Long, which is narrowed with intValue.
            return ((Long) em.createQuery("SELECT COUNT(l) FROM Lector l").getSingleResult()).intValue();
        } finally {
            em.close();
        }
    }

}
