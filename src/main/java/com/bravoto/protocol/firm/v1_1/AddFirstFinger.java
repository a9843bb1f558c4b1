/*
 * Builds the command 0x06 message sending a 776-byte finger template to da, preceded by a 16-bit
 * finger ID, a 16-bit global ID and a check flag.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.protocol.firm.FrmxTemplate;

public class AddFirstFinger extends FrmxAbstractMessage {
    
    public static final byte CMD = (byte)0x06;

    public AddFirstFinger(FrmxFrame frame) {
        this.frame = frame;
    }
    
    public AddFirstFinger(byte da, int fingerID, int globalID, boolean checkFinger, FrmxTemplate fingerTemplate) throws FrmxMessageException {
        byte[] template = fingerTemplate.getData();
        // Finger IDs must lie in 1..4505 and fit in two bytes.
        if (fingerID<1 || fingerID > 4505)
            throw new FrmxMessageException("Finger ID out of range.");
        // -1 is accepted; its low 16 bits encode as 0xFF 0xFF, the same bytes as 65535.
        if (globalID < -1 || globalID > 65535)
            throw new FrmxMessageException("Global ID out of range.");
        if (template.length != 776)
            throw new FrmxMessageException("Wrong template length.");
        
        // Payload is 5 + 776 = 781 bytes, so FrmxFrame writes a length field of 787 and the whole
        // frame is 788 bytes.
        byte[] data = new byte[5+template.length];
        // Big-endian: fingerID 300 (0x012C) gives 0x01 then 0x2C.
        data[0] = (byte)(fingerID >>> 8 & 0xFF);
        data[1] = (byte)(fingerID & 0xFF);
        data[2] = (byte)(globalID >>> 8 & 0xFF);
        data[3] = (byte)(globalID & 0xFF);
        // The flag is inverted: checkFinger true sends 0, false sends 1.
        data[4] = (byte)(checkFinger?0:1);
        System.arraycopy(template, 0, data, 5,template.length);
        
        frame = new FrmxFrame(da, CMD, data);
    }

}
