package com.bravoto.protocol.firm.v1_1;

import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Test de operaciones del terminal.
 * 
 */
public class TestCmd extends FrmxAbstractMessage {

	public final static byte CMD = (byte)0x96;
	
	/**
	 * Checks only the command. getItemNo and getOperation need at least two data bytes.
	 */
	public TestCmd(FrmxFrame frame) throws FrmxMessageException{
		this.frame = frame;
		if(frame.getCommand() != CMD){
			throw new FrmxMessageException("Command doesn't match message type.");
		}
	}
	
	/**
	 * {@link FrmxFrame#ADDR_REMOTE}
	 */
	public TestCmd( byte addr, ItemNo itemNo, boolean operation ){

		byte[] data = new byte[2];
		data[0] = (byte)((itemNo.getCode() & 0x000000FF));
		// & binds tighter than ?:, so the mask applies only to 0. The byte is still 1 for true and
		// 0 for false.
		data[1] = (byte)((operation?1:0 & 0x000000FF));
		
        this.frame = new FrmxFrame(addr, CMD, data);

	}
	
	/**
	 * @return Test a efectuar.
	 */
	public ItemNo getItemNo() {
		byte b = frame.getData()[0];
		return ItemNo.get(b);
	}
	
	/**
	 * @return Operación a realizar en el test (true = on). 
	 */
	public boolean getOperation(){
		// Only 0x01 reads as true.
		return frame.getData()[1] == 0x01;
	}
	
	/**
	 * Tests disponibles.
	 */
	public enum ItemNo{
		IS_OPEN(0x00),	/** Apertura de puerta */
		IS_RED(0x01),	/** LED rojo */ 
		IS_GREEN(0x02),	/** LED verde */
		IS_BUZZ(0x03),	/** Buzzer */
		IS_CALL(0x04),	/** Llamada */
		GET_TMR_PAR(0x05), /** Parámetros de tiempo */
		IS_AUX(0x06),	/** Salida auxiliar */
		IS_DIGIT(0x07), /** Restaurar Lux */
		IS_WIEGAND(0x08); /** Simulación de Wg */
		
		private static final Map<Integer, ItemNo> lookup 
    		= new HashMap<Integer, ItemNo>();

		static {
		    for (ItemNo s : EnumSet.allOf(ItemNo.class))
		        lookup.put(s.getCode(), s);
		}

		/**
		 * Returns null for any code outside 0 to 8.
		 */
		public static ItemNo get( int code ){
		    return lookup.get(code);
		}
		private final int code;
		ItemNo(int code) {
		    this.code = code;
		}
		final int getCode(){
		        return this.code;
		    }      
	}
}
