/*
 * Reply with command 0x43 whose first payload byte is an OK (0x00) or NOK (0xFF) status; the
 * constructor rejects frames with any other command.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.utils.BaseUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ActivateIncidencesAck extends FrmxAbstractMessage {
    
    public static final byte CMD = (byte)0x43;
    
    public ActivateIncidencesAck(FrmxFrame frame) throws FrmxMessageException {        
        this.frame = frame;
        if (frame.getCommand() != CMD)
            throw new FrmxMessageException("Command doesn't match message type.");
    }
    
    public ActivateIncidencesAck.Ack getAck(){
        // Reads payload byte 0; an empty payload throws ArrayIndexOutOfBoundsException, and any
        // byte other than 0x00 or 0xFF gives null.
        return Ack.get(frame.getData()[0]);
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
              // The byte parameter arrives sign-extended, so 0xFF reaches here as -1; the key
              // passes through BaseUtils.byteSinSingo before the map lookup, and a missing key
              // returns null.
              return lookup.get(BaseUtils.byteSinSingo(code));
        }
        Ack (int code) { this.code = code;}
        final int getCode() {return code;}    
     }
}
