/*
 * Persists new Incidencia rows in one transaction per call. Before persisting, it rebinds each
 * row's type, reader and user to the current EntityManager. It rolls back if commit is not
 * reached.
 */
package com.bravoto.fingerprint.negocio;

import com.bravoto.fingerprint.persistence.projects.Incidencia;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Tipoincidencia;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

public class IncidenciaJpaController implements Serializable {

    public IncidenciaJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    /**
     * The type, reader and user may come from other EntityManagers or be bare instances holding
     * only an id, so they are replaced by references of this one before persisting.
     */
    public void create(Incidencia incidencia) {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            Tipoincidencia tipo = incidencia.getIdTipoIncidencia();
            if (tipo != null) {
                // getReference keeps only the id. A type with no row fails at persist or commit,
                // not here.
                incidencia.setIdTipoIncidencia(em.getReference(Tipoincidencia.class, tipo.getIdTipoIncidencia()));
            }
            Lector lector = incidencia.getIdReader();
            if (lector != null) {
                // A null association is left null; only associations that are set get rebound.
                incidencia.setIdReader(em.getReference(Lector.class, lector.getIdLector()));
            }
            Usuario usuario = incidencia.getNid();
            if (usuario != null) {
                // Usuario's id is read through getIdentificador.
                incidencia.setNid(em.getReference(Usuario.class, usuario.getIdentificador()));
            }
            em.persist(incidencia);
            em.getTransaction().commit();
        } finally {
            // The transaction is active only when an exception skipped commit, such as an unknown
            // referenced id.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

}
