/*
 * Carries a system parameter table under command 0x02, either built into a new frame from the
 * table's bytes or wrapped from a received frame without a command check; getSystemParameterTable
 * rebuilds the table from the frame data.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;

/**
 * 
 * Firmware
 * 
 */
public class WriteSystemParameter extends FrmxAbstractMessage {
  
  public static final byte CMD = 0x02;
  
  public WriteSystemParameter(FrmxFrame frame) {
    this.frame = frame;
  }

  public WriteSystemParameter(byte da, SystemParameterTable parameterTable) {
    frame = new FrmxFrame(da, CMD, parameterTable.getBytes());
  }
  
  public SystemParameterTable getSystemParameterTable() {
    return new SystemParameterTable(frame.getData());
  }

}
