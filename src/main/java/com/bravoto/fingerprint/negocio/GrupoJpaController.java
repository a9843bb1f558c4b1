/*
 * Creates, updates, deletes and reads Grupo rows, each call in its own transaction and
 * EntityManager. A group links to readers, sections and users through many-to-many lists. The
 * group writes the reader and section join tables, while users write their own. So edit and
 * destroy change the owning side, then mirror the change in memory on the other entities'
 * grupoList. A rollback in finally undoes any write that did not reach commit.
 */
package com.bravoto.fingerprint.negocio;

import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.projects.Grupo;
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

public class GrupoJpaController implements Serializable {

    public GrupoJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    public void create(Grupo grupo) {
        // Empty lists spare later code null checks on a new group's collections.
        if (grupo.getLectorList() == null) {
            grupo.setLectorList(new ArrayList<Lector>());
        }
        if (grupo.getSeccionList() == null) {
            grupo.setSeccionList(new ArrayList<Seccion>());
        }
        if (grupo.getUsuarioList() == null) {
            grupo.setUsuarioList(new ArrayList<Usuario>());
        }
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(grupo);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /**
     * Saves the group with its reader and section lists (the group owns both join tables) and
     * mirrors the changes on the readers' and sections' group lists. Users are linked from the
     * user side (UsuarioService edits the user).
     */
    public void edit(Grupo grupo) throws NonexistentEntityException, Exception {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            Grupo persistentGrupo = em.find(Grupo.class, grupo.getIdGrupo());
            if (persistentGrupo == null) {
                throw new NonexistentEntityException("The grupo with id " + grupo.getIdGrupo() + " no longer exists.");
            }
            // Takes copies of the stored lists before merge can overwrite them; they serve as the
            // before-state for the diff below.
            List<Lector> lectorListOld = new ArrayList<Lector>(persistentGrupo.getLectorList());
            List<Seccion> seccionListOld = new ArrayList<Seccion>(persistentGrupo.getSeccionList());
            List<Lector> lectorListNew = new ArrayList<Lector>();
            if (grupo.getLectorList() != null) {
                for (Lector lector : grupo.getLectorList()) {
                    // Only ids are kept from the caller's readers, and each becomes a reference of
                    // this EntityManager. An id with no row fails at flush rather than here.
                    lectorListNew.add(em.getReference(Lector.class, lector.getIdLector()));
                }
            }
            List<Seccion> seccionListNew = new ArrayList<Seccion>();
            if (grupo.getSeccionList() != null) {
                for (Seccion seccion : grupo.getSeccionList()) {
                    seccionListNew.add(em.getReference(Seccion.class, seccion.getIdSeccion()));
                }
            }
            // Null lists in the argument become empty ones, so passing null unlinks every reader
            // or section.
            grupo.setLectorList(lectorListNew);
            grupo.setSeccionList(seccionListNew);
            // Later steps use the managed instance returned by merge, not the detached argument.
            grupo = em.merge(grupo);
            // Worked case: stored readers {1, 2} and new {2, 3}. Reader 1 loses the group here,
            // reader 3 gains it below, and reader 2 is left alone.
            for (Lector lector : lectorListOld) {
                if (!lectorListNew.contains(lector)) {
                    lector.getGrupoList().remove(grupo);
                }
            }
            for (Lector lector : lectorListNew) {
                // The extra contains check stops a duplicate entry when the reader's list already
                // holds the group.
                if (!lectorListOld.contains(lector) && !lector.getGrupoList().contains(grupo)) {
                    lector.getGrupoList().add(grupo);
                }
            }
            // Sections follow the same diff as readers.
            for (Seccion seccion : seccionListOld) {
                if (!seccionListNew.contains(seccion)) {
                    seccion.getGrupoList().remove(grupo);
                }
            }
            for (Seccion seccion : seccionListNew) {
                if (!seccionListOld.contains(seccion) && !seccion.getGrupoList().contains(grupo)) {
                    seccion.getGrupoList().add(grupo);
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
     * Unlinks the group's users (read from the database, since Usuario owns usuario_x_grupo),
     * then deletes the group with its reader and section links.
     */
    public void destroy(Integer id) throws NonexistentEntityException {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            Grupo grupo;
            try {
                grupo = em.getReference(Grupo.class, id);
                grupo.getIdGrupo();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The grupo with id " + id + " no longer exists.", enfe);
            }
            List<Usuario> usuarios = em.createQuery("SELECT u FROM Usuario u JOIN u.grupoList g WHERE g = :grupo", Usuario.class)
                    .setParameter("grupo", grupo).getResultList();
            // Removing the group from each user's list drops that user's usuario_x_grupo row at
            // flush, before the group row itself is deleted.
            for (Usuario usuario : usuarios) {
                usuario.getGrupoList().remove(grupo);
            }
            // These updates only keep the loaded readers' and sections' lists consistent. The join
            // rows go away with the group, which owns them.
            for (Lector lector : grupo.getLectorList()) {
                lector.getGrupoList().remove(grupo);
            }
            for (Seccion seccion : grupo.getSeccionList()) {
                seccion.getGrupoList().remove(grupo);
            }
            em.remove(grupo);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /**
     * Loads every group at once; the entities come back detached.
     */
    public List<Grupo> findGrupoEntities() {
        EntityManager em = getEntityManager();
        try {
            CriteriaQuery<Grupo> cq = em.getCriteriaBuilder().createQuery(Grupo.class);
            cq.select(cq.from(Grupo.class));
            return em.createQuery(cq).getResultList();
        } finally {
            em.close();
        }
    }

    public Grupo findGrupo(Integer id) {
        EntityManager em = getEntityManager();
        try {
            // Returns null when no row has that id.
            return em.find(Grupo.class, id);
        } finally {
            em.close();
        }
    }

}
