/*
 * Holds the 32-byte system parameter block that ReadSystemParameterAck decodes, with typed getters
 * and setters that read and write single bytes or a byte pair at fixed offsets of one shared
 * array. Multi-valued fields map through the nested enums, whose get methods return null for codes
 * they do not list, and booleans are stored as 1 or 0. Bytes 0, 1, 14 and 20-31 have no accessor
 * and keep whatever was copied in, or zero.
 */
package com.bravoto.protocol.firm.v1_1;

import com.bravoto.data.UtilData;

import java.security.InvalidParameterException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Tabla de parámetros del sistema.
 *
 */
public class SystemParameterTable {

    /**
     * Java zero-fills the array, so a table from the no-argument constructor reads CLASS1, WIEGAND
     * and STATE_INIT_SYS, all booleans false, and null for alarm type and mode, which have no 0x00
     * code.
     */
    private byte[] data = new byte[32];
    
    public SystemParameterTable() {
    }
    
    public SystemParameterTable(byte[] data) {
        // The block must be exactly 32 bytes; a null array fails here with NullPointerException.
        if(data.length!=32){
            throw new InvalidParameterException("System parameter must have 32 bytes length");
        }
        // The bytes are copied, so later changes to the caller's array do not reach the table.
        System.arraycopy(data, 0, this.data, 0, this.data.length);
    }
    
    /**
     * Returns the internal array itself, so writes to it change this table.
     */
    public byte[] getBytes() {
        return data;
    }
    
    public int getUserNumber() {
        // Bytes 2-3 hold the user number, high byte first, decoded by UtilData.byteArrayToInt.
        return UtilData.byteArrayToInt(new byte[] { data[2], data[3] });
    }    
    
    public void setUserNumber( int userNumber ) {
        // Only the low 16 bits survive: 0x1234 stores 0x12 and 0x34, while 0x10005 stores 0x00 and
        // 0x05.
        data[2] = (byte)((userNumber >>> 8));
        data[3] = (byte)((userNumber & 0x000000FF));
    }    

    public int getNetAddress() {
        // Masking with 0xFF turns the signed byte into 0-255, so a stored 0xC8 reads as 200
        // instead of -56.
        return (int)(data[4] & 0x000000FF);
    }    
    
    public void setNetAddress( int netAddress ) {
        data[4] = (byte)((netAddress & 0x000000FF));
    }    

    public ClassType getClassType() {
        // The signed byte widens to int before lookup; every ClassType code is below 0x80, so this
        // matches, and any other byte gives null.
        return ClassType.get(data[5]);
    }
    
    public void setClassType( ClassType classType ) {
        data[5] = (byte)((classType.getCode() & 0x000000FF));
    }    

    public boolean getM1Global() {
        // Only a byte of exactly 1 reads as true; 2 or 0xFF read as false.
        return (data[6] == 1);
    }

    public void setM1Global( boolean M1Global ) {
        data[6] = (byte)(((M1Global?1:0) & 0x000000FF));
    }    
    
    public boolean getM2Global() {
        return (data[7] == 1);
    }

    public void setM2Global( boolean M2Global ) {
        data[7] = (byte)(((M2Global?1:0) & 0x000000FF));
    }    
    
    public boolean getTRGlobal() {
        return (data[8] == 1);
    }

    public void setTRGlobal( boolean TRGlobal ) {
        data[8] = (byte)(((TRGlobal?1:0) & 0x000000FF));
    }    
    
    public boolean getUNGlobal() {
        return (data[9] == 1);
    }

    public void setUNGlobal( boolean UNGlobal ) {
        data[9] = (byte)(((UNGlobal?1:0) & 0x000000FF));
    }    
    
    public boolean getSECGlobal() {
        return (data[10] == 1);
    }

    public void setSECGlobal( boolean SECGlobal ) {
        data[10] = (byte)(((SECGlobal?1:0) & 0x000000FF));
    }    
    
    public int getOpenTime() {
        return (int)(data[11] & 0x000000FF);
    }    
    
    public void setOpenTime( int openTime ) {
        // Values above 255 keep only the low byte: setOpenTime(300) stores 44, which getOpenTime
        // then returns.
        data[11] = (byte)((openTime & 0x000000FF));
    }    
    
    public int getSensorTime() {
        return (int)(data[12] & 0x000000FF);
    }    
    
    public void setSensorTime( int sensorTime ) {
        data[12] = (byte)((sensorTime & 0x000000FF));
    }    
    
    public int getAuxTime() {
        return (int)(data[13] & 0x000000FF);
    }    
    
    public void setAuxTime( int auxTime ) {
        data[13] = (byte)((auxTime & 0x000000FF));
    }    
    
    public AlarmType getAlarmType() {
        // Alarm type sits at byte 15, skipping byte 14.
        return AlarmType.get(data[15]);
    }
    
    public void setAlarmType( AlarmType alarmType ) {
        data[15] = (byte)((alarmType.getCode() & 0x000000FF));
    }    

    public Mode getMode() {
        return Mode.get(data[16]);
    }
    
    public void setMode( Mode mode ) {
        data[16] = (byte)((mode.getCode() & 0x000000FF));
    }    

    public Protocol getProtocol() {
        return Protocol.get(data[17]);
    }
    
    public void setProtocol( Protocol protocol ) {
        data[17] = (byte)((protocol.getCode() & 0x000000FF));
    }    

    public int getLongCode() {
        return (int)(data[18] & 0x000000FF);
    }    
    
    public void setLongCode( int longCode ) {
        data[18] = (byte)((longCode & 0x000000FF));
    }    
    
    public State getState() {
        return State.get(data[19]);
    }
    
    public void setState( State state ) {
        data[19] = (byte)((state.getCode() & 0x000000FF));
    }    
    

	/**
	 * Clase de dispositivo.
	 */
	public enum ClassType {
		CLASS1(0x00), 
		CLASS3(0x01);

		/**
		 * Filled once per constant, keyed by code, so get returns null for unlisted codes such as
		 * 0x02.
		 */
		private static final Map<Integer, ClassType> lookup = new HashMap<Integer, ClassType>();

		static {
			for (ClassType s : EnumSet.allOf(ClassType.class))
				lookup.put(s.getCode(), s);
		}

		public static ClassType get(int code) {
			return lookup.get(code);
		}

		private final int code;

		ClassType(int code) {
			this.code = code;
		}

		public final int getCode() {
			return this.code;
		}
	}

	/**
	 * Tipo de alarma.
	 */
	public enum AlarmType {
		DEFAULT(0x01), 
		LEFTOPEN(0x02), 
		FORCEOPEN(0x03), 
        UNKNOW(0x04);

		private static final Map<Integer, AlarmType> lookup = new HashMap<Integer, AlarmType>();

		static {
			for (AlarmType s : EnumSet.allOf(AlarmType.class)) {
				lookup.put(s.getCode(), s);
			}
		}

		public static AlarmType get(int code) {
			return lookup.get(code);
		}

		private final int code;
		AlarmType(int code) {
			this.code = code;
		}

		public final int getCode() {
			return this.code;
		}
	};

	/**
	 * Modo de funcionamiento.
	 */
	public enum Mode {
		/**
		 * Codes are the byte values stored at offset 16; STANDARD is 0x02 and SECURITY 0x01, not
		 * declaration order.
		 */
		STANDARD(0x02), 
		SECURITY(0x01);

		private static final Map<Integer, Mode> lookup = new HashMap<Integer, Mode>();

		static {
			for (Mode s : EnumSet.allOf(Mode.class)) {
				lookup.put(s.getCode(), s);
			}
        }

		public static Mode get(int code) {
			return lookup.get(code);
		}

		private final int code;

		Mode(int code) {
			this.code = code;
		}

		public final int getCode() {
			return this.code;
		}
	};

	/**
	 * Tipo de lectura.
	 */
	public enum Protocol {
		WIEGAND(0x00), 
		DT_CK(0x01);

		private static final Map<Integer, Protocol> lookup = new HashMap<Integer, Protocol>();

		static {
			for (Protocol s : EnumSet.allOf(Protocol.class)) {
				lookup.put(s.getCode(), s);
			}
        }

		public static Protocol get(int code) {
			return lookup.get(code);
		}

		private final int code;

		Protocol(int code) {
			this.code = code;
		}

		public final int getCode() {
			return this.code;
		}
    };

	/**
	 * Estados de operación del terminal.
	 */
	public enum State {
		/**
		 * Codes run consecutively from 0x00 to 0x0A and are matched against byte 19.
		 */
		STATE_INIT_SYS(0x00), 
        STATE_NOTSTARTED(0x01), 
        STATE_IDLE(0x02), 
        STATE_PROG(0x03), 
        STATE_UNLOCK(0x04), 
        STATE_TRADES(0x05), 
        STATE_TEST(0x06), 
        STATE_LOCKED(0x07), 
        STATE_SECURITY(0x08),
		STATE_CLASSIII(0x09), 
        STATE_LAST(0x0A);

		private static final Map<Integer, State> lookup = new HashMap<Integer, State>();

		static {
			for (State s : EnumSet.allOf(State.class)) {
				lookup.put(s.getCode(), s);
			}
        }

		public static State get(int code) {
			return lookup.get(code);
		}

		private final int code;

		State(int code) {
			this.code = code;
		}

		public final int getCode() {
			return this.code;
		}
    };
    
}
