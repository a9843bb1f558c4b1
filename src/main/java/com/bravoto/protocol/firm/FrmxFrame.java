package com.bravoto.protocol.firm;

import com.bravoto.data.UtilData;

import org.apache.log4j.Logger;

/**
 * A frame is laid out as AA, LH, LL, DA, SA, CMD, data, then an XOR checksum. LH and LL hold the
 * size without the checksum.
 */
public class FrmxFrame {

    /* Constantes */
    private static final byte START_BYTE = (byte) 0xAA;
    private static final byte PC_ADDRESS = (byte) 0x80; 
    private static final byte BROADCAST_ADDRESS = (byte) 0xFF;
    private static final int POS_START_BYTE = 0;
    private static final int POS_LH_BYTE = 1;
    private static final int POS_LL_BYTE = 2;
    private static final int POS_DA_BYTE = 3;
    private static final int POS_SA_BYTE = 4;
    private static final int POS_CMD_BYTE = 5;
    private static final int POS_CONTENT_BYTE = 6;
    private static final Logger logger = Logger.getLogger(FrmxFrame.class);
    private byte[] frameBytes;

    /**
     * @param destination Dirección destino.
     * @param source Dirección origen.
     * @param cmd Comando.
     * @param data Datos.
     */
    public FrmxFrame(byte destination, byte source, byte cmd, byte[] data) {

        int length = (data != null) ? data.length : 0;
        // The length field counts the six header bytes plus the data. For example, 1 data byte
        // gives 7 and an 8-byte array. Only the low 16 bits fit in LH and LL.
        length = length + POS_CONTENT_BYTE;

        frameBytes = new byte[length + 1];
        frameBytes[POS_START_BYTE] = START_BYTE;
        frameBytes[POS_LH_BYTE] = (byte) (length >>> (byte) 8 & 0xff);
        frameBytes[POS_LL_BYTE] = (byte) (length & 0x00ff);
        frameBytes[POS_DA_BYTE] = destination;
        frameBytes[POS_SA_BYTE] = source;
        frameBytes[POS_CMD_BYTE] = cmd;

        if (data != null) {
            System.arraycopy(data, 0, frameBytes, POS_CONTENT_BYTE, data.length);
        }

        // Computed last, since it XORs every byte placed before it.
        frameBytes[frameBytes.length - 1] = getChecksum(frameBytes);
    }

    /**
     * @param destination Dirección destino.
     * @param cmd Comando.
     * @param data Datos.
     */
    public FrmxFrame(byte destination, byte cmd, byte[] data) {
        // The source defaults to the PC address 0x80.
        this(destination, PC_ADDRESS, cmd, data);
    }

    /**
     *
     * @param frameBytes Array de bytes con la trama completa.
     * @throws FrmxFrameException
     */
    public FrmxFrame(byte[] frameBytes) throws FrmxFrameException {

        // Comprobación tamaño mínimo.
        int length = frameBytes.length - 1;//last byte is the checksum
        // Six header bytes are the minimum, so an empty data part (7 bytes in total) is accepted.
        if (length < 6) {
            throw new FrmxFrameException("Frame too short.");
        }

        // Comprobación tamaño del frameBytes
        int compLength = UtilData.byteArrayToInt(new byte[]{frameBytes[POS_LH_BYTE], frameBytes[POS_LL_BYTE]});
        // The length field must equal the byte count minus the checksum.
        if (length != compLength) {
            throw new FrmxFrameException("Wrong frame length.");
        }
        // Comprobación byte de inicio.
        if (frameBytes[POS_START_BYTE] != START_BYTE) {
            throw new FrmxFrameException("Wrong frame format.");
        }
        // Comprobación checksum.
        if (!isChecksumOk(frameBytes)) {
            logger.fatal("CHECKSUM ERROR " + UtilData.byteArrayToHexStringReturnLine(frameBytes, 16));
            throw new FrmxFrameException("Wrong frame checksum.");
        }

        // Copies the input so later changes by the caller don't affect this frame.
        this.frameBytes = new byte[frameBytes.length];
        System.arraycopy(frameBytes, 0, this.frameBytes, 0, frameBytes.length);
    }

    /**
     *
     * @return Byte que identifica la dirección destino de la trama.
     */
    public byte getDestinationAddress() {
        return frameBytes[POS_DA_BYTE];
    }

    /**
     *
     * @return Byte que identifica la dirección origen de la trama.
     */
    public byte getSourceAddress() {
        return frameBytes[POS_SA_BYTE];
    }

    /**
     *
     * @return Byte con el comando de la trama.
     */
    public byte getCommand() {
        return frameBytes[POS_CMD_BYTE];
    }

    /**
     *
     * @return Array de bytes con el contenido de la trama.
     */
    public byte[] getData() {
        // Data is everything between CMD and the checksum. It is returned as a new array, empty
        // for a 7-byte frame.
        byte[] data = new byte[frameBytes.length - POS_CONTENT_BYTE - 1];
        System.arraycopy(frameBytes, POS_CONTENT_BYTE, data, 0, data.length);
        return data;
    }

    /**
     * @return Valor del byte del checksum de la trama.
     */
    public byte getChecksum() {
        return frameBytes[frameBytes.length - 1];
    }

    /**
     *
     * @return Tamaño de la trama (sin el byte de checksum).
     */
    public int getDataLength() {
        // Returns the length field value, not the data size. For example, an 8-byte frame gives 7.
        return frameBytes.length - 1;
    }

    /**
     *
     * @return Array de bytes con la trama completa.
     */
    public byte[] getFrameBytes() {
        // Returns the internal array, not a copy.
        return frameBytes;
    }

    /**
     *
     * @return Representación de la trama en String, en formato hexadecimal.
     */
    @Override
    public String toString() {
        return UtilData.byteArrayToHexStringReturnLine(frameBytes, 16);
    }

    /**
     *
     * @param frame Array de bytes con la trama.
     * @return True si el checksum de la trama es correcto.
     */
    private boolean isChecksumOk(byte[] frame) {
        byte checksum = frame[frame.length - 1];
        byte compChecksum = getChecksum(frame);
        // Holds when the last byte equals the XOR of all earlier bytes.
        return (checksum == compChecksum);
    }

    private byte getChecksum(byte[] frame) {

        byte ret_value = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            ret_value = (byte) (ret_value ^ frame[i]);
        }
        return ret_value;
    }
}
