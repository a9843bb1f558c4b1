/*
 * Builds the command 0x0A message for destination da with a four-byte payload: finger ID then
 * global ID, each big-endian 16-bit.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

public class DeleteUser extends FrmxAbstractMessage {
    
    public static final byte CMD = (byte)0x0A;

    public DeleteUser(FrmxFrame frame) {
        this.frame = frame;
    }
    
    public DeleteUser(byte da, int fingerID, int globalID) throws FrmxMessageException {
        // Unlike the add-finger requests, finger ID 0 is accepted here, giving range 0..4505.
        if (fingerID<0 || fingerID > 4505)
            throw new FrmxMessageException("Finger ID out of range.");
        // -1 is accepted and encodes as 0xFF 0xFF, identical to 65535.
        if (globalID < -1 || globalID > 65535)
            throw new FrmxMessageException("Global ID out of range.");
        
        byte[] data = new byte[4];
        // fingerID 4505 (0x1199) gives 0x11 then 0x99; globalID follows in bytes 2 and 3.
        data[0] = (byte)(fingerID >>> 8 & 0xFF);
        data[1] = (byte)(fingerID & 0xFF);
        data[2] = (byte)(globalID >>> 8 & 0xFF);
        data[3] = (byte)(globalID & 0xFF);
        
        this.frame = new FrmxFrame(da, CMD, data);
    }

}
