/*
 * Builds outgoing frames for the device protocol and holds the byte constants that describe them.
 * getFrame wraps a command, a destination and a data block in a start byte, a big-endian length,
 * two addresses and a trailing XOR checksum from get_checksum. getFingerFrame builds a separate
 * fixed 13-byte frame with little-endian fields and an additive checksum. FRProtocolBase sends
 * getFrame output and reads replies using the POS_* offsets, and it fills the 32-byte parameter
 * block using the PARAM_* offsets.
 */
package com.bravoto.finger.protocol;

public class FingerReaderFrame
{

    private static byte START_BYTE=(byte)0xaa;
    private static byte PC_ADDRESS=(byte)0x80;
    /**
     * The checksum starts at index 0, so the start byte is included.
     */
    private static byte POS_INI_CHECKSUM=0;
    /**
     * Offsets into a whole frame as waitResponse returns it: the command at 5, the first data byte
     * at 6 and, in replies, the sender's address at 4.
     */
    public static byte POS_CMD=5;
    public static byte POS_DATA=6;
    public static byte POS_ADDR=4;
    /**
     * Each listed acknowledgement code is its request code plus one. CMD_CHANGE_MODE, CMD_TRANSMIT
     * and CMD_TEST have no listed acknowledgement.
     */
    public static byte CMD_FORMAT_SYSTEM=(byte)0x00;
    public static byte CMD_FORMAT_SYSTEM_ACK=(byte)0x01;
    public static byte CMD_WRITE_SYSTEM_PARAM_=(byte)0x02;
    public static byte CMD_WRITE_SYSTEM_PARAM_ACK=(byte)0x03;
    public static byte CMD_READ_SYSTEM_PARAM=(byte)0x04;
    public static byte CMD_READ_SYSTEM_PARAM_ACK=(byte)0x05;
    public static byte CMD_ADD_FIRST_FINGER=(byte)0x06;
    public static byte CMD_ADD_FIRST_FINGER_ACK=(byte)0x07;
    public static byte CMD_ADD_SECOND_FINGER=(byte)0x08;
    public static byte CMD_ADD_SECOND_FINGER_ACK=(byte)0x09;
    public static byte CMD_DEL_FINGER=(byte)0x0a;
    public static byte CMD_DEL_FINGER_ACK=(byte)0x0b;
    public static byte CMD_READ_FIRST_FINGER=(byte)0x0c;
    public static byte CMD_READ_FIRST_FINGER_ACK=(byte)0x0d;
    public static byte CMD_READ_SECOND_FINGER=(byte)0x0e;
    public static byte CMD_READ_SECOND_FINGER_ACK=(byte)0x0f;
    public static byte CMD_GLOBAL_FINGER=(byte)0x10;
    public static byte CMD_GLOBAL_FINGER_ACK=(byte)0x011;
    public static byte CMD_READ_FINGER_LIST=(byte)0x12;
    public static byte CMD_READ_FINGER_LIST_ACK=(byte)0x13;
    public static byte CMD_FINGER_COLLECT=(byte)0x14;
    public static byte CMD_FINGER_COLLECT_ACK=(byte)0x15;
    public static byte CMD_STATUS_QUERY=(byte)0x88;
    public static byte CMD_STATUS_QUERY_ACK=(byte)0x89;
    public static byte CMD_CHANGE_MODE=(byte)0x86;
    public static byte CMD_BLOCK_READER=(byte)0x30;
    public static byte CMD_BLOCK_READER_ACK=(byte)0x31;
    public static byte CMD_ENABLE_TRADE=(byte)0x32;
    public static byte CMD_ENABLE_TRADE_ACK=(byte)0x33;
    public static byte CMD_ENABLE_UNLOCK=(byte)0x34;
    public static byte CMD_ENABLE_UNLOCK_ACK=(byte)0x35;
    
    public static byte CMD_TRANSMIT=(byte)0x94;
            
    public static byte CMD_TEST=(byte)0x96;
    
    
    
    
    
    public static byte UF_DT=(byte)0x16;
    public static byte UF_DA=(byte)0x17;
    
    /**
     * Offsets within the 32-byte parameter block that format_system fills. DB_NO_INPC and
     * USER_NUMBER take two bytes each, and the others take one.
     */
    public static byte PARAM_DB_NO_INPC=0x00;
    public static byte PARAM_USER_NUMBER=0x02;
    public static byte PARAM_NET_ADDRESS=0x04;
    public static byte PARAM_CLASS_TYPE=0x05;
    public static byte PARAM_M1_GLOBAL=0x06;
    public static byte PARAM_M2_GLOBAL=0x07;
    public static byte PARAM_TR_GLOBAL=0x08;
    public static byte PARAM_UN_GLOBAL=0x09;
    public static byte PARAM_OPEN_TIME=0x0a;
    public static byte PARAM_SENSOR_TIME=0x0b;
    public static byte PARAM_AUX_TIME=0x0c;
    public static byte PARAM_FINGER_PER_USER=0x0D;
    public static byte PARAM_AUX_TYPE=(byte)0x0e;
    
    public static byte PARAM_READ_FINGER_TOTAL_USER_NUM=(byte)0x01;
    public static byte PARAM_READ_FINGER_TOTAL_USER_NUM_SIZE=(byte)0x02;
    public static byte PARAM_READ_FINGER_CURR_PCK_NO_USERS=(byte)0x04;
    public static byte PARAM_READ_FINGER_TOTAL_FINGER_OFFSET=(byte)0x06;
    
    
    
    public static byte CMD_FINGER_COLLECT_ACK_TEMPLATE_OFFSET=(byte)0x03;
    public static byte CMD_READ_FIRST_FINGER_ACK_TEMPLATE_OFFSET=(byte)0x06;
    public static byte CMD_READ_SECOND_FINGER_ACK_TEMPLATE_OFFSET=(byte)0x06;
    /**
     * The first length is exactly twice the second: 776 = 2 × 388.
     */
    public static int FIRST_TEMPLATE_FINGER_LENGTH=776;
    public static int SECOND_TEMPLATE_FINGER_LENGTH=388;
    

 
    /**
     * Layout: 0x40, command, param low and high bytes, two zero bytes, size low and high bytes,
     * two zero bytes, flag, checksum, then 0x0a. The checksum is the low byte of a plain sum, and
     * adding the full ints gives the same low byte as adding the stored bytes. Example: nFinParam
     * 300 stores 44 at [2] and 1 at [3], and both 300 + 1 and 44 + 1 leave a low byte of 45.
     */
    public static byte[] getFingerFrame(byte cFinCmd, int nFinParam, int nFinSize, byte cFinFlag)
    {
        byte[] ret_value;
        ret_value=new byte[13];
        
        ret_value[0]=(byte)0x40;
        ret_value[1]=cFinCmd;
        
        ret_value[2]=(byte)nFinParam;
        ret_value[3]=(byte)(nFinParam/256);
        
        ret_value[4]=0;
        ret_value[5]=0;
        
        ret_value[6]=(byte)nFinSize;
        ret_value[7]=(byte)(nFinSize/256);
        
        ret_value[8]=0;
        ret_value[9]=0;
        
        ret_value[10]=(byte)cFinFlag;
                
        ret_value[11] = (byte)(0x40 + cFinCmd + nFinParam + nFinParam/256 + nFinSize + nFinSize/256 + cFinFlag);
        
        ret_value[12]=0x0a;
        return ret_value;
        
    }
    /**
     * The length field is the data length plus six, one less than the whole frame. For 32 data
     * bytes it is 38 and the array is 39 bytes. The data is copied to index 6 onward, and the
     * checksum is written last because get_checksum reads all the other bytes.
     */
    public static byte[] getFrame(byte cmd, byte destination, byte[] data)
    {
        int data_length=data.length;
        data_length+=6;
        byte[] ret_value=new byte[data.length+7];
        
        ret_value[0]=START_BYTE;
        ret_value[1]=(byte)((data_length>>>8)&0xFF);
        ret_value[2]=(byte)((data_length)&0xFF);
        ret_value[3]=destination;
        ret_value[4]=PC_ADDRESS;
        ret_value[5]=cmd;
        for (int i=6;i<data.length+6;i++) {
            ret_value[i]=data[i-6];
        }
        ret_value[ret_value.length-1]=get_checksum(ret_value);
        return ret_value;
             
    }

    /**
     * XORs every byte except the last, so the checksum slot itself, still 0 when getFrame calls
     * this, is left out.
     */
    private static byte get_checksum(byte[] frame)
    {
        byte ret_value=0;
        for (int i=POS_INI_CHECKSUM;i<frame.length-1;i++) {
            ret_value^=frame[i];
        }
        return ret_value;
    }
    
            
}
