/*
 * Static JPA metamodel of Nidsusuario for Criteria queries. usuario is typed as the Usuario
 * entity, while nid and idLector are plain Integer attributes.
 */
package com.bravoto.fingerprint.persistence.projects;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Nidsusuario.class)
public class Nidsusuario_ { 

    public static volatile SingularAttribute<Nidsusuario, Integer> id;
    public static volatile SingularAttribute<Nidsusuario, Usuario> usuario;
    public static volatile SingularAttribute<Nidsusuario, Integer> nid;
    public static volatile SingularAttribute<Nidsusuario, Integer> idLector;

}
