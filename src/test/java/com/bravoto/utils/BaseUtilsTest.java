/*
 * JUnit 4 checks of BaseUtils helpers: string joining, adding days to dates, turning signed bytes
 * into unsigned values, Java serialization and file copying. Each test builds its own inputs
 * inline. The file test relies on the TemporaryFolder rule, which JUnit creates before each test
 * and deletes afterwards, so the test never touches real files.
 */
package com.bravoto.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Las reglas de BaseUtils tal como las usan sus llamadores (consecuencias del asistente, avisos de
 * borrado, caducidad de usuarios, tramas de los lectores, preferencias de administradores).
 */
public class BaseUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cadenasSeUnenConSeparadorSinEmpezarPorEl() {
        // UsuarioService parte de "" y añade nombre a nombre
        String cadena = BaseUtils.ConcatenaCadena("", "Lector 1", ",");
        cadena = BaseUtils.ConcatenaCadena(cadena, "Lector 2", ",");
        assertEquals("Lector 1,Lector 2", cadena);
        // A null starting string behaves like an empty one, so no leading separator appears.
        assertEquals("Lector 3", BaseUtils.ConcatenaCadena(null, "Lector 3", ","));

        // Elements of mixed types are accepted, and the Integer 7 shows up as its plain text.
        assertEquals("Planta1 - Lector 1, 7", BaseUtils.listToString(Arrays.asList("Planta1 - Lector 1", 7), ", "));
        // An empty list gives an empty string, not null.
        assertEquals("", BaseUtils.listToString(new ArrayList(), ", "));
    }

    @Test
    public void sumarDiasFechaCruzaMesesYAnosEnAmbosSentidos() {
        // 23:59 on the last day of 2023: adding one day must roll over both month and year and
        // keep the time of day.
        Date fin = new GregorianCalendar(2023, Calendar.DECEMBER, 31, 23, 59, 0).getTime();
        assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 1, 23, 59, 0).getTime(), BaseUtils.sumarDiasFecha(fin, 1));
        Date marzo = new GregorianCalendar(2024, Calendar.MARCH, 1).getTime();
        // 2024 is a leap year, so going back one day from 1 March must land on 29 February, not
        // 28.
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime(), BaseUtils.sumarDiasFecha(marzo, -1));
    }

    @Test
    public void bytesSinSignoSerializacionYCopia() throws Exception {
        // (byte) 0xFF is -1 as a signed byte, so the expected 255 shows that the sign is dropped;
        // likewise 0x80 (-128) must give 128.
        assertEquals(255, BaseUtils.byteSinSingo((byte) 0xFF));
        assertEquals(0x80, BaseUtils.byteSinSingo((byte) 0x80));
        assertEquals(5, BaseUtils.byteSinSingo(5));

        ArrayList administradores = new ArrayList(Arrays.asList("admin", 1));
        // Reading the bytes back with a plain ObjectInputStream shows that serialize writes the
        // standard Java serialization format; the list mixes a String and an Integer, both
        // Serializable.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(BaseUtils.serialize(administradores)));
        assertEquals(administradores, in.readObject());

        File origen = tmp.newFile("finger.properties");
        File destino = tmp.newFile("Preferences.properties");
        Files.write(origen.toPath(), "firstrun=false".getBytes("UTF-8"));
        // The target already holds other content, so the equality check shows that the copy
        // replaces it rather than appending to it.
        Files.write(destino.toPath(), "viejo".getBytes("UTF-8"));
        BaseUtils.FileCopy(origen.getPath(), destino.getPath());
        assertEquals("firstrun=false", new String(Files.readAllBytes(destino.toPath()), "UTF-8"));
    }
}
