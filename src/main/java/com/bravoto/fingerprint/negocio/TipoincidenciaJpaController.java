/*
 * Reads every incidence type with a JPA criteria query, using one EntityManager that is closed
 * before returning.
 */
package com.bravoto.fingerprint.negocio;

import com.bravoto.fingerprint.persistence.projects.Tipoincidencia;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.criteria.CriteriaQuery;

public class TipoincidenciaJpaController implements Serializable {

    public TipoincidenciaJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    /**
     * Each call creates a new EntityManager; the finder closes it in finally.
     */
    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    public List<Tipoincidencia> findTipoincidenciaEntities() {
        EntityManager em = getEntityManager();
        try {
            CriteriaQuery<Tipoincidencia> cq = em.getCriteriaBuilder().createQuery(Tipoincidencia.class);
            cq.select(cq.from(Tipoincidencia.class));
            // The list is returned after the EntityManager closes, so its entities are detached.
            return em.createQuery(cq).getResultList();
        } finally {
            em.close();
        }
    }

}
