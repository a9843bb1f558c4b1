/*
 * Wraps the array it is given; getData returns that same array, not a copy.
 */
package com.bravoto.protocol.firm;

/**
 * Fingerprint template bytes as sent to or read from a reader (388 or 776 bytes).
 */
public class FrmxTemplate {

    private final byte[] data;

    public FrmxTemplate(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
