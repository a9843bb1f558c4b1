/*
 * Static JPA metamodel for the VistaUsuarioLector entity, so Criteria queries can filter its rows
 * by user, reader, group and section ids and names. The provider assigns these fields at startup,
 * and until then they are null.
 */
package com.bravoto.fingerprint.persistence.projects;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(VistaUsuarioLector.class)
public class VistaUsuarioLector_ {
	/**
	 * id is the only Long attribute, and every other id here is an Integer.
	 */
	public static volatile SingularAttribute<VistaUsuarioLector, Long> id;
    public static volatile SingularAttribute<VistaUsuarioLector, String> usuarioNombre;
    public static volatile SingularAttribute<VistaUsuarioLector, String> lectorNombre;
    public static volatile SingularAttribute<VistaUsuarioLector, Integer> lectorId;
    public static volatile SingularAttribute<VistaUsuarioLector, String> grupoNombre;
    public static volatile SingularAttribute<VistaUsuarioLector, String> seccionNombre;
    public static volatile SingularAttribute<VistaUsuarioLector, String> usuarioApellidos;
    public static volatile SingularAttribute<VistaUsuarioLector, Integer> seccionId;
    public static volatile SingularAttribute<VistaUsuarioLector, Integer> usuarioId;
    public static volatile SingularAttribute<VistaUsuarioLector, Integer> grupoId;
}
