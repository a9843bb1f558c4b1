/*
 * Static JPA metamodel for Seccion: the persistence provider assigns each field when the
 * persistence unit starts, and Criteria queries use them to refer to Seccion's attributes with
 * checked types.
 */
package com.bravoto.fingerprint.persistence.projects;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Seccion.class)
public class Seccion_ {

	public static volatile SingularAttribute<Seccion, String> nombre;
	/**
	 * grupoList and lectorList are list attributes, so Criteria code joins through them rather
	 * than reading a single value.
	 */
	public static volatile ListAttribute<Seccion, Grupo> grupoList;
	public static volatile ListAttribute<Seccion, Lector> lectorList;
	public static volatile SingularAttribute<Seccion, Integer> idSeccion;
	public static volatile SingularAttribute<Seccion, String> conectionString;
	public static volatile SingularAttribute<Seccion, Boolean> sincronizado;
	public static volatile SingularAttribute<Seccion, Date> fechaSincronizacion;

}
