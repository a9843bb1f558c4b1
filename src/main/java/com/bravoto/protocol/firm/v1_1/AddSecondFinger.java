/*
 * Builds the command 0x08 message sending a 388-byte finger template to da, with the same ID,
 * global ID and check-flag prefix as the first-finger request.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.protocol.firm.FrmxTemplate;

public class AddSecondFinger extends FrmxAbstractMessage {
    
    public static final byte CMD = (byte)0x08;

    public AddSecondFinger(FrmxFrame frame) {
        this.frame = frame;
    }
    
    public AddSecondFinger(byte da, int fingerID, int globalID, boolean checkFinger, FrmxTemplate fingerTemplate) throws FrmxMessageException {
        byte[] template = fingerTemplate.getData();
        if (fingerID<1 || fingerID > 4505)
            throw new FrmxMessageException("Finger ID out of range.");
        // -1 passes and encodes as 0xFF 0xFF, the same bytes as 65535.
        if (globalID < -1 || globalID > 65535)
            throw new FrmxMessageException("Global ID out of range.");
        // This request takes half-size templates: 388 bytes against 776 for the first finger.
        if (template.length != 388)
            throw new FrmxMessageException("Wrong template length.");
        
        // Payload is 5 + 388 = 393 bytes, giving a length field of 399.
        byte[] data = new byte[5+template.length];
        // Casting to byte keeps only the low 8 bits, so no mask is needed: 4505 (0x1199) gives
        // 0x11 then 0x99.
        data[0] = (byte)(fingerID >>> 8);
        data[1] = (byte)fingerID;
        data[2] = (byte)(globalID >>> 8);
        data[3] = (byte)globalID;
        // Inverted flag: checkFinger true sends 0, false sends 1; the mask changes nothing.
        data[4] = (byte)((checkFinger?0:1) & 0xFF);
        System.arraycopy(template, 0, data, 5,template.length);
        
        frame = new FrmxFrame(da, CMD, data);
    }

}
