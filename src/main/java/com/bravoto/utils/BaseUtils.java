/*
 * Static helpers that share no state: unsigned byte values, string joining, Java serialization,
 * adding days to a date and copying files.
 */
package com.bravoto.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BaseUtils {

    /**
     * Value of a byte read as unsigned: -1 (0xff) gives 255.
     */
    public static int byteSinSingo(int b) {
        // Keeps only the low 8 bits: -128 gives 128, and 300 (0x12C) gives 44 (0x2C).
        return b & 0xFF;
    }

    /**
     * Appends valor to cadena with the separator between them; an empty or null cadena gives
     * valor alone.
     */
    public static String ConcatenaCadena(String cadena, String valor, String separador) {
        // Only cadena is checked. ("a", "b", ",") gives "a,b"; ("", "b", ",") gives "b".
        if (cadena == null || cadena.isEmpty()) {
            return valor;
        }
        return cadena + separador + valor;
    }

    /**
     * Joins the toString of every element with the separator.
     */
    public static String listToString(List lista, String separador) {
        StringBuilder sb = new StringBuilder();
        // A null list gives "". Null elements print as "null".
        if (lista != null) {
            for (Object o : lista) {
                // The separator is added only once text exists, so a leading element that prints
                // as empty gets no separator: ["", "x"] gives "x".
                if (sb.length() > 0) {
                    sb.append(separador);
                }
                sb.append(o);
            }
        }
        return sb.toString();
    }

    /**
     * Java serialization of the object into a byte array.
     */
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        // The object and everything it references must be Serializable, or writeObject throws
        // NotSerializableException.
        oos.writeObject(obj);
        // Closing flushes the stream's buffered bytes into bos; reading bos before this could give
        // incomplete data.
        oos.close();
        return bos.toByteArray();
    }

    /**
     * The date moved by the given number of days (negative goes back).
     */
    public static Date sumarDiasFecha(Date fecha, int dias) {
        // Uses the default time zone and locale; a null date makes setTime throw.
        Calendar cal = Calendar.getInstance();
        cal.setTime(fecha);
        // Adding days rolls over months and years, so adding 1 to the last day of a year gives the
        // first day of the next year.
        cal.add(Calendar.DAY_OF_YEAR, dias);
        return cal.getTime();
    }

    /**
     * Copies the source file over the destination file.
     */
    public static void FileCopy(String origen, String destino) throws IOException {
        // An existing destination is replaced; a missing source or missing destination folder
        // makes the copy throw.
        Files.copy(new File(origen).toPath(), new File(destino).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
