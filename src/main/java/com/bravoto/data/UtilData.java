/*
 * Static helpers that turn byte arrays into numbers and readable text. Hex dumps take two steps:
 * byteToHex maps each byte to a char of the same value from 0 to 255, then stringToHex or
 * stringToHexReturnLine prints each char as two hex digits. The remaining helpers pack or slice
 * arrays and pad numeric strings with zeros on the left or right.
 */
package com.bravoto.data;

import java.lang.reflect.Array;
import java.math.BigInteger;

public class UtilData {

    /**
     * Big-endian output: 258 gives 00 00 00 00 01 02. The top two bytes come from the
     * sign-extended long, so they are 0x00 for non-negative input and 0xFF for negative input, and
     * -1 gives six 0xFF bytes.
     */
    public static byte[] to6Bytes(int i) {
        byte[] result = new byte[6];
        result[0] = (byte) ((long) i >> 40);
        result[1] = (byte) ((long) i >> 32);
        result[2] = (byte) (i >> 24);
        result[3] = (byte) (i >> 16);
        result[4] = (byte) (i >> 8);
        result[5] = (byte) (i);
        return result;
    }

    /**
     * Returns a new array of length a.length + b.length holding a's bytes followed by b's; both
     * arguments must be non-null.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = (byte[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Copies length bytes starting at pos into a new array; an IndexOutOfBoundsException is thrown
     * if pos + length runs past the end of data.
     */
    public static byte[] extractBytes(byte[] data, int pos, int length) {
        byte[] dest = new byte[length];
        System.arraycopy(data, pos, dest, 0, length);
        return dest;
    }

    /**
     * Produces lowercase pairs, each followed by a space: {0x0A, (byte)0xFF} gives "0a ff ".
     */
    public static String byteArrayToHexString(byte[] b) {
        return stringToHex(byteToHex(b));
    }

    /**
     * Same dump in uppercase, with a line break after every numbyline bytes.
     */
    public static String byteArrayToHexStringReturnLine(byte[] b, int numbyline) {
        return stringToHexReturnLine(byteToHex(b), numbyline);
    }

    /**
     * Añade al número tantos 0 por delante como sean necesarios para llegar a
     * digits cifras, sin control de error;
     * Ej. ZeroFillNumber(15, 4) = 0015.
     * @param number Entero al que se le rellena con ceros a la izquierda.
     * @param digits Número total de cifras del resultado.
     * @return String con el resultado.
     */
    public static String ZeroFillNumber(int number, int digits) {
        // For digits 4 the format becomes "%04d", so 15 gives "0015". A number wider than digits
        // is not cut, so ZeroFillNumber(12345, 3) gives "12345".
        String format = String.format("%%0%dd", digits);
        return String.format(format, number);
    }

    //-------------------------------------------------------------------------
    // Convierte un array de 2 elementos a un int sin errores
    //-------------------------------------------------------------------------

    public static int byteArrayToInt(byte[] b) {

        // BigInteger reads the bytes as a signed big-endian value and only the low 16 bits are
        // kept: {0x01, 0x02} gives 258, {0x01, 0x00, 0x05} gives 5, and {0xFF, 0xFF} becomes 65535
        // and is returned as -1. An empty array makes BigInteger throw NumberFormatException.
        BigInteger bi = new BigInteger(b);
        int ret_value = bi.intValue() & 0x0FFFF;
        if (ret_value == 0x0FFFF) //replace 65535 with -1
        {
            return -1;
        }
        return ret_value;
    }

    //-------------------------------------------------------------------------
    // Convierte un array de caracteres en cadena, sin tocar el valor.
    // Este método no convierte nada, sólo traduce el número del byte en su
    // carácter correspondiente. Si el valor de byteArray[i] es 140, se añadirá
    // Un carácter cuyo valor sea 140 a la cadena resultante.
    //-------------------------------------------------------------------------
    public static String byteToHex(byte[] b) {
        String returnString = "";
        for (int i = 0; i < b.length; i++) {
            // The 0xFF mask keeps a negative byte such as (byte)0x8C as char 140 instead of
            // sign-extending it.
            returnString += (char) (b[i] & 0xFF);
        }
        return returnString;
    }

    //-------------------------------------------------------------------------
    // Obtiene los caracteres decimales pero separados por comas
    //-------------------------------------------------------------------------
    public static String byteToIntCommaSeparated(byte[] b) {
        String returnString = "";
        for (int i = 0; i < b.length; i++) {
            // Every value carries a "(byte)" prefix and a trailing comma: {1, (byte)0xC8} gives
            // "(byte)1,(byte)200,".
            returnString += "(byte)" + (int) (b[i] & 0xFF) + ",";
        }
        return returnString;
    }

    //-------------------------------------------------------------------------
    // Traduce el valor de la cadena indicada a su valor ASCII, separa los
    // números por un espacio.
    // Ej: "A" = 41 20
    //-------------------------------------------------------------------------
    public static String stringToHex(String base) {
        StringBuffer buffer = new StringBuffer();
        int intValue = 0;
        for (int x = 0; x < base.length(); x++) {
            intValue = (int) base.charAt(x);
            // Lowercase digits; single-digit values are padded, so '\n' gives "0a ". Chars above
            // 0xFF give more than two digits.
            String hex = Integer.toHexString(intValue);
            if (hex.length() == 1) {
                // Adds the zero padding...
                buffer.append("0" + hex + " ");
            } else {
                buffer.append(hex + " ");
            }
        }
        return buffer.toString();
    }

    //-------------------------------------------------------------------------
    // Traduce el valor de la cadena indicada a su valor ASCII, separa los
    // números por un espacio.
    // Ej: "A" = 41 20
    //-------------------------------------------------------------------------
    public static String stringToHexReturnLine(String base, int size) {
        StringBuffer buffer = new StringBuffer();
        int intValue = 0;
        for (int x = 0; x < base.length(); x++) {
            // A line break goes before every size-th char except the first: with size 2, "ABC"
            // gives "41 42 \n43 ". A size of 0 makes the modulo throw ArithmeticException.
            if ((x % size) == 0 && x != 0) {
                buffer.append("\n");
            }
            intValue = (int) base.charAt(x);
            String hex = Integer.toHexString(intValue).toUpperCase();
            if (hex.length() == 1) {
                // Adds the zero padding...
                buffer.append("0" + hex + " ");
            } else {
                buffer.append(hex + " ");
            }
        }
        return buffer.toString();
    }

    //-------------------------------------------------------------------------
    // Añade 0's a la izquierda de la cadena indicada. El resultado final de 
    // la cadena tendrá digits cifras.
    //-------------------------------------------------------------------------
    public static String ZeroFillString(String cadena, int digits) {
        // Strings already at or beyond digits are returned unchanged; "7" with digits 3 gives
        // "007".
        while (cadena.length() < digits) {
            cadena = "0" + cadena;
        }
        return cadena;
    }

    //-------------------------------------------------------------------------
    // Añade 0's a la derecha de la cadena indicada. El resultado final de 
    // la cadena tendrá digits cifras.
    //-------------------------------------------------------------------------
    public static String RigthZeroFillString(String cadena, int digits) {
        // Pads on the right instead: "7" with digits 3 gives "700".
        while (cadena.length() < digits) {
            cadena = cadena + "0";
        }
        return cadena;
    }

}
