package com.bravoto.protocol.firm.v1_1;

import com.bravoto.data.UtilData;
import com.bravoto.protocol.firm.FrmxAbstractMessage;
import com.bravoto.protocol.firm.FrmxFrame;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.protocol.firm.FrmxTemplate;
import com.bravoto.utils.BaseUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Ack del mensaje {@linkplain ReadSecondFinger}.
 * 
 */
public class ReadSecondFingerAck extends FrmxAbstractMessage {

	public final static byte CMD = (byte)0xF;
	
	/**
	 * The ID checks read data[0..3], so the frame must carry at least four data bytes before the
	 * length test is reached.
	 */
	public ReadSecondFingerAck(FrmxFrame frame) throws FrmxMessageException{
		this.frame = frame;
		if(frame.getCommand() != CMD){
			throw new FrmxMessageException("Command doesn't match message type.");
		}
		if(getFingerID()<0 || getFingerID()>0x1199){
			throw new FrmxMessageException("Finger ID out of range.");
		}
		// -1 is accepted as well as 0 to 0xFFFF.
		if(getGlobalID()<-1 || getGlobalID()>0xffff){
			int globalID = getGlobalID();
			throw new FrmxMessageException("Global ID out of range. " + globalID);
		}
		// 0x0189 = 393 = 4 ID bytes + 1 ack byte + one 388-byte template.
		int dataLength = frame.getData().length;
		// Cuando la lectura es de usuario no asociado a huella, 
		// length = 5 bytes con template.length = 0
		if(dataLength!= 0x0189 && dataLength != 5){
			throw new FrmxMessageException("Wrong template length: " + dataLength);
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
     * Códigos de confirmación de los mensajes que indican el 
     * éxito/fracaso de la operación de lectura.
     */
    public enum Ack {
		NO_ERROR(0x00),						/** Sin error */
        NOT_FOUND(0x69),					/** Id no encontrado */
        CHKSUM_ERR(0xFA),					/** Error de checksum */
        TIMEOUT_ERR(0xFD),					/** Timeout */
        UNKNOWN_ERROR(0xFC);				/** Error desconocido */


        private static final Map<Integer, Ack> lookup 
        	= new HashMap<Integer, Ack>();

        static {
            for (Ack s : EnumSet.allOf(Ack.class))
                lookup.put(s.getCode(), s);
        }
        
        /**
         * Map keys are 0 to 255, while getAck passes a sign-extended byte: 0xFD arrives as -3.
         */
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
    
	/**
	 * @return Resultado de la operacion de lectura.
	 */
	public Ack getAck() {
		// The ack code sits right after the four ID bytes. A code not listed in Ack gives null.
		return Ack.get(frame.getData()[4]);
	}
    
	/**
	 * @return Template de la huella solicitada. Es null si la trama no incluye template.
	 */
	public FrmxTemplate getTemplate() {
		byte[] data = frame.getData();
		if(data.length == 5){
			return null;
		}
        // The template starts after the ack byte. The length check in the constructor guarantees
        // these 388 bytes are present.
        byte[] templateRead = new byte[388];  
        System.arraycopy(data, 5, templateRead, 0, templateRead.length);
        return new FrmxTemplate(templateRead);
	}

}
