package com.bravoto.fingerprint.persistence.projects;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for Tipoincidencia. Field names must match the entity attributes exactly.
 */
@StaticMetamodel(Tipoincidencia.class)
public class Tipoincidencia_ {
	
	public static volatile SingularAttribute<Tipoincidencia, String> nombre;
	public static volatile ListAttribute<Tipoincidencia, Incidencia> incidenciaList;
	public static volatile SingularAttribute<Tipoincidencia, Integer> idTipoIncidencia;

}
