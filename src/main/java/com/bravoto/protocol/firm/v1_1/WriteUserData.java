/*
 * Builds the outgoing frame, command 0x16, that writes one finger's user record, or wraps a
 * received frame without checks.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

/**
 * Firmware
 * 
 */
public class WriteUserData extends FrmxAbstractMessage {

  public static final byte CMD = 0x16;

  public WriteUserData(FrmxFrame frame) {
    this.frame = frame;
  }

  public WriteUserData(byte da, int fingerID, int globalID, UserData userData) 
  throws FrmxMessageException {
    if (fingerID < 1 || fingerID > 0x1199)
      throw new FrmxMessageException("Finger ID out of range.");
    if (globalID < 0 || globalID > 0xFFFF)
      throw new FrmxMessageException("Global ID out of range.");

    // Payload layout is the finger ID high byte then low byte, the global ID the same way, then
    // the 10 user data bytes; finger ID 0x0123 becomes 0x01 0x23.
    byte[] data = new byte[14];
    byte[] userDataBytes = null;
    userDataBytes = userData.getBytes();

    data[0] = (byte) (fingerID >>> 8);
    data[1] = (byte) fingerID;
    data[2] = (byte) (globalID >>> 8);
    data[3] = (byte) globalID;
    System.arraycopy(userDataBytes, 0, data, 4, userDataBytes.length);

    frame = new FrmxFrame(da, CMD, data);
  }

}
