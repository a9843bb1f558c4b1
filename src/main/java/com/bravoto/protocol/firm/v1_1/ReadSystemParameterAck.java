package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

/**
 * Comando de informacion de la operación de lectura de parámetros de sistema.
 * 
 */
public class ReadSystemParameterAck extends FrmxAbstractMessage {

	public final static byte CMD = 0x05;

	/**
	 * Only the command is checked here. The payload length is checked later, when the table is
	 * built.
	 */
	public ReadSystemParameterAck(FrmxFrame frame) throws FrmxMessageException{

		this.frame = frame;
		if(frame.getCommand() != CMD){
			throw new FrmxMessageException("Command doesn't match message type.");
		}

	}
	
	/**
	 * @return tabla de parámetros del sistema
	 */
	public SystemParameterTable getSystemParameterTable() {
		// Throws InvalidParameterException unless the payload is exactly 32 bytes. The table works
		// on its own copy.
		return new SystemParameterTable(this.frame.getData());
	}
}
