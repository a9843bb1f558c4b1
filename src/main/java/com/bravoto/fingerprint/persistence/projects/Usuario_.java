/*
 * Static JPA metamodel for Usuario: the persistence provider assigns each field when the
 * persistence unit starts, and Criteria queries use them to name Usuario's columns and lists with
 * checked types. Singular attributes cover scalar and byte-array columns, and list attributes
 * cover the group, reader, incident and Nidsusuario links.
 */
package com.bravoto.fingerprint.persistence.projects;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Usuario.class)
public class Usuario_ {
	
	public static volatile SingularAttribute<Usuario, Boolean> unlock;
	public static volatile ListAttribute<Usuario, Grupo> grupoList;
	public static volatile ListAttribute<Usuario, Lector> lectorList;
	public static volatile SingularAttribute<Usuario, Integer> huella1Tipo;
	public static volatile SingularAttribute<Usuario, String> smemo;
	public static volatile ListAttribute<Usuario, Nidsusuario> nidsusuarioList;
	public static volatile SingularAttribute<Usuario, Boolean> trade;
	public static volatile SingularAttribute<Usuario, String> apellidos;
	public static volatile SingularAttribute<Usuario, Integer> huella2Tipo;
	public static volatile SingularAttribute<Usuario, Boolean> security;
	public static volatile SingularAttribute<Usuario, String> sname;
	public static volatile SingularAttribute<Usuario, Date> validoHasta;
	public static volatile SingularAttribute<Usuario, Integer> idEnLector;
	public static volatile ListAttribute<Usuario, Incidencia> incidenciaList;
	public static volatile SingularAttribute<Usuario, Integer> identificador;
	public static volatile SingularAttribute<Usuario, String> codigoProximidad;
	public static volatile SingularAttribute<Usuario, Integer> sincronizado;
	public static volatile SingularAttribute<Usuario, String> codigoTeclado;
	public static volatile SingularAttribute<Usuario, byte[]> bfinger1;
	public static volatile SingularAttribute<Usuario, String> stel;
	public static volatile SingularAttribute<Usuario, byte[]> bfinger2;

}
