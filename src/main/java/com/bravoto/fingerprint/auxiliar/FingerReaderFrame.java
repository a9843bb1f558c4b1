/*
 * Defines the reader's wire formats: command codes with their acknowledgements, byte offsets
 * inside frames and inside the system parameter block, and two frame builders. getFrame produces
 * the addressed, length-prefixed, XOR-checked frame that FRProtocolBase writes and whose replies
 * it parses. getFingerFrame produces a fixed 13-byte frame that starts with '@', ends with 0x0A,
 * and is checked by an additive sum.
 */
package com.bravoto.fingerprint.auxiliar;

public class FingerReaderFrame {

    private static byte START_BYTE = (byte) 0xaa;
    private static byte PC_ADDRESS = (byte) 0x80;
    private static byte POS_INI_CHECKSUM = 0;
    /**
     * In a reply, byte 3 is the PC as destination, so byte 4 carries the reader's address, byte 5
     * the command and byte 6 the first data byte.
     */
    public static byte POS_CMD = 5;
    public static byte POS_DATA = 6;
    public static byte POS_ADDR = 4;

    // COMANDS
    // system
    public static byte CMD_FORMAT_SYSTEM = 0x00;
    /**
     * Each acknowledgement code is its command plus one, so 0x00 is answered with 0x01.
     */
    public static byte CMD_FORMAT_SYSTEM_ACK = (byte) (CMD_FORMAT_SYSTEM + 1);
    public static byte CMD_WRITE_SYSTEM_PARAM_ = 0x02;
    public static byte CMD_WRITE_SYSTEM_PARAM_ACK = (byte) (CMD_WRITE_SYSTEM_PARAM_ + 1);
    public static byte CMD_READ_SYSTEM_PARAM = 0x04;
    public static byte CMD_READ_SYSTEM_PARAM_ACK = (byte) (CMD_READ_SYSTEM_PARAM + 1);
    // gestion huellas
    public static byte CMD_ADD_FIRST_FINGER = 0x06;
    public static byte CMD_ADD_FIRST_FINGER_ACK = (byte) (CMD_ADD_FIRST_FINGER + 1);
    public static byte CMD_ADD_SECOND_FINGER = 0x08;
    public static byte CMD_ADD_SECOND_FINGER_ACK = (byte) (CMD_ADD_SECOND_FINGER + 1);
    public static byte CMD_DEL_FINGER = 0x0a;
    public static byte CMD_DEL_FINGER_ACK = (byte) (CMD_DEL_FINGER + 1);
    public static byte CMD_READ_FIRST_FINGER = 0x0c;
    public static byte CMD_READ_FIRST_FINGER_ACK = (byte) (CMD_READ_FIRST_FINGER + 1);
    public static byte CMD_READ_SECOND_FINGER = 0x0e;
    public static byte CMD_READ_SECOND_FINGER_ACK = (byte) (CMD_READ_SECOND_FINGER + 1);
    public static byte CMD_GLOBAL_FINGER = 0x10;
    public static byte CMD_GLOBAL_FINGER_ACK = (byte) (CMD_GLOBAL_FINGER + 1);
    public static byte CMD_READ_FINGER_LIST = 0x12;
    public static byte CMD_READ_FINGER_LIST_ACK = (byte) (CMD_READ_FINGER_LIST + 1);
    public static byte CMD_FINGER_COLLECT = 0x14;
    public static byte CMD_FINGER_COLLECT_ACK = (byte) (CMD_FINGER_COLLECT + 1);
    // STATUS_QUERY
    public static byte CMD_STATUS_QUERY = (byte) 0x88;
    public static byte CMD_STATUS_QUERY_ACK = (byte) (CMD_STATUS_QUERY + 1);
    // CHANGE_MODE
    public static byte CMD_CHANGE_MODE = (byte) 0x86;
    // SECURITY
    public static byte CMD_BLOCK_READER = (byte) 0x30;
    public static byte CMD_BLOCK_READER_ACK = (byte) (CMD_BLOCK_READER + 1);
    public static byte CMD_ENABLE_TRADE = 0x32;
    public static byte CMD_ENABLE_TRADE_ACK = (byte) (CMD_ENABLE_TRADE + 1);
    public static byte CMD_ENABLE_UNLOCK = 0x34;
    public static byte CMD_ENABLE_UNLOCK_ACK = (byte) (CMD_ENABLE_UNLOCK + 1);
    // COMUNICACION
    public static byte CMD_TRANSMIT = (byte) 0x94;
    // TEST
    public static byte CMD_TEST = (byte) 0x96;
    // User Flag Data, Definition of the Source of the Information.
    public static byte UF_DT = (byte) 0x16;
    public static byte UF_DA = (byte) 0x17;
    // TABLA 1
    public static byte PARAM_DB_NO_INPC = 0;
    public static byte PARAM_USER_NUMBER = 2;
    public static byte PARAM_NET_ADDRESS = 4;
    public static byte PARAM_CLASS_TYPE = 5;
    public static byte PARAM_M1_GLOBAL = 6;
    public static byte PARAM_M2_GLOBAL = 7;
    public static byte PARAM_TR_GLOBAL = 8;
    public static byte PARAM_UN_GLOBAL = 9;
    public static byte PARAM_OPEN_TIME = 10;
    public static byte PARAM_SENSOR_TIME = 11;
    public static byte PARAM_AUX_TIME = 12;
    public static byte PARAM_FINGER_PER_USER = 13;
    public static byte PARAM_AUX_TYPE = 14;
    // CMD_READ_FIRST_FINGER_ACK - paginando lista usuarios
    public static byte PARAM_READ_FINGER_TOTAL_USER_NUM = 1;
    public static byte PARAM_READ_FINGER_TOTAL_USER_NUM_SIZE = 2;
    public static byte PARAM_READ_FINGER_CURR_PCK_NO_USERS = 4;
    public static byte PARAM_READ_FINGER_TOTAL_FINGER_OFFSET = 6;
    // CMD_READ_SECOND_FINGER
    public static byte CMD_FINGER_COLLECT_ACK_TEMPLATE_OFFSET = 3;
    public static byte CMD_READ_FIRST_FINGER_ACK_TEMPLATE_OFFSET = 6;
    public static byte CMD_READ_SECOND_FINGER_ACK_TEMPLATE_OFFSET = 6;
    // constantes
    public static int FIRST_TEMPLATE_FINGER_LENGTH = 776;
    public static int SECOND_TEMPLATE_FINGER_LENGTH = 388;

    /**
     * Layout: '@', command, parameter low and high byte, two zeros, size low and high byte, two
     * zeros, flag, checksum, 0x0A.
     */
    public static byte[] getFingerFrame(byte cFinCmd, int nFinParam, int nFinSize, byte cFinFlag) {
        byte[] ret_value = new byte[13];
        ret_value[0] = '@';
        ret_value[1] = cFinCmd;
        ret_value[2] = (byte) nFinParam;
        ret_value[3] = (byte) (nFinParam / 256);
        ret_value[4] = (byte) 0;
        ret_value[5] = (byte) 0;
        ret_value[6] = (byte) nFinSize;
        ret_value[7] = (byte) (nFinSize / 256);
        ret_value[8] = (byte) 0;
        ret_value[9] = (byte) 0;
        ret_value[10] = cFinFlag;
        // checksum: sum of the header and all the fields
        ret_value[11] = (byte) (64 + cFinCmd + nFinParam + nFinParam / 256 + nFinSize + nFinSize / 256 + cFinFlag);
        ret_value[12] = 0x0A;
        return ret_value;
    }

    /**
     * Produces data.length + 7 bytes: header, big-endian length of data plus six, destination, PC
     * address as source, command, data and checksum. A 32-byte block gives a 39-byte frame with
     * length bytes 0x00 0x26.
     */
    public static byte[] getFrame(byte cmd,byte destination, byte[] data) {
        int i = 0;
        // check the length
        int data_length = data.length;
        data_length = data_length + 6;
        byte[] ret_value = new byte[data.length + 7];
        ret_value[0] = START_BYTE;
        ret_value[1] = (byte) ((data_length >>> 8) & 0xff);
        ret_value[2] = (byte) (data_length & 0xff);
        ret_value[3] = destination;
        ret_value[4] = PC_ADDRESS;
        ret_value[5] = cmd;
        for (i = 6; i < data.length + 6; i++) {
            ret_value[i] = data[i - 6];
        }
        ret_value[ret_value.length - 1] = get_checksum(ret_value);
        return ret_value;
    }

  
    /**
     * XOR of every byte from POS_INI_CHECKSUM up to the last slot, which is excluded because it
     * will hold the result.
     */
    private static byte get_checksum(byte[] frame) {
        int i = 0;
        byte ret_value = 0x00;
        for (i = POS_INI_CHECKSUM; i < frame.length - 1; i++) {

            ret_value = (byte) (ret_value ^ frame[i]);
        }
        return ret_value;
    }
}
