package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

/**
 * Consulta el estado del sistema. Es una simple trama de get, sin payload.
 * 
 */
public class StatusQuery extends FrmxAbstractMessage {

	public final static byte CMD = (byte)0x88;

	/**
	 * Rejects any frame whose command is not 0x88.
	 */
	public StatusQuery(FrmxFrame frame) throws FrmxMessageException{

		this.frame = frame;
		if(frame.getCommand() != CMD){
			throw new FrmxMessageException("Command doesn't match message type.");
		}

	}

	/**
	 * {@link FrmxFrame#ADDR_REMOTE}
	 */
	public StatusQuery( byte addr ){
        // The query has no payload, so data is null.
        this.frame = new FrmxFrame(addr, CMD, null);
	}
}
