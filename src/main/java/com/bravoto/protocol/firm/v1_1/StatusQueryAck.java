/*
 * Wraps the command 0x89 status reply after checking its command byte, and formats a version
 * string from payload bytes 15 and 16.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

/**
 * Comando de informacion del estado del sistema.
 * 
 */
public class StatusQueryAck extends FrmxAbstractMessage {

	public final static byte CMD = (byte)0x89;

	public StatusQueryAck(FrmxFrame frame) throws FrmxMessageException{

		this.frame = frame;
		if(frame.getCommand() != CMD){
			throw new FrmxMessageException("Command doesn't match message type.");
		}

	}
	
	public String getServVersion() {
		byte[] data = this.frame.getData();
		byte[] v = new byte[2];
		System.arraycopy(data, 15, v, 0, v.length);
		// Each byte prints as a signed decimal, so 0x01 and 0x02 give "1.2".
		return new String(v[0] + "." + v[1]);
	}
}
