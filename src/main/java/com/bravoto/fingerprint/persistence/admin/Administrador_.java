/*
 * JPA static metamodel for Administrador, filled by the provider at startup for type-checked
 * Criteria queries. Besides scalar attributes such as the byte array huella and three Boolean
 * permiso attributes, it has the list attribute accionesadministradorList, which lets a query join
 * from an administrator to its Accionesadministrador rows.
 */
package com.bravoto.fingerprint.persistence.admin;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Administrador.class)
public class Administrador_ {
  public static volatile SingularAttribute<Administrador, String> nombre;
  public static volatile SingularAttribute<Administrador, Boolean> permisoIncidencias;
  public static volatile SingularAttribute<Administrador, byte[]> huella;
  public static volatile SingularAttribute<Administrador, Boolean> permisoOperaciones;
  public static volatile SingularAttribute<Administrador, Boolean> permisoLogins;
  public static volatile ListAttribute<Administrador, Accionesadministrador> accionesadministradorList;
  public static volatile SingularAttribute<Administrador, Integer> idAdministrador;
  public static volatile SingularAttribute<Administrador, String> login;
  public static volatile SingularAttribute<Administrador, String> password;
}
