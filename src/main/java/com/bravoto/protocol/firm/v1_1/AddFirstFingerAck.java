/*
 * Reply with command 0x07 carrying the finger ID in payload bytes 0–1, the global ID in bytes 2–3
 * and a status code in byte 4; the constructor checks the command and both ID ranges before the
 * object can be used.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.data.UtilData;
import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.utils.BaseUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class AddFirstFingerAck extends FrmxAbstractMessage {
    
    public static final byte CMD = (byte)0x07;

    public AddFirstFingerAck(FrmxFrame frame) throws FrmxMessageException {
        this.frame = frame;
        
        // Command is checked first, so a frame of another type fails before its payload is read.
        if (frame.getCommand() != CMD)
            throw new FrmxMessageException("Command doesn't match message type.");
        // A payload shorter than two bytes fails here with ArrayIndexOutOfBoundsException instead
        // of FrmxMessageException.
        if (getFingerID()<1 || getFingerID() > 4505)
            throw new FrmxMessageException("Finger ID out of range.");
        if (getGlobalID()<0 || getGlobalID() > 65535)
            throw new FrmxMessageException("Global ID out of range.");
    }
    
    /**
     * Each call copies the payload again through frame.getData and joins bytes 0 and 1 with
     * UtilData.byteArrayToInt.
     */
    public int getFingerID(){        
        byte[] data = frame.getData();        
        return UtilData.byteArrayToInt(new byte[]{data[0], data[1]});
    }
    
    public int getGlobalID(){        
        byte[] data = frame.getData();        
        return UtilData.byteArrayToInt(new byte[]{data[2], data[3]});
    }
    
    public AddFirstFingerAck.Ack getAck(){
        // Status sits at payload byte 4, after the two IDs; a code outside the enum gives null.
        return Ack.get(frame.getData()[4]);
    }
    
    public enum Ack {
        NO_ERROR(0x00),
        USEROVF_ERR(0xF0),
        USREXISTS_ERR(0xFE),        
        CHKSUM_ERR(0xfa),
        TIMEOUT_ERR(0xfd),
        UNKNOWN_ERROR(0xfc);

        private final int code;
        /**
         * Filled once from every constant in the static block, keyed by its unsigned code, e.g.
         * USREXISTS_ERR under 254.
         */
        private static final Map<Integer,Ack> lookup = new HashMap<Integer,Ack>();
        static {
             for(Ack s : EnumSet.allOf(Ack.class))
                  lookup.put(s.getCode(), s);
        }
        static public Ack get(int code) { 
              return lookup.get(BaseUtils.byteSinSingo(code));
        }
        Ack (int code) { this.code = code;}
        final int getCode() {return code;}
        
     }

    
}
