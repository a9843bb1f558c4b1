/*
 * Wraps the command 0x19 reply to ReadUserData and reads fixed payload offsets: finger ID in bytes
 * 0-1, global ID in 2-3, result code in 4 and a 10-byte user record in 5-14. The constructor
 * checks the command and both ID ranges but not the payload length, so getAck needs at least 5
 * bytes and getUserData at least 15.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.data.UtilData;
import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.utils.BaseUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Ack del mensaje {@linkplain ReadUserData}.
 * 
 */
public class ReadUserDataAck extends FrmxAbstractMessage {

	public final static byte CMD = (byte)0x19;
	
	public ReadUserDataAck(FrmxFrame frame) throws FrmxMessageException{
		this.frame = frame;
		if(frame.getCommand() != CMD){
			throw new FrmxMessageException("Command doesn't match message type.");
		}
		// The range checks read through the getters, so frame must be assigned first; 0x1199 is
		// hexadecimal, making 4505 the highest finger ID.
		if(getFingerID()<0 || getFingerID()>0x1199){
			throw new FrmxMessageException("Finger ID out of range.");
		}
		if(getGlobalID()<-1 || getGlobalID()>0xffff){
			throw new FrmxMessageException("Global ID out of range.");
		}
	}
	
	/**
	 * @return ID de huella.
	 */
	public int getFingerID() {
		byte[] data = frame.getData();
		return UtilData.byteArrayToInt(new byte[] { data[0], data[1] });
	}

	/**
	 * @return ID global de usuario.
	 */
	public int getGlobalID() {
		byte[] data = frame.getData();
		return UtilData.byteArrayToInt(new byte[] { data[2], data[3] });
	}

	/**
	 * @return Resultado de la operacion de lectura.
	 */
	public Ack getAck() {
		// The byte widens to int with its sign, so 0xFF arrives as -1 and goes through
		// BaseUtils.byteSinSingo before lookup; a code matching no constant yields null.
		return Ack.get(frame.getData()[4]);
	}
    
	public UserData getUserData(){
		byte[] userBytes = new byte[10];
		System.arraycopy(frame.getData(), 5, userBytes, 0, userBytes.length);
		return new UserData(userBytes);
	}	
	
	
    /**
     * Códigos de confirmación de los mensajes que indican el 
     * éxito/fracaso de la operación de lectura.
     */
    public enum Ack {
		OK(0x00),				/** Sin error */
        NOK(0xFF);				/** Error */

        private static final Map<Integer, Ack> lookup 
        	= new HashMap<Integer, Ack>();

        static {
            for (Ack s : EnumSet.allOf(Ack.class))
                lookup.put(s.getCode(), s);
        }
        
        public static Ack get( int code ){
            return lookup.get(BaseUtils.byteSinSingo(code));
        }
        
        private final int code;
        Ack(int code) {
            this.code = code;
        }
        final int getCode(){
            return this.code;
        }      
    }
	
}
