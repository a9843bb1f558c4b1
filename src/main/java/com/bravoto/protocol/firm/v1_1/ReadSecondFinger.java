package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

/**
 * Lee el segundo template de usuario. El template para reconocer la huella
 * completa (2x388), pero puede leerse por separado. 
 * <H2>Protocolo:</H2><BR>
 * El envío de este mensaje produce el envío de un {@linkplain FrmxFrame} de longitud dependiente
 * de la lectura solicitada. 
 *	<UL>
 *   <LI>Longitud 393 => leer template </LI>
 *	 <LI>Longitud 5	  => solo se solicitó el id </LI>
 * </UL> 
 * 
 */
public class ReadSecondFinger extends FrmxAbstractMessage {

	public final static byte CMD = (byte)0xE;
	
	/**
	 * Wraps a received frame without checking its command or length.
	 */
	public ReadSecondFinger(FrmxFrame frame){
		this.frame = frame;
	}
	
	/**
	 * {@link FrmxFrame#ADDR_REMOTE}
	 */
	public ReadSecondFinger( byte addr, int fingerID ) throws FrmxMessageException {
		
		if(fingerID<0 || fingerID>0x1199){
			throw new FrmxMessageException("Finger ID out of range.");
		}
		
		// Only the finger ID is sent, high byte first: 0x1199 gives 0x11, 0x99. Bytes 2 and 3 stay
		// zero.
		byte[] data = new byte[4];
		data[0] = (byte)( (fingerID>>>8) );
		data[1] = (byte)( (fingerID)     );
		
		this.frame = new FrmxFrame(addr, CMD, data);

	}
}
