/*
 * Wraps a received frame with command 0x03, rejecting any other command, and reads its first data
 * byte as an OK or NOK acknowledgement.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.utils.BaseUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Firmware
 * 
 */
public class WriteSystemParameterAck extends FrmxAbstractMessage {

  public static final byte CMD = 0x03;

  public WriteSystemParameterAck(FrmxFrame frame) throws FrmxMessageException {
    this.frame = frame;
    
    if (frame.getCommand() != CMD)
      throw new FrmxMessageException("Command doesn't match message type.");
  }

  public Ack getAck() {
    // Byte 0 passes through BaseUtils.byteSinSingo before the Ack lookup; an unmatched code gives
    // null, and empty data throws ArrayIndexOutOfBoundsException.
    return Ack.get(frame.getData()[0]);
  }

  public enum Ack {
    
    OK(0x00), NOK(0xFF);

    private final int code;

    public static Ack get(int _code) {
      return lookup.get(BaseUtils.byteSinSingo(_code));
    }

    private static final Map<Integer, Ack> lookup = new HashMap<Integer, Ack>();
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
