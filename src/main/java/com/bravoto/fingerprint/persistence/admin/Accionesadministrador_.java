/*
 * JPA static metamodel for Accionesadministrador: the provider fills each static attribute when
 * the persistence unit starts, and Criteria queries use them to name the entity's seven mapped
 * fields with their Java types, so a renamed field breaks those references at compile time.
 */
package com.bravoto.fingerprint.persistence.admin;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Accionesadministrador.class)
public class Accionesadministrador_ {
  public static volatile SingularAttribute<Accionesadministrador, Integer> idAccionesAdministrador;
  public static volatile SingularAttribute<Accionesadministrador, Date> fecha;
  public static volatile SingularAttribute<Accionesadministrador, Administrador> idAdministrador;
  public static volatile SingularAttribute<Accionesadministrador, String> login;
  public static volatile SingularAttribute<Accionesadministrador, String> observaciones;
  public static volatile SingularAttribute<Accionesadministrador, Tipoaccionadministrador> idTipoAccionAdministrador;
  public static volatile SingularAttribute<Accionesadministrador, Integer> idLector;
}
