/*
 * Reads every administrator action type with a JPA criteria query, opening one EntityManager for
 * the read and closing it before returning.
 */
package com.bravoto.fingerprint.negocio;

import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.criteria.CriteriaQuery;

public class TipoaccionadministradorJpaController implements Serializable {

    public TipoaccionadministradorJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    /**
     * Each call creates a new EntityManager, which the finder closes itself.
     */
    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    public List<Tipoaccionadministrador> findTipoaccionadministradorEntities() {
        EntityManager em = getEntityManager();
        try {
            CriteriaQuery<Tipoaccionadministrador> cq = em.getCriteriaBuilder().createQuery(Tipoaccionadministrador.class);
            cq.select(cq.from(Tipoaccionadministrador.class));
            // The types returned are detached, because the EntityManager closes in finally before
            // the caller uses them.
            return em.createQuery(cq).getResultList();
        } finally {
            em.close();
        }
    }

}
