/*
 * Keeps the EntityManagerFactory given at construction and opens a new EntityManager on every
 * getEntityManager call. The caller owns that EntityManager and must close it.
 */
package com.bravoto.fingerprint.negocio;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Base of AccionesadministradorService: the service only needs the EntityManager source.
 */
public class AccionesadministradorJpaController implements Serializable {

    public AccionesadministradorJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

}
