/*
 * Answers reader frames on one serial line for every address given on the command line, keeping
 * all reader state in memory. main reads the optional -v1 flag, the port and the addresses, opens
 * the port for both reading and writing, and starts a daemon console thread. It then loops in
 * leerTramas on the main thread, which resynchronises on 0xAA and checks the XOR. leerTramas
 * passes requests from 0x80 to known addresses to atender, and enviar frames the reply with
 * command + 1. Both threads take the class monitor before touching state, and enviar is static
 * synchronized on that same monitor, so replies and console events never interleave on the line.
 */
package stubs.reader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for the fingerprint readers (a device stand-in, not the maker's firmware). It was
 * written only from this program's own code (Protocolo2Impl, Protocolo1Impl, FRProtocolBase,
 * FingerReaderFrame, protocol/firm and protocol/firm/v1_1 messages, FrmxDriverSerial) and answers,
 * from in-memory state, the frames of one or more reader addresses sharing one serial line.
 *
 * Frame: AA, length hi, length lo (= 6 + data bytes), destination, source, command, data...,
 * XOR of every earlier byte. Requests come from 0x80; replies go to 0x80 from the reader's
 * address with command = request + 1 and at least one data byte.
 *
 * Usage: java stubs/reader/LectorSimulado.java [-v1] PORT ADDR [ADDR...]
 *   PORT  a serial device or the other end of a socat pty pair (e.g. /tmp/ttyS91)
 *   -v1   answer the payloads of project version 1 (default: version 2, protocol/firm/v1_1)
 * Commands on stdin (one a line), see ayuda().
 *
 * Captured templates: 388 bytes, the same each time for the same finger; the first 8 bytes
 * ("DEDO0001" for finger 1) tell the finger, which is what the stand-in ComparadorHuellas compares.
 */
public class LectorSimulado {

    static final int PC = 0x80;
    static final int TAM_PLANTILLA = 388;
    static final int USUARIOS_POR_PAQUETE = 128;

    static boolean v1 = false;
    static final Map<Integer, Lector> lectores = new TreeMap<>();
    static OutputStream salida;
    /** Finger on the sensor for the next capture; 0 = none (the capture fails). */
    static int dedo = 1;

    static class Usuario {
        int nid;
        int global = 0xFFFF;
        byte[] plantilla1;
        byte[] plantilla2;
        byte[] datos = new byte[10];
    }

    static class Lector {
        int dir;
        byte[] tabla = new byte[32];
        TreeMap<Integer, Usuario> usuarios = new TreeMap<>();
        boolean incidencias = true;

        Lector(int dir) {
            this.dir = dir;
            if (v1) {
                // FingerReaderFrame PARAM_*: 4 address, 5 class, 10-12 times, 13 fingers per user, 14 aux type
                tabla[4] = (byte) dir;
                tabla[10] = 5;
                tabla[11] = 10;
                tabla[12] = 5;
                tabla[13] = 2;
                tabla[14] = 1;
            } else {
                // SystemParameterTable: 4 address, 5 class, 11-13 times, 15 alarm, 16 mode, 17 protocol, 18 code length, 19 state
                tabla[4] = (byte) dir;
                tabla[11] = 5;
                tabla[12] = 10;
                tabla[13] = 5;
                tabla[15] = 1;  // AlarmType.DEFAULT
                tabla[16] = 2;  // Mode.STANDARD
                tabla[17] = 0;  // Protocol.WIEGAND
                tabla[18] = 6;
                tabla[19] = 2;  // State.STATE_IDLE
            }
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        if (!a.isEmpty() && a.get(0).equals("-v1")) {
            v1 = true;
            a.remove(0);
        }
        if (a.size() < 2) {
            System.err.println("uso: java stubs/reader/LectorSimulado.java [-v1] PUERTO DIRECCION [DIRECCION...]");
            System.exit(2);
        }
        for (String s : a.subList(1, a.size())) {
            int dir = Integer.parseInt(s);
            lectores.put(dir, new Lector(dir));
        }
        InputStream entrada = new FileInputStream(a.get(0));
        salida = new FileOutputStream(a.get(0));
        log("lector simulado (protocolo " + (v1 ? "1" : "2") + ") en " + a.get(0) + ", direcciones " + lectores.keySet());
        Thread consola = new Thread(LectorSimulado::consola, "consola");
        consola.setDaemon(true);
        consola.start();
        leerTramas(entrada);
    }

    // ---------------------------------------------------------------- line

    static void leerTramas(InputStream in) throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) {
                log("fin de la linea serie");
                return;
            }
            if (b != 0xAA) {
                continue;
            }
            int lh = leer(in), ll = leer(in);
            int longitud = (lh << 8) | ll;
            if (longitud < 6) {
                continue;
            }
            byte[] trama = new byte[longitud + 1];
            trama[0] = (byte) 0xAA;
            trama[1] = (byte) lh;
            trama[2] = (byte) ll;
            for (int i = 3; i < trama.length; i++) {
                trama[i] = (byte) leer(in);
            }
            if (xor(trama, trama.length - 1) != trama[trama.length - 1]) {
                log("trama con checksum erroneo descartada: " + hex(trama));
                continue;
            }
            int da = trama[3] & 0xFF, sa = trama[4] & 0xFF, cmd = trama[5] & 0xFF;
            byte[] datos = Arrays.copyOfRange(trama, 6, trama.length - 1);
            Lector l = lectores.get(da);
            if (sa != PC || l == null) {
                continue;
            }
            byte[] respuesta;
            try {
                synchronized (LectorSimulado.class) {
                    respuesta = atender(l, cmd, datos);
                }
            } catch (RuntimeException e) {
                log("peticion no valida " + hex(trama) + ": " + e);
                continue;
            }
            log("<- " + da + " cmd " + String.format("%02X", cmd) + " (" + datos.length + " bytes)"
                    + (respuesta == null ? " sin respuesta" : " -> " + String.format("%02X", cmd + 1) + " (" + respuesta.length + " bytes)"));
            if (respuesta != null) {
                enviar(l.dir, cmd + 1, respuesta);
            }
        }
    }

    static int leer(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("fin de la linea serie");
        }
        return b;
    }

    static synchronized void enviar(int origen, int cmd, byte[] datos) throws IOException {
        int longitud = 6 + datos.length;
        byte[] trama = new byte[longitud + 1];
        trama[0] = (byte) 0xAA;
        trama[1] = (byte) (longitud >>> 8);
        trama[2] = (byte) longitud;
        trama[3] = (byte) PC;
        trama[4] = (byte) origen;
        trama[5] = (byte) cmd;
        System.arraycopy(datos, 0, trama, 6, datos.length);
        trama[trama.length - 1] = xor(trama, trama.length - 1);
        salida.write(trama);
        salida.flush();
    }

    static byte xor(byte[] b, int n) {
        byte x = 0;
        for (int i = 0; i < n; i++) {
            x ^= b[i];
        }
        return x;
    }

    // ---------------------------------------------------------------- commands

    /**
     * @return reply data for command cmd + 1, or null when the command gets no reply.
     */
    static byte[] atender(Lector l, int cmd, byte[] d) {
        switch (cmd) {
            case 0x00: // format system: parameter table in, users cleared
                if (d.length == 32) {
                    l.tabla = d.clone();
                }
                l.usuarios.clear();
                return new byte[]{0};
            case 0x02: // write system parameters
                if (d.length != 32) {
                    return new byte[]{(byte) 0xFF};
                }
                l.tabla = d.clone();
                return new byte[]{0};
            case 0x04: // read system parameters
                return l.tabla.clone();
            case 0x06: // add first template (776 bytes); version 2 has a check flag before it
            case 0x08: { // add second template (388 bytes)
                int nid = u16(d, 0), global = u16(d, 2);
                int desde = v1 ? 4 : 5;
                int tam = cmd == 0x06 ? 2 * TAM_PLANTILLA : TAM_PLANTILLA;
                byte estado;
                Usuario u = l.usuarios.get(nid);
                if (d.length != desde + tam) {
                    estado = (byte) 0xFC;       // UNKNOWN_ERROR
                } else if (cmd == 0x06 && u != null && u.global != global) {
                    estado = (byte) 0xFE;       // USREXISTS_ERR: the NID belongs to another user
                } else {
                    if (u == null || cmd == 0x06) {
                        u = new Usuario();
                        u.nid = nid;
                        l.usuarios.put(nid, u);
                    }
                    u.global = global;
                    byte[] t = Arrays.copyOfRange(d, desde, desde + tam);
                    if (cmd == 0x06) {
                        u.plantilla1 = t;
                    } else {
                        u.plantilla2 = t;
                    }
                    estado = 0;
                }
                return new byte[]{d[0], d[1], d[2], d[3], estado};
            }
            case 0x0A: { // delete user
                Usuario u = l.usuarios.remove(u16(d, 0));
                return new byte[]{d[0], d[1], d[2], d[3], (byte) (u != null ? 0x00 : 0x69)};
            }
            case 0x0C: // read first template
            case 0x0E: { // read second template
                Usuario u = l.usuarios.get(u16(d, 0));
                byte[] t = u == null ? null : (cmd == 0x0C ? u.plantilla1 : u.plantilla2);
                int global = u == null ? 0xFFFF : u.global;
                byte[] r = new byte[5 + (t == null ? 0 : t.length)];
                r[0] = d[0];
                r[1] = d[1];
                r[2] = (byte) (global >>> 8);
                r[3] = (byte) global;
                r[4] = (byte) (t == null ? 0x69 : 0x00);   // NOT_FOUND / NO_ERROR
                if (t != null) {
                    System.arraycopy(t, 0, r, 5, t.length);
                }
                return r;
            }
            case 0x10: { // make global: give the NID a global id
                Usuario u = l.usuarios.get(u16(d, 0));
                if (u != null) {
                    u.global = u16(d, 2);
                }
                return new byte[]{d[0], d[1], d[2], d[3], (byte) (u != null ? 0x00 : 0xFF)};
            }
            case 0x12: { // finger list, in packages
                int paquete = d[2] & 0xFF;
                List<Usuario> todos = new ArrayList<>(l.usuarios.values());
                int desde = Math.min(paquete * USUARIOS_POR_PAQUETE, todos.size());
                List<Usuario> estos = todos.subList(desde, Math.min(desde + USUARIOS_POR_PAQUETE, todos.size()));
                byte[] r = new byte[5 + 4 * estos.size()];
                r[0] = (byte) (todos.size() >>> 8);
                r[1] = (byte) todos.size();
                r[2] = (byte) paquete;
                r[3] = (byte) estos.size();
                r[4] = 0;
                for (int i = 0; i < estos.size(); i++) {
                    Usuario u = estos.get(i);
                    int id = u.nid;
                    if (v1) {   // version 1: top 4 bits hold the number of templates
                        int huellas = (u.plantilla1 != null ? 1 : 0) + (u.plantilla2 != null ? 1 : 0);
                        id = (huellas << 12) | (u.nid & 0x0FFF);
                    }
                    r[5 + 4 * i] = (byte) (id >>> 8);
                    r[6 + 4 * i] = (byte) id;
                    r[7 + 4 * i] = (byte) (u.global >>> 8);
                    r[8 + 4 * i] = (byte) u.global;
                }
                return r;
            }
            case 0x14: { // finger collect: [type, status, 388-byte template]
                int tipo = d.length > 0 ? d[0] : 1;
                if (dedo <= 0) {
                    return new byte[]{(byte) tipo, (byte) 0xFF};
                }
                // Every capture of the same finger returns identical bytes built from the finger
                // number, whereas a physical sensor gives slightly different data on each capture
                // of one finger.
                byte[] r = new byte[2 + TAM_PLANTILLA];
                r[0] = (byte) tipo;
                System.arraycopy(plantilla(dedo), 0, r, 2, TAM_PLANTILLA);
                return r;
            }
            case 0x16: { // write user data (10 bytes)
                int nid = u16(d, 0);
                Usuario u = l.usuarios.get(nid);
                if (u == null) {
                    u = new Usuario();
                    u.nid = nid;
                    l.usuarios.put(nid, u);
                }
                u.global = u16(d, 2);
                u.datos = Arrays.copyOfRange(d, 4, 14);
                return new byte[]{d[0], d[1], d[2], d[3], 0};
            }
            case 0x18: { // read user data
                Usuario u = l.usuarios.get(u16(d, 0));
                byte[] r = new byte[15];
                r[0] = d[0];
                r[1] = d[1];
                int global = u == null ? u16(d, 2) : u.global;
                r[2] = (byte) (global >>> 8);
                r[3] = (byte) global;
                if (u == null) {
                    r[4] = (byte) 0xFF;
                } else {
                    System.arraycopy(u.datos, 0, r, 5, 10);
                }
                return r;
            }
            case 0x30: // block (00 = on, FF = off)
                return conEstado(l, d, 7);
            case 0x32: // trade (free access)
                return conEstado(l, d, 5);
            case 0x34: // door unlock
                return conEstado(l, d, 4);
            case 0x36: // security
                if (!v1 && d.length > 0) {
                    l.tabla[16] = (byte) (d[0] == 0 ? 1 : 2);   // Mode.SECURITY / Mode.STANDARD
                }
                return conEstado(l, d, 8);
            case 0x42: // incidences on/off
                l.incidencias = d.length > 0 && d[0] != 0;
                return new byte[]{0};
            case 0x88: { // status: boot version at 1-2, service version at 15-16, dates zero
                byte[] r = new byte[29];
                r[0] = (byte) l.dir;
                r[1] = 1;
                r[2] = 0;
                r[15] = 1;
                r[16] = (byte) (v1 ? 0 : 1);
                return r;
            }
            case 0x94: // version 1 transmit to the finger module; inner '@' frame, 0x17 = delete all
                if (d.length > 3 && d[2] == '@' && d[3] == 0x17) {
                    l.usuarios.clear();
                }
                return new byte[]{0};
            case 0x96: // test (LEDs, buzzer): echo
                return d.length > 0 ? d.clone() : new byte[]{0};
            default:    // e.g. 0x86 change mode, which nobody waits an answer for
                return null;
        }
    }

    /**
     * Echo of the operation byte plus OK; 00 switches the state on, anything else back to idle.
     */
    static byte[] conEstado(Lector l, byte[] d, int estado) {
        byte op = d.length > 0 ? d[0] : (byte) 0xFF;
        if (!v1) {
            l.tabla[19] = (byte) (op == 0 ? estado : 2);
        }
        return new byte[]{op, 0};
    }

    static int u16(byte[] d, int i) {
        return d.length > i + 1 ? ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF) : 0;
    }

    /**
     * The 388-byte template of finger n: "DEDO" + 4 digits, then bytes that depend on n only.
     */
    static byte[] plantilla(int n) {
        byte[] t = new byte[TAM_PLANTILLA];
        byte[] cabecera = String.format("DEDO%04d", n).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(cabecera, 0, t, 0, cabecera.length);
        for (int i = cabecera.length; i < t.length; i++) {
            t[i] = (byte) (n * 31 + i * 7);
        }
        return t;
    }

    // ---------------------------------------------------------------- console

    static void ayuda() {
        System.err.println("ordenes:\n"
                + "  dedo N                  dedo en el sensor para las capturas (0 = ninguno, la captura falla)\n"
                + "  local DIR NID DEDO [DEDO2]  usuario dado de alta en el propio lector (sin global)\n"
                + "  quitar DIR NID          el lector pierde el usuario NID\n"
                + "  lista                   estado de los lectores\n"
                + "  abrir DIR NID           evento: puerta abierta por el usuario NID\n"
                + "  boton DIR               evento: apertura por pulsador\n"
                + "  programa DIR NID        evento: acceso a programacion por el usuario NID\n"
                + "  desconocido DIR         evento: huella no registrada\n"
                + "  puerta DIR abierta|cerrada|dejada|forzada   evento: estado de la puerta\n"
                + "  teclado DIR CODIGO      evento: codigo de teclado no valido\n"
                + "  tarjeta DIR CODIGO      evento: tarjeta de proximidad no valida");
    }

    static void consola() {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        String linea;
        try {
            while ((linea = r.readLine()) != null) {
                String[] p = linea.trim().split("\\s+");
                if (p[0].isEmpty()) {
                    continue;
                }
                try {
                    synchronized (LectorSimulado.class) {
                        orden(p);
                    }
                } catch (RuntimeException | IOException e) {
                    log("orden no valida: " + linea + " (" + e + ")");
                    ayuda();
                }
            }
        } catch (IOException e) {
            log("consola: " + e);
        }
    }

    static void orden(String[] p) throws IOException {
        switch (p[0]) {
            case "dedo":
                dedo = Integer.parseInt(p[1]);
                log("dedo en el sensor: " + dedo);
                return;
            case "lista":
                for (Lector l : lectores.values()) {
                    log("lector " + l.dir + " incidencias=" + l.incidencias + " tabla=" + hex(l.tabla));
                    for (Usuario u : l.usuarios.values()) {
                        log("  nid=" + u.nid + " global=" + (u.global == 0xFFFF ? -1 : u.global)
                                + " plantilla1=" + nombre(u.plantilla1) + " plantilla2=" + nombre(u.plantilla2)
                                + " datos=" + hex(u.datos));
                    }
                }
                return;
            case "ayuda":
                ayuda();
                return;
            default:
                break;
        }
        Lector l = lectores.get(Integer.parseInt(p[1]));
        if (l == null) {
            throw new IllegalArgumentException("direccion desconocida " + p[1]);
        }
        switch (p[0]) {
            case "local": {
                Usuario u = new Usuario();
                u.nid = Integer.parseInt(p[2]);
                byte[] t = plantilla(Integer.parseInt(p[3]));
                u.plantilla1 = new byte[2 * TAM_PLANTILLA];
                System.arraycopy(t, 0, u.plantilla1, 0, TAM_PLANTILLA);
                System.arraycopy(t, 0, u.plantilla1, TAM_PLANTILLA, TAM_PLANTILLA);
                u.datos[0] = 1;
                u.datos[7] = 1;     // OutputFing.RELAY
                u.datos[8] = 2;     // OutputFing.AUX_OUTPUT
                u.datos[9] = 3;     // ProxOrKeyb.ONLY_FINGER
                if (p.length > 4) {
                    u.plantilla2 = plantilla(Integer.parseInt(p[4]));
                    u.datos[0] = 2;
                    u.datos[8] = 1;
                }
                l.usuarios.put(u.nid, u);
                log("usuario local nid=" + u.nid + " en lector " + l.dir);
                return;
            }
            case "quitar":
                log(l.usuarios.remove(Integer.parseInt(p[2])) != null ? "usuario quitado" : "no existe ese nid");
                return;
            case "abrir":
                evento(l, 0x01, idsUsuario(l, p[2]));
                return;
            case "boton":
                evento(l, 0x04, new byte[6]);
                return;
            case "programa":
                evento(l, 0x05, idsUsuario(l, p[2]));
                return;
            case "desconocido":
                evento(l, 0x02, new byte[]{(byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0});
                return;
            case "puerta": {
                int c = Arrays.asList("abierta", "cerrada", "dejada", "forzada").indexOf(p[2]);
                if (c < 0) {
                    throw new IllegalArgumentException(p[2]);
                }
                evento(l, 0x03, new byte[]{(byte) (0x31 + c), 0, 0, 0, 0, 0});
                return;
            }
            case "teclado": {
                byte[] e = new byte[6];
                for (int i = 0; i < 6 && i < p[2].length(); i++) {
                    e[i] = (byte) (p[2].charAt(i) - '0');
                }
                evento(l, 0x22, e);
                return;
            }
            case "tarjeta": {
                // digits d1..d9 as "0d1 d2d3 d4d5 d6d7 d8d9", as TransmitEvent.getProximityCardCode reads them
                String c = (p[2] + "0000000000").substring(0, 10);
                String s = "0" + c.substring(0, 9);
                byte[] e = new byte[6];
                for (int i = 0; i < 5; i++) {
                    e[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
                }
                evento(l, 0x21, e);
                return;
            }
            default:
                throw new IllegalArgumentException(p[0]);
        }
    }

    /** NID and global id of a stored user (global -1 if the NID is not stored). */
    static byte[] idsUsuario(Lector l, String nidTexto) {
        int nid = Integer.parseInt(nidTexto);
        Usuario u = l.usuarios.get(nid);
        int global = u == null ? 0xFFFF : u.global;
        return new byte[]{(byte) (nid >>> 8), (byte) nid, (byte) (global >>> 8), (byte) global, 0, 0};
    }

    /** Unsolicited event 0x44: type and 6 event bytes, sent only while incidences are on. */
    static void evento(Lector l, int tipo, byte[] seis) throws IOException {
        if (v1) {
            log("el protocolo 1 no tiene eventos");
            return;
        }
        if (!l.incidencias) {
            log("incidencias desactivadas en el lector " + l.dir + ": evento no enviado");
            return;
        }
        byte[] d = new byte[7];
        d[0] = (byte) tipo;
        System.arraycopy(seis, 0, d, 1, 6);
        enviar(l.dir, 0x44, d);
        log("-> evento 44 desde " + l.dir + ": " + hex(d));
    }

    // ---------------------------------------------------------------- misc

    static String nombre(byte[] t) {
        return t == null ? "-" : new String(t, 0, 8, StandardCharsets.ISO_8859_1) + "(" + t.length + ")";
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    static void log(String s) {
        System.err.println("[lector] " + s);
    }
}
