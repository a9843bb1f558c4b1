/*
 * Wraps a received firmware frame with command 0x44 whose 7-byte payload holds an event type in
 * byte 0 and event data in bytes 1 to 6. The constructor checks command and length, so the getters
 * can index those bytes without further checks. Which getter fits depends on the event type, and
 * only isUnregisteredFinger checks that type itself.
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
 * Firmware
 * 
 */
public class TransmitEvent extends FrmxAbstractMessage {

	public static final byte CMD = 0x44;

	public TransmitEvent(FrmxFrame frame)
		throws FrmxMessageException {
		this.frame = frame;

		if (frame.getCommand() != CMD)
			throw new FrmxMessageException("Command doesn't match message type.");

		int length = frame.getData().length;
		if (length != 7)
			throw new FrmxMessageException("Wrong data length: " + length);
	}

	/**
	 * Byte 0 is sign-extended before lookup, so bytes from 0x80 up and any unlisted code give
	 * null.
	 */
	public EventType getEventType() {
		return EventType.get(frame.getData()[0]);
	}

	public byte[] getEventData() {
		byte[] data = new byte[6];
		System.arraycopy(frame.getData(), 1, data, 0, data.length);
		return data;
	}
	
	/**
	 * Reads bytes 1 and 2, joined by UtilData.byteArrayToInt; getGlobalID uses bytes 3 and 4 the
	 * same way.
	 */
	public int getFingerID() {
		byte[] data = frame.getData();
		return UtilData.byteArrayToInt(new byte[] {data[1], data[2]});		
	}

	public int getGlobalID() {
		byte[] data = frame.getData();
		return UtilData.byteArrayToInt(new byte[] {data[3], data[4]});
	}

	/**
	 * True only for a CODE_NOT_VALID event whose data bytes are FF FF 00 00 00 00.
	 */
	public boolean isUnregisteredFinger() {
	  if (EventType.CODE_NOT_VALID.equals(getEventType())) {
		  byte[] data = getEventData();
		  if (data[0] == (byte)0xFF && data[1] == (byte)0xFF && 
				  data[2] == (byte)0x00 && data[3] == (byte)0x00 &&
				  data[4] == (byte)0x00 && data[5] == (byte)0x00) {
			  return true;
		  }
	   }
	   return false;
	}

  /**
   * Prints both nibbles of each of the first five data bytes in decimal, then drops the first
   * character and appends 0: bytes 01 23 45 67 89 give 0123456789, then 1234567890.
   */
  public String getProximityCardCode() {
	  byte[] data = getEventData();
	  String codeHex = "";
	  for (int i=0; i<5; i++) {
		  int msn = (data[i] >> 4) & 0x0F;
		  int lsn = data[i] & 0x0F;
		  codeHex += Integer.toString(msn) + Integer.toString(lsn); 
	  }
	  String codeDec = codeHex.substring(1) + "0";
	  return codeDec;
  }

  /**
   * Keeps the low nibble of each data byte as one digit, so bytes 0x31 0x32 give 12;
   * getKeyboard4Code reads only the first four bytes.
   */
  public String getKeyboard6Code() {
	  byte[] data = getEventData();
	  String code = "";
	  for (int i=0; i<6; i++) {
		  int lsn = data[i] & 0x0F;
		  code += Integer.toString(lsn); 
	  }
	  return code;
  }

  public String getKeyboard4Code() {
	  byte[] data = getEventData();
	  String code = "";
	  for (int i=0; i<4; i++) {
		  int lsn = data[i] & 0x0F;
		  code += Integer.toString(lsn); 
	  }
	  return code;
  }

	/**
	 * Reads byte 1; an unmatched code falls back to the lookup of 0x31, the code DOOR_OPENED
	 * carries.
	 */
	public DoorState getDoorState() {
		int code = frame.getData()[1];
		DoorState status = DoorState.get(code);
		if (status == null) {
			status = DoorState.get(0x31);
		}
		return status; 
	}

	public enum EventType {
		OPEN_DOOR(0x01),
		CODE_NOT_VALID(0x02),
		CODE_NOT_VALID_KEYBOARD(0x22),
		CODE_NOT_VALID_PROX(0x21),
		DOOR_STATE(0x03),
		OPEN_BS(0x04),
		PROGRAM_ACCESS(0x05);

		private final int code;
		public static EventType get(int _code) { return lookup.get(_code); }
		private static final Map<Integer,EventType> lookup =
				new HashMap<Integer,EventType>();
		static {
			for(EventType s : EnumSet.allOf(EventType.class))
				lookup.put(s.getCode(), s);
		}

		private EventType(int _code) { this.code = _code; }
		public final int getCode() { return code; }
	}

	public enum DoorState {
		DOOR_OPENED(0x31),
		DOOR_CLOSED(0x32),
		DOOR_LEFT_OPEN(0x33),
		DOOR_FORCED(0x34);

		private final int code;
		/**
		 * Unlike EventType.get, passes the code through BaseUtils.byteSinSingo before the lookup;
		 * unmatched codes give null.
		 */
		public static DoorState get(int _code) { return lookup.get(BaseUtils.byteSinSingo(_code)); }
		private static final Map<Integer,DoorState> lookup =
				new HashMap<Integer,DoorState>();
		static {
			for(DoorState s : EnumSet.allOf(DoorState.class))
				lookup.put(s.getCode(), s);
		}

		private DoorState(int _code) { this.code = _code; }
		public final int getCode() { return code; }
	}

}
