package com.bravoto.finger;

import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Espera hasta la próxima copia programada: hoy si la hora aún no ha pasado, si no mañana.
 */
public class InstallerBackupTest {

    private static long espera(Calendar hora) throws Exception {
        Method m = Installer.class.getDeclaredMethod("getTimeToBackupBBDD", int.class, int.class);
        m.setAccessible(true);
        return (Long) m.invoke(null, hora.get(Calendar.HOUR_OF_DAY), hora.get(Calendar.MINUTE));
    }

    @Test
    public void laHoraQueAunNoHaPasadoEsHoyYLaPasadaManyana() throws Exception {
        Calendar hora = Calendar.getInstance();
        hora.add(Calendar.HOUR_OF_DAY, 2);
        long t = espera(hora);
        assertTrue(String.valueOf(t), t > 2 * Installer.MILLISECS_IN_AN_HOUR - 2 * Installer.MILLISECS_IN_A_MINUTE
                && t <= 2 * Installer.MILLISECS_IN_AN_HOUR);

        hora.add(Calendar.HOUR_OF_DAY, -4);
        t = espera(hora);
        // 22 h (una hora más o menos en un cambio de horario)
        assertTrue(String.valueOf(t), t > 21 * Installer.MILLISECS_IN_AN_HOUR - 2 * Installer.MILLISECS_IN_A_MINUTE
                && t <= 23 * Installer.MILLISECS_IN_AN_HOUR);
    }
}
