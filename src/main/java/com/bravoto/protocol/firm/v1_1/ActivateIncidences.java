/*
 * Builds the command 0x42 message with one payload byte, 1 when enabled and 0 when disabled,
 * addressed to da from the PC address.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

public class ActivateIncidences extends FrmxAbstractMessage {
    
    public static final byte CMD = (byte)0x42;
    
    /**
     * Wraps a received frame without checking its command byte.
     */
    public ActivateIncidences(FrmxFrame frame) {
        this.frame = frame;
    }
    
    public ActivateIncidences(byte da, boolean enabled) throws FrmxMessageException {
        byte[] data = new byte[1];
        data[0] = (byte)(enabled?1:0);
        frame = new FrmxFrame(da, CMD, data);
    }
}
