/*
 * Deletes one Nidsusuario row by id in its own EntityManager and transaction. It first drops the
 * entity from its user's in-memory list, so the managed Usuario no longer holds it; anything left
 * uncommitted is rolled back in finally.
 */
package com.bravoto.fingerprint.negocio;

import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.persistence.projects.Nidsusuario;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;

public class NidsusuarioJpaController implements Serializable {

    public NidsusuarioJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    /**
     * A new EntityManager per call; destroy closes it in its finally block.
     */
    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    public void destroy(Integer id) throws NonexistentEntityException {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            Nidsusuario nidsusuario;
            try {
                nidsusuario = em.getReference(Nidsusuario.class, id);
                // Reading the id on the reference lets a missing row surface as
                // EntityNotFoundException, which the catch turns into NonexistentEntityException.
                nidsusuario.getId();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The nidsusuario with id " + id + " no longer exists.", enfe);
            }
            Usuario usuario = nidsusuario.getUsuario();
            // The user or its list can be null. Either case skips the unlink, and the row is still
            // removed.
            if (usuario != null && usuario.getNidsusuarioList() != null) {
                usuario.getNidsusuarioList().remove(nidsusuario);
            }
            em.remove(nidsusuario);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

}
