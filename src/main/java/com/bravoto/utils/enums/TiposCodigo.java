/*
 * Two code kinds, TECLADO and PROXIMIDAD, with no behaviour attached.
 */
package com.bravoto.utils.enums;

public enum TiposCodigo {
    TECLADO, PROXIMIDAD;

}
