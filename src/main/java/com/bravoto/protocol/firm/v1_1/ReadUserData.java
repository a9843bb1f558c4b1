/*
 * Builds the command 0x18 request for one user's data, answered by ReadUserDataAck; one
 * constructor wraps a received frame unchecked, and the other validates both IDs and packs them
 * big-endian into four payload bytes.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

/**
 * Lee los datos del usuario solicitado.
 * La finalizacion de operacion sera informada con el mensaje {@linkplain ReadUserDataAck}.
 * 
 */
public class ReadUserData extends FrmxAbstractMessage {

    public final static byte CMD = (byte)0x18;
	
	public ReadUserData(FrmxFrame frame){
		this.frame = frame;
	}
	
	/**
	 * {@link FrmxFrame#ADDR_REMOTE}
	 */
	public ReadUserData( byte addr, int fingerID, int globalID ) throws FrmxMessageException{

		if(fingerID<0 || fingerID>0x1199){
			throw new FrmxMessageException("Finger ID out of range.");
		}
		if(globalID<-1 || globalID>0xffff){
			throw new FrmxMessageException("Global ID out of range.");
		}
		
		byte[] data = new byte[4];
		data[0] = (byte)( (fingerID>>>8) );
		data[1] = (byte)( (fingerID)     );
		// A global ID of -1 encodes as 0xFF 0xFF, the same bytes as 0xFFFF.
		data[2] = (byte)( (globalID>>>8) );
		data[3] = (byte)( (globalID)     );
		
		this.frame = new FrmxFrame(addr, CMD, data);

	}
}
