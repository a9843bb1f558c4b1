/*
 * JPA static metamodel for Tipoaccionadministrador, filled by the provider at startup so Criteria
 * queries can reference its key and name attributes.
 */
package com.bravoto.fingerprint.persistence.admin;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Tipoaccionadministrador.class)
public class Tipoaccionadministrador_ {
  public static volatile SingularAttribute<Tipoaccionadministrador, String> nombre;
  public static volatile SingularAttribute<Tipoaccionadministrador, Integer> idTipoAccionAdministrador;
}
