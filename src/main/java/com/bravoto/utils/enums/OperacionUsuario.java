/*
 * Constants naming association and disassociation actions for GRUPO and LECTOR.
 */
package com.bravoto.utils.enums;

public enum OperacionUsuario {
    
        GRUPO_ASOCIAR,
        GRUPO_DESASOCIAR,
        LECTOR_ASOCIAR,
        LECTOR_DESASOCIAR;
       
        
}
