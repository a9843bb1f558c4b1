package com.bravoto.fingerprint.persistence.projects;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for Incidencia, letting criteria queries refer to codigo, fecha and the lazy
 * relations without string names.
 */
@StaticMetamodel(Incidencia.class)
public class Incidencia_ { 

    public static volatile SingularAttribute<Incidencia, String> codigo;
    public static volatile SingularAttribute<Incidencia, Lector> idReader;
    public static volatile SingularAttribute<Incidencia, Date> fecha;
    public static volatile SingularAttribute<Incidencia, Tipoincidencia> idTipoIncidencia;
    public static volatile SingularAttribute<Incidencia, Usuario> nid;
    public static volatile SingularAttribute<Incidencia, Integer> idIncidencia;

}
