/*
 * Static JPA metamodel of Lector, filled in by the persistence provider when the persistence unit
 * starts. Criteria queries use these attributes to name Lector's columns and relations
 * type-safely. List relations appear as ListAttribute, and single columns and the section link
 * appear as SingularAttribute.
 */
package com.bravoto.fingerprint.persistence.projects;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Lector.class)
public class Lector_ { 

    public static volatile SingularAttribute<Lector, Integer> direccion;
    public static volatile ListAttribute<Lector, Grupo> grupoList;
    public static volatile SingularAttribute<Lector, Integer> idTipoSalidaAuxiliar;
    public static volatile SingularAttribute<Lector, Boolean> security;
    public static volatile SingularAttribute<Lector, Integer> numHuellasUser;
    /**
     * id is the plain column that findPorSeccionOrder sorts by; idLector below is the generated
     * key.
     */
    public static volatile SingularAttribute<Lector, Integer> id;
    public static volatile SingularAttribute<Lector, String> nombre;
    public static volatile ListAttribute<Lector, Incidencia> incidenciaList;
    public static volatile SingularAttribute<Lector, Integer> taperturaPuerta;
    public static volatile SingularAttribute<Lector, Boolean> trades;
    public static volatile SingularAttribute<Lector, Boolean> blocked;
    public static volatile SingularAttribute<Lector, Integer> tsalidaAux;
    public static volatile SingularAttribute<Lector, String> fimrVersion;
    /**
     * Declared Boolean although the entity field is a primitive boolean, because the metamodel
     * uses wrapper types for primitives.
     */
    public static volatile SingularAttribute<Lector, Boolean> parametrosSincronizados;
    public static volatile SingularAttribute<Lector, Boolean> master1;
    public static volatile SingularAttribute<Lector, Integer> idEstadoLector;
    public static volatile SingularAttribute<Lector, Integer> longCodigoTeclado;
    public static volatile SingularAttribute<Lector, Integer> tsensorPuerta;
    public static volatile SingularAttribute<Lector, Integer> estado;
    /**
     * Typed as Seccion, so a Criteria predicate on it compares or joins Seccion entities rather
     * than numbers.
     */
    public static volatile SingularAttribute<Lector, Seccion> idSeccion;
    public static volatile SingularAttribute<Lector, String> firmServVersion;
    public static volatile SingularAttribute<Lector, Integer> idTipoProtocoloAuxiliar;
    public static volatile ListAttribute<Lector, Usuario> usuarioList;
    public static volatile SingularAttribute<Lector, Boolean> sincronizado;
    public static volatile SingularAttribute<Lector, Boolean> master2;
    public static volatile SingularAttribute<Lector, Integer> clase;
    public static volatile SingularAttribute<Lector, Integer> maxUsuarios;
    public static volatile SingularAttribute<Lector, Integer> idLector;
    public static volatile SingularAttribute<Lector, Boolean> dbNoPc;

}
