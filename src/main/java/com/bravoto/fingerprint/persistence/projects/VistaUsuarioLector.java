/*
 * Gives read access to the user-reader view as rows of ids and names for the user, reader, group
 * and section. @Id sits on a field, so the persistence provider reads and writes the fields
 * directly; the class has no accessors of its own.
 */
package com.bravoto.fingerprint.persistence.projects;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Read-only row of the view vista_usuario_lector: one row per way a user reaches a reader
 * (directly, through a group, or through a group's section). The view is created with native SQL
 * by VistaUsuarioLectorService, so this class is left out of persistence.xml: listed there, DDL
 * generation would create a table of the same name and the view could not be created.
 */
@Entity
@Table(name = "vista_usuario_lector", catalog = "project", schema = "")
public class VistaUsuarioLector implements Serializable {

    private static final long serialVersionUID = 1L;
    // The view has no key column of its own.
    @Id
    private Long id;
    /**
     * The ids are Integer, so a row can carry null in any of them.
     */
    @Column(name = "USUARIO_ID")
    private Integer usuarioId;
    @Column(name = "USUARIO_NOMBRE")
    private String usuarioNombre;
    @Column(name = "USUARIO_APELLIDOS")
    private String usuarioApellidos;
    @Column(name = "LECTOR_ID")
    private Integer lectorId;
    @Column(name = "LECTOR_NOMBRE")
    private String lectorNombre;
    @Column(name = "GRUPO_ID")
    private Integer grupoId;
    @Column(name = "GRUPO_NOMBRE")
    private String grupoNombre;
    @Column(name = "SECCION_ID")
    private Integer seccionId;
    @Column(name = "SECCION_NOMBRE")
    private String seccionNombre;

}
