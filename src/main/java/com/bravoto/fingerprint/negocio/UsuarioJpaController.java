/*
 * Saves, edits, deletes and reads Usuario rows through JPA, each write in its own EntityManager
 * and transaction, rolled back in finally if commit is not reached. Incoming groups and readers
 * are first turned into references of the current EntityManager by referenciasGrupos and
 * referenciasLectores, which also drop duplicates. After persist or merge, the user is mirrored
 * into each group's and reader's user list so that managed objects match the join rows. Deletion
 * clears incidences and NIDs with bulk queries, then unlinks groups and readers and removes the
 * user.
 */
package com.bravoto.fingerprint.negocio;

import com.bravoto.fingerprint.negocio.exceptions.IllegalOrphanException;
import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Incidencia;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Nidsusuario;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.criteria.CriteriaQuery;

public class UsuarioJpaController implements Serializable {

    public UsuarioJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    /**
     * The factory is set only by the constructor and must be non-null for every method.
     */
    private EntityManagerFactory emf = null;

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    /**
     * A user with no identificador (a new one) gets the next free one; users brought from a
     * reader keep the global id the caller set. The user's groups and readers (which may come from
     * other EntityManagers) are linked, and the user is added to their lists.
     */
    public void create(Usuario usuario) {
        if (usuario.getIncidenciaList() == null) {
            usuario.setIncidenciaList(new ArrayList<Incidencia>());
        }
        if (usuario.getNidsusuarioList() == null) {
            usuario.setNidsusuarioList(new ArrayList<Nidsusuario>());
        }
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            if (usuario.getIdentificador() == null) {
                Integer max = (Integer) em.createQuery("SELECT MAX(u.identificador) FROM Usuario u").getSingleResult();
                // MAX plus one: with users 1, 4 and 9 stored, a new user gets 10. An empty table
                // makes MAX null, and the user gets 1.
                usuario.setIdentificador(max == null ? 1 : max + 1);
            }
            // Done before persist, so the new user links only references of this EntityManager; a
            // null list becomes an empty one.
            usuario.setGrupoList(referenciasGrupos(em, usuario.getGrupoList()));
            usuario.setLectorList(referenciasLectores(em, usuario.getLectorList()));
            em.persist(usuario);
            // Groups get the user with no contains check; that check is made only for the readers
            // below.
            for (Grupo grupo : usuario.getGrupoList()) {
                grupo.getUsuarioList().add(usuario);
            }
            for (Lector lector : usuario.getLectorList()) {
                if (!lector.getUsuarioList().contains(usuario)) {
                    lector.getUsuarioList().add(usuario);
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
     * Saves the user with its groups and readers (the user owns both join tables) and mirrors
     * the changes on the groups' and readers' user lists.
     */
    public void edit(Usuario usuario) throws NonexistentEntityException, Exception {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            Usuario persistentUsuario = em.find(Usuario.class, usuario.getIdentificador());
            if (persistentUsuario == null) {
                throw new NonexistentEntityException("The usuario with id " + usuario.getIdentificador() + " no longer exists.");
            }
            // Both old lists are copied before merge, which writes the new lists into the managed
            // user; without the copies, old and new would compare equal.
            List<Grupo> grupoListOld = new ArrayList<Grupo>(persistentUsuario.getGrupoList());
            List<Lector> lectorListOld = new ArrayList<Lector>(persistentUsuario.getLectorList());
            List<Grupo> grupoListNew = referenciasGrupos(em, usuario.getGrupoList());
            List<Lector> lectorListNew = referenciasLectores(em, usuario.getLectorList());
            usuario.setGrupoList(grupoListNew);
            usuario.setLectorList(lectorListNew);
            usuario = em.merge(usuario);
            // With old groups {1,2} and new groups {2,3}, group 1 drops the user and group 3 gains
            // it, while group 2 is not touched. The readers follow the same rule.
            for (Grupo grupo : grupoListOld) {
                if (!grupoListNew.contains(grupo)) {
                    grupo.getUsuarioList().remove(usuario);
                }
            }
            for (Grupo grupo : grupoListNew) {
                // The contains check stops a group whose list already holds the user from listing
                // it twice.
                if (!grupoListOld.contains(grupo) && !grupo.getUsuarioList().contains(usuario)) {
                    grupo.getUsuarioList().add(usuario);
                }
            }
            for (Lector lector : lectorListOld) {
                if (!lectorListNew.contains(lector)) {
                    lector.getUsuarioList().remove(usuario);
                }
            }
            for (Lector lector : lectorListNew) {
                if (!lectorListOld.contains(lector) && !lector.getUsuarioList().contains(usuario)) {
                    lector.getUsuarioList().add(usuario);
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
     * Deletes the user with its group and reader links and its NIDs; its incidences are kept
     * without a user. IllegalOrphanException is declared for the callers but not thrown.
     */
    public void destroy(Integer id) throws IllegalOrphanException, NonexistentEntityException {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            Usuario usuario;
            try {
                usuario = em.getReference(Usuario.class, id);
                // Reading the id on the reference turns a missing user into
                // NonexistentEntityException through the catch.
                usuario.getIdentificador();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The usuario with id " + id + " no longer exists.", enfe);
            }
            // Queries rather than the lists, which may miss rows added since they were read.
            em.createQuery("UPDATE Incidencia i SET i.nid = NULL WHERE i.nid = :usuario")
                    .setParameter("usuario", usuario).executeUpdate();
            // Like the update above, this bulk delete does not touch NID entities already loaded
            // in this EntityManager; only the rows change.
            em.createQuery("DELETE FROM Nidsusuario n WHERE n.usuario = :usuario")
                    .setParameter("usuario", usuario).executeUpdate();
            // The group and reader links come from the user's own lists. Removing the user from
            // each in-memory list keeps the managed groups and readers consistent once the user is
            // gone.
            for (Grupo grupo : usuario.getGrupoList()) {
                grupo.getUsuarioList().remove(usuario);
            }
            for (Lector lector : usuario.getLectorList()) {
                lector.getUsuarioList().remove(usuario);
            }
            // Removed last, after incidences, NIDs, groups and readers no longer point at it.
            em.remove(usuario);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    public List<Usuario> findUsuarioEntities() {
        EntityManager em = getEntityManager();
        try {
            CriteriaQuery<Usuario> cq = em.getCriteriaBuilder().createQuery(Usuario.class);
            cq.select(cq.from(Usuario.class));
            // The EntityManager closes before the list is used, so the users returned are
            // detached.
            return em.createQuery(cq).getResultList();
        } finally {
            em.close();
        }
    }

    public int getUsuarioCount() {
        EntityManager em = getEntityManager();
        try {
            // JPQL COUNT yields a Long, which is narrowed with intValue.
            return ((Long) em.createQuery("SELECT COUNT(u) FROM Usuario u").getSingleResult()).intValue();
        } finally {
            em.close();
        }
    }

    // References of this EntityManager for the given groups; null gives an empty list.
    private List<Grupo> referenciasGrupos(EntityManager em, List<Grupo> grupos) {
        // Duplicate ids collapse to one: groups [2, 2, 5] give references [2, 5], so no join row
        // is written twice.
        List<Grupo> res = new ArrayList<Grupo>();
        if (grupos != null) {
            for (Grupo grupo : grupos) {
                Grupo ref = em.getReference(Grupo.class, grupo.getIdGrupo());
                if (!res.contains(ref)) {
                    res.add(ref);
                }
            }
        }
        return res;
    }

    /**
     * Works as referenciasGrupos does, but for readers: null gives an empty list, and readers [3,
     * 3] give one reference to reader 3.
     */
    private List<Lector> referenciasLectores(EntityManager em, List<Lector> lectores) {
        List<Lector> res = new ArrayList<Lector>();
        if (lectores != null) {
            for (Lector lector : lectores) {
                Lector ref = em.getReference(Lector.class, lector.getIdLector());
                if (!res.contains(ref)) {
                    res.add(ref);
                }
            }
        }
        return res;
    }

}
