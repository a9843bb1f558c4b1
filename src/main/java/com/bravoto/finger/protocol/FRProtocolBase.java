/*
 * Exchanges framed messages with a device over a driver link. setDriver configures the link at
 * 19200 baud, DataEvent pushes each received byte into a shared CharQueue, and waitResponse drains
 * that queue through a state machine that rebuilds one reply frame and checks its XOR checksum.
 * format_system packs a FingerReader's settings into a 32-byte parameter block and sends it with
 * FingerReaderFrame.getFrame. It then waits for the reply and closes the driver on every path.
 * setDriver must be called before format_system, because format_system uses the driver field.
 */
package com.bravoto.finger.protocol;

import com.bravoto.core.FrmxDataListener;
import com.bravoto.core.FrmxDriver;
import com.bravoto.data.CharQueue;
import com.bravoto.finger.api.FingerReader;

import org.openide.util.Exceptions;

public class FRProtocolBase implements FrmxDataListener
{

    
    protected FrmxDriver driver;
    /**
     * Parser states, in frame order: start byte, length high byte, length low byte, destination
     * address, source address, command, data bytes, checksum byte.
     */
    protected final int STATUS_HEADER = 0;
    protected final int STATUS_LH = 1;
    protected final int STATUS_LL = 2;
    protected final int STATUS_DA = 3;
    protected final int STATUS_SA = 4;
    protected final int STATUS_CMD = 5;
    protected final int STATUS_DATA = 6;
    protected final int STATUS_CHK = 7;
    /**
     * Destination address that a reply must carry; waitResponse discards frames addressed
     * elsewhere.
     */
    protected final int PC_ADDRESS = 0x80;
    /**
     * Added to the driver's default response timeout while format_system waits. Because it is
     * static, a change affects every instance.
     */
    protected static int OPTIMIST_TIME=6000;
    /**
     * Shared between DataEvent, which fills it, and waitResponse, which reads and clears it.
     */
    protected CharQueue queue=null;
    
    public FRProtocolBase()
    {
        queue=new CharQueue();
    }
    
    /**
     * Stores the driver and sets its line parameters. format_system later writes to and closes
     * this same driver.
     */
    public void setDriver(FrmxDriver drv)
    {
        this.driver=drv;
        driver.setParam("baudrate", 19200);
        driver.setParam("parity", 0);
        
    }
    
    /**
     * Returns the whole reply frame, from start byte through checksum, as raw bytes, or null when
     * anything throws, including the bad-checksum exception raised here. Example for length field
     * L=38: bytes 1 to 5 raise len_trama to 5, and each data byte adds one until len_trama is 36
     * at index 37, which switches to the checksum state. Index 38 is then the checksum, and the
     * result is 39 bytes long.
     */
    protected byte[] waitResponse(int timeout) throws Exception
    {
        String ret_value="";
        int currentStatus=STATUS_HEADER;
        int currentLengthData=-1;
        boolean end_trama=false;
        byte checksum_byte=0;
        
        StringBuffer buffer = new StringBuffer();
        
        
        
        // A timeout of 0 selects 400. The value is written into the shared queue's field, so it
        // remains set until the next call changes it.
        if (timeout!=0)
            queue.SERIAL_TIMEOUT=timeout;
        else
            queue.SERIAL_TIMEOUT=400;
        int len_trama=0;
        try
        {
            do
            {
                byte c = (byte) queue.get();
                switch(currentStatus)
                {
                    case STATUS_HEADER:
                        // Continue in a do-while jumps to the loop test, so a skipped byte is
                        // never appended, and the buffer always begins with 0xAA.
                        if (c==(byte)170)
                        {
                            currentStatus=STATUS_LH;
                            // The checksum is an XOR over every byte from the start byte up to the
                            // one before the checksum, matching FingerReaderFrame.get_checksum.
                            checksum_byte=(byte)((checksum_byte&0xFF)^(c&0xFF));
                        }
                        else
                            continue;
                        break;
                    case STATUS_LH:
                        // The length is big-endian: the high byte is shifted left 8 here and ORed
                        // with the low byte in the next state.
                        currentLengthData=(c&0xFF)<<8;
                        currentStatus=STATUS_LL;
                        len_trama++;
                        checksum_byte=(byte)((checksum_byte&0xFF)^(c&0xFF));
                        break;
                    case STATUS_LL:
                        currentLengthData|=c&0xFF;
                        currentStatus=STATUS_DA;
                        len_trama++;
                        checksum_byte=(byte)((checksum_byte&0xFF)^(c&0xFF));
                        break;
                    case STATUS_DA:
                        // A frame for another address is dropped whole: the queue is cleared, so
                        // bytes already queued after it are lost too, and parsing restarts from
                        // the start-byte state.
                        if ((c&0xFF)==PC_ADDRESS)
                        {
                            currentStatus=STATUS_SA;
                            len_trama++;
                            checksum_byte=(byte)((checksum_byte&0xFF)^(c&0xFF));
                        }
                        else
                        {
                            queue.clear();
                            currentStatus=STATUS_HEADER;
                            len_trama=0;
                            checksum_byte=0;
                            buffer.setLength(0);
                            continue;
                        }
                        break;
                    case STATUS_SA:
                        // The source byte is not checked here; format_system compares it with the
                        // reader id at FingerReaderFrame.POS_ADDR.
                        currentStatus=STATUS_CMD;
                        len_trama++;
                        checksum_byte=(byte)((checksum_byte&0xFF)^(c&0xFF));
                        break;
                    case STATUS_CMD:
                        currentStatus=STATUS_DATA;
                        checksum_byte^=c;
                        len_trama++;
                        break;
                    case STATUS_DATA:
                        // The last data byte sits at index L-1, reached when len_trama equals L-2.
                        // It is still folded into the checksum before the state changes.
                        if (len_trama==((currentLengthData&0xFFFF)-2))
                        {
                            currentStatus=STATUS_CHK;
                        }
                        else
                        {
                            len_trama++;
                        }
                        checksum_byte=(byte)((checksum_byte&0xFF)^(c&0xFF));
                        break;
                    case STATUS_CHK:
                        
                        end_trama=true;
                        System.out.println("llega a status chk");
                        
                        // On a mismatch the queue is cleared and the exception is caught below, so
                        // the caller receives null.
                        if ((checksum_byte&0xFF)!=(c&0xFF))
                        {
                            queue.clear();
                            buffer.append((char)(c&0xFF));
                            throw new Exception("bad checksum");
                        }
                        break;
                    default:
                        break;
                }
                buffer.append((char)(c&0xFF));
            }
            while(end_trama==false);
            
            // Each char holds one byte value from 0 to 255, so ISO-8859-1 encoding turns the
            // buffer back into the exact received bytes.
            ret_value=buffer.toString();
            // Clearing after a good frame discards any bytes that arrived after its checksum.
            queue.clear();
            return ret_value.getBytes("ISO-8859-1");
        }
        catch(Exception ex)
        {
            // timeout or bad checksum: no valid response
        }
        
            
        return null;
    }

    
    
    
    /**
     * Returns true only when the reply carries the format-system acknowledgement, comes from fri's
     * id and has 0 as its first data byte (index 6). A null reply, any other reply or an exception
     * gives false. fri's user number is reset to 0 first, so the user-number field is always sent
     * as 0.
     */
    public boolean format_system(FingerReader fri)
    {
        byte[] data_param32b=new byte[32];
        byte[] response;
        boolean retvalue=false;
        fri.setUser_number(0);
        
        
        // The two-byte DB_NO_INPC field is all ones when the flag is set and zero otherwise. Bytes
        // not set below stay 0.
        if (fri.isDb_no_pc())
        {
            data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC]=(byte)0xFF;
            data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC+1]=(byte)0xFF;
        }
        else
        {
            data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC]=0x00;
            data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC+1]=0x00;
        }
        // The user number goes out big-endian over two bytes. Other fields keep only their low 8
        // bits, booleans become 1 or 0, and the aux type is sent as its enum ordinal.
        data_param32b[FingerReaderFrame.PARAM_USER_NUMBER]=(byte)(fri.getUser_number()>>>8);
        data_param32b[FingerReaderFrame.PARAM_USER_NUMBER+1]=(byte)(fri.getUser_number()&0xFF);
        data_param32b[FingerReaderFrame.PARAM_NET_ADDRESS]=(byte)(fri.getNet_address()&0xFF);
        data_param32b[FingerReaderFrame.PARAM_CLASS_TYPE]=(byte)(fri.getClass_type()&0xFF);
        data_param32b[FingerReaderFrame.PARAM_M1_GLOBAL]=(byte)((fri.getM1_global()?1:0)&0xFF);
        data_param32b[FingerReaderFrame.PARAM_M2_GLOBAL]=(byte)((fri.getM2_global()?1:0)&0xFF);
        data_param32b[FingerReaderFrame.PARAM_TR_GLOBAL]=(byte)((fri.getTR_global()?1:0)&0xFF);
        data_param32b[FingerReaderFrame.PARAM_UN_GLOBAL]=(byte)((fri.getUN_global()?1:0)&0xFF);
        data_param32b[FingerReaderFrame.PARAM_OPEN_TIME]=(byte)(fri.getOpen_time()&0xFF);
        data_param32b[FingerReaderFrame.PARAM_SENSOR_TIME]=(byte)(fri.getSensor_time()&0xFF);
        data_param32b[FingerReaderFrame.PARAM_AUX_TIME]=(byte)(fri.getAux_time()&0xFF);
        data_param32b[FingerReaderFrame.PARAM_FINGER_PER_USER]=(byte)(fri.getFinger_per_user()&0xFF);
        data_param32b[FingerReaderFrame.PARAM_AUX_TYPE]=(byte)(fri.getAux_type().ordinal()&0xFF);
        // fri's id, cast to byte, becomes the frame's destination address.
        byte[] frame_test=FingerReaderFrame.getFrame(FingerReaderFrame.CMD_FORMAT_SYSTEM, (byte)fri.getId(), data_param32b);
        
        driver.write(frame_test);
        try
        {
            response=this.waitResponse(driver.getDefaultTimeOutResponse()+OPTIMIST_TIME);
            if (response!=null)
            {
                if (response[FingerReaderFrame.POS_CMD]==FingerReaderFrame.CMD_FORMAT_SYSTEM_ACK && 
                        response[FingerReaderFrame.POS_ADDR]==fri.getId() && response[6]==0)
                {
                    driver.close();
                    return true;
                }
                else
                {
                    driver.close();
                    return false;
                }
                    
                    
                
            }
            else
            {
                driver.close();
                return false;
            }
        }
        catch(Exception ex)
        {
            // After an exception the method falls through to close the driver and return false.
            Exceptions.printStackTrace(ex);
        }
        driver.close();
        return false;
    }
    /**
     * Each received byte is queued in arrival order for waitResponse. The 0xFF mask leaves the
     * value unchanged once it is cast back to byte.
     */
    @Override
    public void DataEvent(byte[] data)
    {
        for (int i=0;i<data.length;i++) 
        {
            queue.put((byte)(data[i]&0xFF));
        }
    }
    
}
