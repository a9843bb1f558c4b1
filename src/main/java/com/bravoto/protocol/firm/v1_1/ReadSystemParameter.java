package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;

/**
 * Lee los parámetros del sistema. Es una simple trama de get, por los tanto
 * puede traer o no payload.
 * 
 */
public class ReadSystemParameter extends FrmxAbstractMessage {

	public final static byte CMD = (byte)0x4;
	
	/**
	 * Wraps a received frame without checking its command.
	 */
	public ReadSystemParameter(FrmxFrame frame){
		this.frame = frame;
	}
	
	/**
	 * {@link FrmxFrame#ADDR_REMOTE}
	 */
	public ReadSystemParameter( byte addr ){

        // The request has no payload, so data is null.
        this.frame = new FrmxFrame(addr, CMD, null);

	}
}
