/*
 * Wraps the reply, command 0x17, to a user data write: bytes 0 to 3 hold the finger and global ID
 * at the same offsets WriteUserData uses, and byte 4 holds the OK or NOK result. The constructor
 * rejects a wrong command and IDs outside the ranges WriteUserData enforces, so a constructed
 * object has IDs within those ranges.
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

/**
 * Firmware
 * 
 */
public class WriteUserDataAck extends FrmxAbstractMessage {

  public static final byte CMD = 0x17;

  public WriteUserDataAck(FrmxFrame frame) throws FrmxMessageException {
    this.frame = frame;
    
    if (frame.getCommand() != CMD)
      throw new FrmxMessageException("Command doesn't match message type.");
    
    // Reading the IDs indexes bytes 0 to 3, so shorter data throws ArrayIndexOutOfBoundsException
    // before any range message.
    if (getFingerID() < 1 || getFingerID() > 0x1199)
      throw new FrmxMessageException("Finger ID out of range.");
    if (getGlobalID() < 0 || getGlobalID() > 0xFFFF)
      throw new FrmxMessageException("Global ID out of range.");
  }

  public int getFingerID() {
    byte[] data = frame.getData();
    return UtilData.byteArrayToInt(new byte[] {data[0], data[1]});    
  }

  public int getGlobalID() {
    byte[] data = frame.getData();
    return UtilData.byteArrayToInt(new byte[] {data[2], data[3]});
  }

  public Ack getAck() {
    // Byte 4 passes through BaseUtils.byteSinSingo before the lookup; unmatched codes give null.
    return Ack.get(frame.getData()[4]);
  }

  public enum Ack {
    OK(0x00), NOK(0xFF);
    private final int code;
    public static Ack get(int _code) {
      return lookup.get(BaseUtils.byteSinSingo(_code));
    }
    private static final Map<Integer, Ack> lookup =
      new HashMap<Integer, Ack>();
    static {
      for (Ack s : EnumSet.allOf(Ack.class))
        lookup.put(s.getCode(), s);
    }
    private Ack(int _code) {
      this.code = _code;
    }
    final int getCode() {
      return code;
    }
  }

}
