/*
 * Checks the request frame built by FingerReaderFrame.getFrame, and that FRProtocolBase accepts a
 * received reply only when its last byte matches. In both frames that byte is the XOR of every
 * byte before it.
 */
package com.bravoto.fingerprint.auxiliar;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Version 1 frames: the request as FingerReaderFrame builds it and the reply as FRProtocolBase
 * reads it from the received bytes.
 */
public class FingerReaderFrameTest {

    @Test
    public void peticionYRespuestaConSuChecksum() throws Exception {
        // Works out to 0x29: 0xAA ^ 0x06 = 0xAC, ^ 0x01 = 0xAD, ^ 0x80 = 0x2D, ^ 0x04 = 0x29.
        byte chk = (byte) (0xAA ^ 0x00 ^ 0x06 ^ 0x01 ^ 0x80 ^ 0x04);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x00, 0x06, 0x01, (byte) 0x80, 0x04, chk},
                FingerReaderFrame.getFrame(FingerReaderFrame.CMD_READ_SYSTEM_PARAM, (byte) 1, new byte[0]));

        byte[] respuesta = {(byte) 0xAA, 0x00, 0x07, (byte) 0x80, 0x01, 0x31, 0x00, 0};
        respuesta[7] = (byte) (0xAA ^ 0x07 ^ 0x80 ^ 0x01 ^ 0x31);
        byte[] mala = respuesta.clone();
        // Flipping the lowest bit turns the checksum 0x1D into 0x1C, so only the checksum is
        // wrong.
        mala[7] ^= 1;
        FRProtocolBase base = new FRProtocolBase();
        base.DataEvent(mala);
        // The bad frame yields no response, and the good frame fed next is returned byte for byte.
        assertNull("checksum erróneo", base.waitResponse(100));
        base.DataEvent(respuesta);
        assertArrayEquals(respuesta, base.waitResponse(100));
    }
}
