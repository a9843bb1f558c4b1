/*
 * Hands the caller's entity manager factory to the inherited controller and adds no methods, so
 * all its behaviour comes from the parent.
 */
package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.negocio.TipoincidenciaJpaController;

import java.io.Serializable;

import javax.persistence.EntityManagerFactory;

public class TipoincidenciaService extends TipoincidenciaJpaController implements Serializable{

    public TipoincidenciaService(EntityManagerFactory emf) {
        super(emf);
    }
    
}
