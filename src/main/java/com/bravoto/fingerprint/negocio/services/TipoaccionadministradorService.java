/*
 * Binds the inherited controller to the factory from PersistenceFactory.getEntitManagerFactoryAdm,
 * so callers build it with no arguments; it adds no methods.
 */
package com.bravoto.fingerprint.negocio.services;

import com.bravoto.fingerprint.negocio.TipoaccionadministradorJpaController;
import com.bravoto.fingerprint.negocio.factory.PersistenceFactory;

import java.io.Serializable;

public class TipoaccionadministradorService extends TipoaccionadministradorJpaController implements Serializable{

    public TipoaccionadministradorService() {
        super(PersistenceFactory.getEntitManagerFactoryAdm());
    }

    
}
