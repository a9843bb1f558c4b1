/*
 * Holds one finger's 10-byte user record and reads or writes its fields in place: byte 0 is
 * fingers per user, bytes 1 to 6 an aux code, bytes 7 and 8 two outputs, and byte 9 the
 * prox-or-keyboard mode. The aux code is filled either as a card number packed two digits per byte
 * or as keypad digits stored as values 0 to 9, and each form is read back by its matching getter.
 * getBytes hands out the backing array itself, so changes made through it change this object.
 */
package com.bravoto.protocol.firm.v1_1;

import java.security.InvalidParameterException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the 10 bytes of user data for a finger:
 * - 1 byte finger per user
 * - 6 byte auxiliar code
 * - 2 byte output for finger (1 byte each)
 * - 1 byte: proximity card, keyboard or only finger
 * 
 * Bravoto v1.1
 * 
 */
public class UserData {

	private byte[] data;

	public UserData() {
		data = new byte[10];
	}

	/**
	 * Copies the caller's array, so later changes to that array do not reach this object; any
	 * length other than 10 throws InvalidParameterException.
	 */
	public UserData(byte[] data) {
		if (data.length != 10)
			throw new InvalidParameterException("User data must have 10 bytes length");

		this.data = new byte[10];
		System.arraycopy(data, 0, this.data, 0, this.data.length);
	}

	public byte[] getBytes() {
		return data;
	}

	public int getFingerPerUser() {
		return data[0] & 0xFF;
	}

	/**
	 * Keeps only the low 8 bits, so 300 is stored as 44.
	 */
	public void setFingerPerUser(int fpu) {
		int raw = fpu & 0xFF;
		data[0] = (byte)raw;
	}

	public byte[] getAuxCode() {
		byte[] auxCode = new byte[6];
		System.arraycopy(data, 1, auxCode, 0, auxCode.length);
		return auxCode;
	}
	
	/**
	 * Adds '0' to each of the six aux bytes, turning stored values 0 to 9 into ASCII digits for
	 * the keyboard code getters.
	 */
	public byte[] getAuxCodeNoAscii() {
		byte[] auxCode = new byte[6];
		System.arraycopy(data, 1, auxCode, 0, auxCode.length);
		// Se actualiza al valor real (se sumó su valor ascci (48)
		if (auxCode != null){
			for (int i=0; i<auxCode.length; i++){
				auxCode[i] = (byte) (auxCode[i] + (byte)'0');
			}
		}
		return auxCode;
	}

	/**
	 * Writes auxCode.length bytes starting at byte 1, so at most 6 bytes stay within the aux
	 * field.
	 */
	public void setAuxCode(byte[] auxCode) {
		System.arraycopy(auxCode, 0, data, 1, auxCode.length);
	}

	public OutputFing getOutputFing1() {
		return OutputFing.get((int)data[7]);
	}

	public void setOutputFing1(OutputFing of) {
		data[7] = (byte)of.getCode();;
	}

	public OutputFing getOutputFing2() {
		return OutputFing.get((int)data[8]);
	}

	public void setOutputFing2(OutputFing of) {
		data[8] = (byte)of.getCode();;
	}
		
	public ProxOrKeyb getProxOrKeyb() {
		return ProxOrKeyb.get((int)data[9]);
	}

	public void setProxOrKeyb(ProxOrKeyb pok) {
		data[9] = (byte)pok.getCode();
	}

	public String getProximityCardCode(){
		byte[] codgoLlave = this.getAuxCode();
		String cadena = "";
		for(int i=0;i<5;i++){
			int parteAlta = (codgoLlave[i]>>4)&0x0F;
			int parteBaja = codgoLlave[i]&0x0F;
			cadena += Integer.toString(parteAlta) + Integer.toString(parteBaja);
		}
		cadena = cadena.substring(1)+"0";
		return cadena;
	}
	
	/**
	 * Pads the code on the right with zeros to 10 characters, keeps its first 9 behind a leading
	 * 0, and parses each pair as hex into five bytes: 1234567890 becomes 0123456789, then 01 23 45
	 * 67 89. The sixth aux byte keeps its value, and getProximityCardCode reverses this.
	 */
	public void setProximityCardCode(String codigo){
		byte[] codgoLlave = new byte[5];
		String codigo_10d = "";
		int longitud = codigo.length();
		codigo_10d = codigo;
		for (int i = 0; i < 10-longitud; i++)
		{
			codigo_10d+="0";
		}
		codigo_10d = "0" + codigo_10d.substring(0,9);
		int cont = 0;
		for (int i = 0; i < codigo_10d.length(); i+=2)
		{
			char primero= codigo_10d.charAt(i);
			char segundo = codigo_10d.charAt(i+1);
			
			String byte_str = String.valueOf(primero)+ String.valueOf(segundo);
			int bytesHex = Integer.parseInt(byte_str, 16);
			codgoLlave[cont] = (byte)bytesHex;
			cont++;
		}
		this.setAuxCode(codgoLlave);
	}
	
	/**
	 * Subtracts '0' from each byte of the caller's array in place, then stores that array as the
	 * aux code.
	 */
	public void setCodgoTeclado(byte[] codigo){
		if (codigo != null){
			for (int i=0; i<codigo.length; i++){
				codigo[i] = (byte) (codigo[i] - (byte)'0');
				this.setAuxCode(codigo);
			}
		}
	}
	
	public String getKeyboard6Code(){
		byte[] codigo = this.getAuxCodeNoAscii();
		String code = new String(codigo);
		return code;
	}
	
    public String getKeyboard4Code() {
	  byte[] codigo = this.getAuxCodeNoAscii();
      String code = new String(codigo, 0, 4);
      return code;
    }
	  
	public enum OutputFing {
		NONE(0),
		RELAY(1),
		AUX_OUTPUT(2),
		BOTH(3);

		private final int code;
		public static OutputFing get(int _code) { return lookup.get(_code); }
		private static final Map<Integer,OutputFing> lookup =
				new HashMap<Integer,OutputFing>();
		static {
			for(OutputFing s : EnumSet.allOf(OutputFing.class))
				lookup.put(s.getCode(), s);
		}

		private OutputFing(int _code) { this.code = _code; }
		public final int getCode() { return code; }
	}

	public enum ProxOrKeyb {
		KEYBOARD(0),
		PROXIMITY_CARD(1),
		ONLY_FINGER(3);

		private final int code;
		public static ProxOrKeyb get(int _code) { return lookup.get(_code); }
		private static final Map<Integer,ProxOrKeyb> lookup =
				new HashMap<Integer,ProxOrKeyb>();
		static {
			for(ProxOrKeyb s : EnumSet.allOf(ProxOrKeyb.class))
				lookup.put(s.getCode(), s);
		}

		private ProxOrKeyb(int _code) { this.code = _code; }
		public final int getCode() { return code; }
	}

}
