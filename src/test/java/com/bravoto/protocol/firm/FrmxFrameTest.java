/*
 * Checks frame encoding and parsing in FrmxFrame and how FrmxFirmProtocolV1_1 turns received bytes
 * into messages. The first test builds a frame for address 1, compares it byte by byte and parses
 * it back. The second passes reply frames to DataEvent, as a driver does with received data, and
 * collects what the listener gets. DriverSinLinea lets the protocol be built with no serial line.
 */
package com.bravoto.protocol.firm;

import com.bravoto.core.FrmxDriver;
import com.bravoto.protocol.firm.v1_1.AddFirstFingerAck;
import com.bravoto.protocol.firm.v1_1.BlockReaderAck;
import com.bravoto.protocol.firm.v1_1.FrmxFirmProtocolV1_1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class FrmxFrameTest {

    @Test
    public void laTramaLlevaLongitudYChecksumYSeLeeIgual() throws Exception {
        byte[] bytes = new FrmxFrame((byte) 1, (byte) 0x30, new byte[]{0}).getFrameBytes();
        // The expected checksum is the XOR of every byte before it; the frame shows destination 1
        // followed by source 0x80.
        byte chk = (byte) (0xAA ^ 0x00 ^ 0x07 ^ 0x01 ^ 0x80 ^ 0x30 ^ 0x00);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x00, 0x07, 0x01, (byte) 0x80, 0x30, 0x00, chk}, bytes);

        FrmxFrame leida = new FrmxFrame(bytes);
        assertEquals((byte) 0x80, leida.getSourceAddress());
        assertEquals(0x30, leida.getCommand());
        assertArrayEquals(new byte[]{0}, leida.getData());

        // A copy with one byte appended must be rejected by the parsing constructor.
        byte[] largo = Arrays.copyOf(bytes, bytes.length + 1);
        assertThrows(FrmxFrameException.class, () -> new FrmxFrame(largo));
    }

    /** A reader's reply: to the PC (0x80) from address 1. */
    private static byte[] respuesta(int cmd, int... datos) {
        byte[] d = new byte[datos.length];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) datos[i];
        }
        return new FrmxFrame((byte) 0x80, (byte) 1, (byte) cmd, d).getFrameBytes();
    }

    @Test
    public void elFlujoDescartaElChecksumErroneoYLeeLosEstadosSinSigno() {
        FrmxFirmProtocolV1_1 firm = new FrmxFirmProtocolV1_1(new DriverSinLinea());
        List<FrmxMessage> recibidos = new ArrayList<>();
        firm.setListener(recibidos::add);

        byte[] mala = respuesta(0x31, 0x00, 0x00);
        // Flipping the low bit of the checksum makes this frame fail its check, so it must produce
        // no message.
        mala[mala.length - 1] ^= 1;
        firm.DataEvent(mala);
        byte[] bloqueo = respuesta(0x31, 0x00, 0xFF);
        // The first four bytes alone are not a full frame; the message is only expected once the
        // rest arrives.
        firm.DataEvent(Arrays.copyOfRange(bloqueo, 0, 4));   // a frame may come in pieces
        firm.DataEvent(Arrays.copyOfRange(bloqueo, 4, bloqueo.length));
        // The status bytes 0xFF and 0xFE are negative as Java bytes, yet both frames must still be
        // read as the ack values checked below.
        firm.DataEvent(respuesta(0x07, 0x00, 0x05, 0x00, 0x28, 0xFE));

        // Two messages, not three: the bad frame is dropped and the split frame is read once.
        assertEquals(2, recibidos.size());
        assertEquals(BlockReaderAck.Ack.NOK, ((BlockReaderAck) recibidos.get(0)).getAck());
        assertEquals(AddFirstFingerAck.Ack.USREXISTS_ERR, ((AddFirstFingerAck) recibidos.get(1)).getAck());
    }

    /**
     * A driver that reports itself connected and discards everything written, so the protocol can
     * be built and fed through DataEvent alone; its response timeout is 200.
     */
    private static class DriverSinLinea extends FrmxDriver {

        public boolean connect() {
            return true;
        }

        public String getUniqueIdentifier() {
            return "prueba";
        }

        public void write(byte[] data) {
        }

        public String[] getParamList() {
            return new String[0];
        }

        public String toString() {
            return "prueba";
        }

        public boolean isConnected() {
            return true;
        }

        public void setParam(String name, Object value) {
        }

        public int getDefaultTimeOutResponse() {
            return 200;
        }

        public void close() {
        }
    }
}
