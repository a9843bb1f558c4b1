/*
 * Reply with command 0x31 whose payload byte 0 echoes the block operation and byte 1 holds an OK
 * (0x00) or NOK (0xFF) status; other commands are rejected at construction.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.utils.BaseUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class BlockReaderAck extends FrmxAbstractMessage {
    
    public static final byte CMD = (byte)0x31;
    
    public BlockReaderAck(FrmxFrame frame) throws FrmxMessageException {
        this.frame = frame;
        if (frame.getCommand() != CMD)
            throw new FrmxMessageException("Command doesn't match message type.");
    }

    /**
     * True when byte 0 is zero, matching the request, where blocked true is sent as 0x00; any
     * nonzero byte reads as false.
     */
    public boolean getOperation(){        
        byte[] data = frame.getData();        
        return (data[0] == 0);
    }
    
    public BlockReaderAck.Ack getAck(){
        // Status is payload byte 1, so a one-byte payload throws ArrayIndexOutOfBoundsException;
        // codes other than 0x00 or 0xFF give null.
        return Ack.get(frame.getData()[1]);
    }
    
    public enum Ack {
        OK(0x00),
        NOK(0xFF);

        private final int code;
        private static final Map<Integer,Ack> lookup = new HashMap<Integer,Ack>();
        static {
             for(Ack s : EnumSet.allOf(Ack.class))
                  lookup.put(s.getCode(), s);
        }
        static public Ack get(int code) { 
              // 0xFF arrives as -1 and is passed through BaseUtils.byteSinSingo before lookup.
              return lookup.get(BaseUtils.byteSinSingo(code));
        }
        Ack (int code) { this.code = code;}
        final int getCode() {return code;}
        
     } 
}
