/*
 * Builds the command 0x30 message with one payload byte: 0x00 when blocked is true, 0xFF when
 * false, the reverse of ActivateIncidences' 1/0 encoding.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

public class BlockReader extends FrmxAbstractMessage {
    
    public static final byte CMD = (byte)0x30;
    
    /**
     * Wraps a received frame without checking its command.
     */
    public BlockReader(FrmxFrame frame) {
        this.frame = frame;
    }
    
    public BlockReader(byte da, boolean blocked) throws FrmxMessageException {
        byte[] data = new byte[1];
        data[0] = (byte)(blocked?0x00:0xFF);
        frame = new FrmxFrame(da, CMD, data);
    }
}
