/*
 * Two templates count as a match only when their first eight bytes are equal, with no similarity
 * scoring; inicializar and finalizar are empty here.
 */
package com.bravoto.fingerprint.suprema.jna;

/**
 * STAND-IN for the vendor's native fingerprint matcher (not available here); it is not the
 * vendor's code. Two templates are taken as the same finger when their first
 * BYTES_IDENTIDAD bytes are equal: the stand-in reader (stubs/reader) starts every 388-byte
 * capture of a finger with the same bytes, and a stored 776-byte template is two such
 * captures joined, so 388 against 776 and 388 against 388 compare alike.
 */
public class ComparadorHuellas {

    public static final int BYTES_IDENTIDAD = 8;

    public void inicializar() {
    }

    /**
     * @return 1 when both templates are of the same finger, 0 otherwise (also for null).
     */
    public int validarHuellas(byte[] huella, byte[] huellaGuardada) {
        if (huella == null || huellaGuardada == null
                || huella.length < BYTES_IDENTIDAD || huellaGuardada.length < BYTES_IDENTIDAD) {
            return 0;
        }
        for (int i = 0; i < BYTES_IDENTIDAD; i++) {
            if (huella[i] != huellaGuardada[i]) {
                return 0;
            }
        }
        return 1;
    }

    public void finalizar() {
    }
}
