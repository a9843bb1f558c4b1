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
 * Ack del mensaje {@linkplain ReadFirstFinger}.
 * 
 */
public class ReadFirstFingerAck extends FrmxAbstractMessage {

	public final static byte CMD = (byte)0xD;
	
	/**
	 * Checks the command first, then the ID checks read data[0..3], so the frame must carry at
	 * least four data bytes before the length test is reached.
	 */
	public ReadFirstFingerAck(FrmxFrame frame) throws FrmxMessageException{
		this.frame = frame;
		if(frame.getCommand() != CMD){
			throw new FrmxMessageException("Command doesn't match message type.");
		}
		// Accepted finger IDs are 0 to 0x1199 (4505), the same bound the request classes enforce.
		if(getFingerID()<0 || getFingerID()>0x1199){
			throw new FrmxMessageException("Finger ID out of range.");
		}
		if(getGlobalID()<-1 || getGlobalID()>0xffff){
			throw new FrmxMessageException("Global ID out of range.");
		}
		// 0x030D = 781 = 4 ID bytes + 1 ack byte + 776 template bytes. A length of 5 means the
		// reply carries no template.
		int dataLength = frame.getData().length;
		if(dataLength!= 0x030D && dataLength != 5){
			throw new FrmxMessageException("Wrong template length.");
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
	 * @return Template de la huella solicitada. Es null si se produjo un error en la lectura.
	 */
	public FrmxTemplate getTemplate() {
		byte[] data = frame.getData();
		if(data.length == 5){
			return null;
		}
        // Two 388-byte templates back to back, starting right after the ack byte.
        byte[] templateRead = new byte[776];  
        System.arraycopy(data, 5, templateRead, 0, templateRead.length);
        return new FrmxTemplate(templateRead);
	}

	/**
	 * @return Resultado de la operacion de lectura.
	 */
	public Ack getAck() {
		// Returns null for a code not listed in Ack.
		return Ack.get(frame.getData()[4]);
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
         * Map keys are the codes 0 to 255, while getAck passes a sign-extended byte: 0xFA arrives
         * as -6.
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
	
}
