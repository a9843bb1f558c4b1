/*
 * JPA static metamodel for Ajustesinstalacion, populated by the provider at startup; Criteria
 * queries use its ten attributes to filter or order rows with type checking. It has only
 * SingularAttribute entries because the entity maps no collections. The helpers getWincomTable and
 * getWincomData have no entry because they are computed from wincomPath and are not columns.
 */
package com.bravoto.fingerprint.persistence.admin;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Ajustesinstalacion.class)
public class Ajustesinstalacion_ {
  public static volatile SingularAttribute<Ajustesinstalacion, String> wincomdatabaseip;
  public static volatile SingularAttribute<Ajustesinstalacion, String> cacserverip;
  public static volatile SingularAttribute<Ajustesinstalacion, Boolean> template1Selected;
  public static volatile SingularAttribute<Ajustesinstalacion, String> wincomPath;
  public static volatile SingularAttribute<Ajustesinstalacion, Integer> idLectorAux;
  public static volatile SingularAttribute<Ajustesinstalacion, Boolean> template2Selected;
  public static volatile SingularAttribute<Ajustesinstalacion, String> connectionString;
  public static volatile SingularAttribute<Ajustesinstalacion, Integer> numDiasCaducidadInc;
  public static volatile SingularAttribute<Ajustesinstalacion, Integer> idAjustesInstalacion;
  public static volatile SingularAttribute<Ajustesinstalacion, String> cacdatabaseip;
}
