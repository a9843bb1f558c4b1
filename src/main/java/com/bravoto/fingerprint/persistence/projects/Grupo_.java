/*
 * Static JPA metamodel of Grupo. The persistence provider assigns these attributes when the
 * persistence unit starts. Criteria queries then use them to refer to Grupo's single-valued
 * columns and its three list relations without string names.
 */
package com.bravoto.fingerprint.persistence.projects;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Grupo.class)
public class Grupo_ { 

    public static volatile SingularAttribute<Grupo, String> nombre;
    public static volatile ListAttribute<Grupo, Lector> lectorList;
    public static volatile ListAttribute<Grupo, Usuario> usuarioList;
    public static volatile SingularAttribute<Grupo, Integer> idGrupo;
    public static volatile ListAttribute<Grupo, Seccion> seccionList;

}
