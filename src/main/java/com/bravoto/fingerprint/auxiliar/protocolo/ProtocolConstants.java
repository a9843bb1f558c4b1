package com.bravoto.fingerprint.auxiliar.protocolo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class ProtocolConstants {

    /*Para el Protocolo v1 (M1)*/
    public static int 					MAX_ID_USER = 1004;
    /*Para el Protocolo v2 (S1)*/
    public static int 					MAX_ID_USER_2 = 4505;
    public static final int ID_M1    =	1001;	/* Huellero pequeño (solo incluye lectores) */
    public static final int ID_M2    =	1002;	/* Huellero mediano (solo incluye lectores) */
    public static final int ID_M3    =	1003;	/* Huellero grande (solo incluye lectores) */
    public static final int ID_M4    =	1004;	/* Huellero grande (incluye lectores y panel de control) */
    public static final int ID_S1    =	1005;	/* Huellero mejorado (incluye lectores y panel de control) */

    public static final int ID_M1_V2   =	4501;	/* Huellero pequeño 2ª versión (solo incluye lectores) */
    public static final int ID_M2_V2   =	4502;	/* Huellero mediano 2ª versión (solo incluye lectores) */
    public static final int ID_M3_V2   =	4503;	/* Huellero grande 2ª versión(solo incluye lectores) */
    public static final int ID_M4_V2   =	4504;	/* Huellero grande 2ª versión (incluye lectores y panel de control) */
    public static final int ID_S1_V2   =	4505;	/* Huellero mejorado 2ª versión (incluye lectores y panel de control) */

    public static int MAX_SECCIONES_2 = 128;	// Número máximo de secciones que soporta el protocolo 2

    /**
     * Device class codes with display labels. The labels are read from the Bundle when the enum
     * first loads, so a missing key makes that load fail.
     */
    public enum CLASS_TYPE {

        CLASS_I(1, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("CLASE_I")),
        CLASS_II(2, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("CLASE_II")),
        CLASS_III(3, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("CLASE_III")),
        /**
         * Shares code 3 with CLASS_III. The lookup is filled in declaration order, so get(3)
         * returns CLASS_ALL and CLASS_III cannot be reached by code.
         */
        CLASS_ALL(3, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("TODOS")),;

        private int code;
        private String displayName;
        
        public String getDisplayName() {
            return this.displayName;
        }

        private CLASS_TYPE(int code, String dispname) {
            this.code = code;
            this.displayName = dispname;
        }

        public int getCode() {
            return code;
        }
        private final static Map<Integer, CLASS_TYPE> lookup = new HashMap<Integer, CLASS_TYPE>();

        static {
            for (CLASS_TYPE s : EnumSet.allOf(CLASS_TYPE.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        /**
         * Returns null for any undeclared code, e.g. 0 or 4.
         */
        public static CLASS_TYPE get(int code) {
            return lookup.get(code);
        }
    }

    public enum VERSION_LECT {

        VERSION_1(1, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("versionProyecto1")),
        VERSION_2(2, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("versionProyecto2")),;

        private int code;
        private String displayName;
        
        public String getDisplayName() {
            return this.displayName;
        }

        private VERSION_LECT(int code, String dispname) {
            this.code = code;
            this.displayName = dispname;
        }

        public int getCode() {
            return code;
        }
        private final static Map<Integer, VERSION_LECT> lookup = new HashMap<Integer, VERSION_LECT>();

        static {
            for (VERSION_LECT s : EnumSet.allOf(VERSION_LECT.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        /**
         * Only 1 and 2 map to a value. Any other code gives null.
         */
        public static VERSION_LECT get(int code) {
            return lookup.get(code);
        }
    }
}
