/*
 * Drives one family of fingerprint readers over a FrmxDriver link: it builds command frames with
 * FingerReaderFrame, writes them, reads the reply through the inherited waitResponse, and checks
 * the reply's command, address and status bytes. Most operations share one pattern: connect if the
 * driver is down, write one frame, wait for the driver's default time plus OPTIMIST_TIME, and turn
 * a missing or unexpected reply into false or null. Higher-level flows combine these steps.
 * sincronizaLector pages through the reader's finger list and uploads missing users with
 * anaydirUsuarioALector. It then either downloads the extra fingers with obtenerDatosDeUsuarios or
 * deletes them with borrarHuellasDeUsuarios. detectaLector turns a system-parameter reply into a
 * new Lector, and guardarLector writes a Lector's settings back as a 32-byte block.
 */
package com.bravoto.fingerprint.auxiliar.protocolo;

import com.bravoto.core.FrmxDriver;
import com.bravoto.data.UtilData;
import com.bravoto.fingerprint.auxiliar.FRProtocolBase;
import com.bravoto.fingerprint.auxiliar.FingerReaderFrame;
import com.bravoto.fingerprint.auxiliar.ObjetoLectorCombo;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.workers.ProtocolWorkers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Every operation goes through the single driver field; a reader is chosen per call by its numeric
 * id, which is placed in the frame's address byte.
 */
public class Protocolo1Impl extends FRProtocolBase implements Protocolo {

    /**
     * Read only by checkAndReadSystemParameter, which copies it into a local Lector; the block and
     * unlock commands below do not update it.
     */
    private boolean locked = false;
    /**
     * Set only by the two-argument constructor; detectaLector attaches it as the new Lector's
     * Seccion, so readers detected through the other constructors get the default 0.
     */
    private int idSeccion;
    /**
     * Applied only in the two-argument constructor, together with parity 0.
     */
    private int baudrate = 19200;

    @Override
    public int getNumReadersPorSeccion() {
        // Fixed value of 32, independent of the driver or the connection string.
        return 32;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Builds the driver from a connection string and registers this object as its data listener;
     * baudrate and parity stay as the driver sets them.
     */
    public Protocolo1Impl(String conStr) {
        driver = getConnectorsByString(conStr);
        driver.addDataListener(this);
    }

    /**
     * Like the one-argument constructor, but also forces 19200 baud and parity 0, and records the
     * section id that detectaLector later attaches to detected readers.
     */
    public Protocolo1Impl(String conStr, int idSec) {
        this.driver = getConnectorsByString(conStr);
        driver.setParam("baudrate", baudrate);
        driver.setParam("parity", 0);
        if (driver != null) {
            driver.addDataListener(this);
        }

        this.idSeccion = idSec;
    }

    /**
     * Wraps a driver that is already built; its setup is left to the caller.
     */
    public Protocolo1Impl(FrmxDriver drv) {
        this.driver = drv;
        driver.addDataListener(this);
    }
    /**
     * Field initialisers run before any constructor body, so every method can use this bundle for
     * generated names and for the texts of the synchronisation dialog.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/fingerprint/auxiliar/Bundle");

    @Override
    public void securityLector(Integer id, boolean b) {
    }

    @Override
    public boolean bloquearLector(int idLector, boolean enable) throws Exception {
        if (!driver.isConnected()) {
            driver.connect();
        }

        System.out.println("escribiendo");
        // The reader id is cast straight to a byte, so only its low 8 bits reach the frame; 257
        // would address reader 1.
        byte[] frame_trade = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_BLOCK_READER,
                (byte) (idLector),
                new byte[]{(enable ? (byte) 0x00 : (byte) 0xFF)});

        driver.write(frame_trade);

        // Waits for the driver's default reply time plus OPTIMIST_TIME; null means nothing arrived
        // in that window.
        byte[] resp = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);

        if (resp != null) {
            System.out.println("respuesta no nula ret true...");
            return true;
        } else {
            System.out.println("sin respuesta...");
            System.out.println("aki1");
            return false;
        }

    }

    @Override
    public boolean desbloquearLector(int idLector, boolean enable) throws Exception {

        if (!driver.isConnected()) {
            driver.connect();
        }
        byte[] frame_trade = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_ENABLE_UNLOCK,
                (byte) (idLector),
                new byte[]{(enable ? (byte) 0x00 : (byte) 0xFF)});

        driver.write(frame_trade);

        byte[] resp = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);

        if (resp != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean tradeLector(int idLector, boolean enable) throws Exception {
        if (!driver.isConnected()) {
            driver.connect();
        }

        byte[] frame_trade = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_ENABLE_TRADE,
                (byte) (idLector),
                new byte[]{(enable ? (byte) 0x00 : (byte) 0xFF)});

        driver.write(frame_trade);
        byte[] resp = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);

        if (resp != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean guardarLector(Lector fri) {
        byte[] data_param32b = new byte[32];

        if (driver != null) {

            if (!driver.isConnected()) {
                driver.connect();
            }
            // This flag takes two bytes: 0xFF 0xFF for true and 0x00 0x00 for false. detectaLector
            // reads it back by comparing the two-byte value with 0xFFFF.
            if (fri.isDb_no_pc()) {
                data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC] = (byte) 0xFF;
                data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC + 1] = (byte) 0xFF;
            } else {
                data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC] = (byte) 0x00;
                data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC + 1] = (byte) 0x00;
            }
            // A null user list counts as zero users.
            int tam = 0;
            if (fri.getUsuarioList() != null) {
                tam = fri.getUsuarioList().size();
            }

            // The user count goes in two big-endian bytes: 300 users (0x012C) gives 0x01 and then
            // 0x2C. Counts above 65535 lose their upper bits.
            data_param32b[FingerReaderFrame.PARAM_USER_NUMBER] = (byte) (tam >>> 8);
            data_param32b[FingerReaderFrame.PARAM_USER_NUMBER + 1] = (byte) (tam & 0xff);
            // Each remaining field takes one byte masked to its low 8 bits, so a value of 256
            // would be stored as 0; booleans become 1 or 0.
            data_param32b[FingerReaderFrame.PARAM_NET_ADDRESS] = (byte) (fri.getDireccion() & 0xff);
            data_param32b[FingerReaderFrame.PARAM_CLASS_TYPE] = (byte) (fri.getClase() & 0xff);
            data_param32b[FingerReaderFrame.PARAM_M1_GLOBAL] = (byte) ((fri.getMaster1() ? 1 : 0) & 0xff);
            data_param32b[FingerReaderFrame.PARAM_M2_GLOBAL] = (byte) ((fri.getMaster2() ? 1 : 0) & 0xff);
            data_param32b[FingerReaderFrame.PARAM_TR_GLOBAL] = (byte) ((fri.getTrades() ? 1 : 0) & 0xff);
            data_param32b[FingerReaderFrame.PARAM_UN_GLOBAL] = (byte) ((fri.getBlocked() ? 1 : 0) & 0xff);
            data_param32b[FingerReaderFrame.PARAM_OPEN_TIME] = (byte) (fri.getTaperturaPuerta() & 0xff);
            data_param32b[FingerReaderFrame.PARAM_SENSOR_TIME] = (byte) (fri.getTsensorPuerta() & 0xff);
            data_param32b[FingerReaderFrame.PARAM_AUX_TIME] = (byte) (fri.getTsalidaAux() & 0xff);
            data_param32b[FingerReaderFrame.PARAM_FINGER_PER_USER] = (byte) (fri.getNumHuellasUser() & 0xff);
            data_param32b[FingerReaderFrame.PARAM_AUX_TYPE] = (byte) (fri.getIdTipoSalidaAuxiliar() & 0xff);
            // The reader is addressed by the low byte of its id.
            byte[] frame_test = FingerReaderFrame.getFrame(
                    FingerReaderFrame.CMD_WRITE_SYSTEM_PARAM_,
                    (byte) (fri.getId() & 0xff),
                    data_param32b);

            driver.write(frame_test);
            try {

                byte[] response = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);
                if (response == null) {
                    return false;
                }
                // Success needs all three checks: the acknowledgement command, an address byte
                // equal to the reader id, and a zero status byte right after the command.
                if (response[FingerReaderFrame.POS_CMD] != FingerReaderFrame.CMD_WRITE_SYSTEM_PARAM_ACK
                        || (int) response[FingerReaderFrame.POS_ADDR] != fri.getId().intValue()
                        || response[FingerReaderFrame.POS_CMD + 1] != 0) {
                    return false;
                } else {
                    return true;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public ArrayList<byte[]> collectFinger(int idLector, int template) throws Exception {

        if (!driver.isConnected()) {
            driver.connect();
        }

        ArrayList coleccion = new ArrayList();
        // This check makes one 200 ms wait with no retry; its outcome does not stop the capture
        // below.
        checkAndReadSystemParameter(idLector, false);

        byte[] frame_trade = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_FINGER_COLLECT,
                (byte) (idLector & 0xFF),
                new byte[]{(byte) (template)});

        driver.write(frame_trade);

        byte[] finger_template = new byte[0];

        // The fixed 8000 ms replaces the driver's default timeout because the reply comes only
        // after a finger has been scanned.
        byte[] resp = waitResponse(8000);

        if (resp != null) {
            // The capture status sits two bytes after the command; zero means a template follows
            // at the ACK template offset.
            if (resp[FingerReaderFrame.POS_CMD] == FingerReaderFrame.CMD_FINGER_COLLECT_ACK) {
                if (resp[FingerReaderFrame.POS_CMD + 2] == 0) {

                    finger_template = extractBytes(
                            resp,
                            FingerReaderFrame.POS_CMD + FingerReaderFrame.CMD_FINGER_COLLECT_ACK_TEMPLATE_OFFSET,
                            388);

                    coleccion.add(finger_template);

                }
            }
        }

        return coleccion;
    }

    @Override
    public boolean borrarUsuarioDeLector(int idLector, int nid, int globalId) {
        boolean deleted = false;
        int cnt_all_users = 0;
        final int MAX_REINTENTOS = 10;

        if (!driver.isConnected()) {
            driver.connect();
        }

        int global_id = globalId;
        int finger_id = nid;
        System.out.println("global_id=" + global_id);
        System.out.println("finger_id=" + finger_id);

        // Each id is sent as two big-endian bytes and only its low 16 bits survive: 70000
        // (0x11170) goes out as 0x11 and 0x70.
        byte[] bglobal_id = new byte[]{(byte) ((global_id & 0xFF00) >>> 8),
            (byte) ((global_id & 0x00FF))};

        byte[] bfinger_id = new byte[]{(byte) ((finger_id & 0xFF00) >>> 8),
            (byte) ((finger_id & 0x00FF))};

        byte[] dest = new byte[bglobal_id.length + bfinger_id.length];

        // Here the payload puts the finger id first and the global id second, the reverse of the
        // add commands, where the global id leads.
        System.arraycopy(bfinger_id, 0, dest, 0, 2);
        System.arraycopy(bglobal_id, 0, dest, 2, 2);

        byte[] frame = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_DEL_FINGER,
                (byte) (idLector & 0xFF),
                dest);

        // The same frame is resent on each attempt; a null or short reply just moves on to the
        // next attempt.
        for (int reintento = 0; reintento < MAX_REINTENTOS; reintento++) {

            driver.write(frame);

            try {
                byte[] response = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);

                if (response != null) {
                    if (response.length >= 10) {
                        if (response[FingerReaderFrame.POS_CMD + 5] == 0) {
                            deleted = true;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        cnt_all_users++;
        return deleted;
    }

    @Override
    public boolean anaydirUsuarioALector(Lector l, Usuario user, boolean showerrors) throws Exception {
        if (!driver.isConnected()) {
            driver.connect();
        }

        System.out.println("Añadir usuario...." + user.getIdentificador());

        int global_id = user.getIdEnLector();

        int finger_id = user.getIdentificador();

        byte[] bglobal_id = new byte[]{(byte) ((global_id & 0xFF00) >>> 8),
            (byte) ((global_id & 0x00FF))};

        byte[] bfinger_id = new byte[]{(byte) ((finger_id & 0xFF00) >>> 8),
            (byte) ((finger_id & 0x00FF))};
        byte[] b1 = user.getBfinger1(), b2 = user.getBfinger2();

        byte[] dest1 = new byte[0], dest2 = new byte[0];
        // Payload layout: bytes 0-1 hold the global id, bytes 2-3 the finger id, then the
        // template. A 776-byte template gives a 780-byte payload.
        if (b1 != null && b1.length == 776) {
            System.out.println("preparanddo dedo1");
            byte[] fingerbytes = user.getBfinger1();

            dest1 = new byte[bglobal_id.length + bfinger_id.length + fingerbytes.length];
            System.arraycopy(bglobal_id, 0, dest1, 0, bglobal_id.length);
            System.arraycopy(bfinger_id, 0, dest1, 2, bfinger_id.length);
            System.arraycopy(fingerbytes, 0, dest1, 4, fingerbytes.length);

        }
        // The second template must be 388 bytes, which gives a 392-byte payload.
        if (b2 != null && b2.length == 388) {
            System.out.println("preparanddo dedo2");
            byte[] fingerbytes2 = user.getBfinger2();

            dest2 = new byte[bglobal_id.length + bfinger_id.length + fingerbytes2.length];
            System.arraycopy(bglobal_id, 0, dest2, 0, bglobal_id.length);
            System.arraycopy(bfinger_id, 0, dest2, 2, bfinger_id.length);
            System.arraycopy(fingerbytes2, 0, dest2, 4, fingerbytes2.length);
        }
        // Both start at 1, so a finger that is not sent counts as success.
        int res1 = 1;
        int res2 = 1;

        if (dest1.length > 0) {

            System.out.println("se envia el dedo 1");

            res1 = send_frame(FingerReaderFrame.CMD_ADD_FIRST_FINGER, dest1, l);
        }

        if (dest2.length > 0) {
            System.out.println("se envia el dedo 2");

            res2 = send_frame(FingerReaderFrame.CMD_ADD_SECOND_FINGER, dest2, l);
        }
        System.out.println("res1=" + res1);

        // Only a 0 from send_frame throws. Its codes 2, 3 and 4 (status 0x02, status 0x86, no
        // reply) and any result for the second finger still lead to true.
        if (res1 == 0) {
            throw new Exception();
        }

        return true;
    }

    @Override
    public boolean borrarTodosUsuariosDeLector(Lector f) {
        if (!driver.isConnected()) {
            driver.connect();
        }
        format_system(f);
        // format_system closes the driver, so it is opened again for the transmit frame.
        if (!driver.isConnected()) {
            driver.connect();
        }

        byte[] frame_delete_allusers = FingerReaderFrame.getFingerFrame(
                FingerReaderFrame.UF_DA,
                0, 0,
                (byte) 0x00);
        // The transmit payload is the inner frame with its length in front as two big-endian
        // bytes: a 300-byte inner frame gets 0x01, 0x2C. The byte cast on the second byte keeps
        // only bits 0-7.
        byte[] destino = new byte[frame_delete_allusers.length + 2];

        System.arraycopy(frame_delete_allusers, 0, destino, 2, frame_delete_allusers.length);
        destino[0] = (byte) (frame_delete_allusers.length / 256);
        destino[1] = (byte) (frame_delete_allusers.length);

        byte[] framedelete = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_TRANSMIT,
                (byte) (f.getId() & 0xFF),
                destino);

        driver.write(framedelete);
        try {

            byte[] response = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);
            if (response != null) {
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public byte[] readFinger(int idLector, int template) throws Exception {

        if (!driver.isConnected()) {
            driver.connect();
        }

        byte[] frame_trade = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_FINGER_COLLECT,
                (byte) (idLector & 0xFF),
                new byte[]{(byte) (template)});

        driver.write(frame_trade);

        byte[] finger_template = new byte[0];

        byte[] resp = waitResponse(10000);

        if (resp != null) {
            if (resp[FingerReaderFrame.POS_CMD] == FingerReaderFrame.CMD_FINGER_COLLECT_ACK) {
                if (resp[FingerReaderFrame.POS_CMD + 2] == 0) {

                    finger_template = extractBytes(
                            resp,
                            FingerReaderFrame.POS_CMD + FingerReaderFrame.CMD_FINGER_COLLECT_ACK_TEMPLATE_OFFSET,
                            388);

                    return finger_template;
                }
            }
        }

        return null;
    }

    @Override
    public boolean sincronizaLector(final Lector fr, List antiguos, final ProtocolWorkers.SincronizarWorker sw) {

        // pckId numbers the requested page and wRdNum counts the entries read so far; cond ends
        // the loop once every entry is read or an exception occurs.
        int pckId = 0;
        boolean cond = false;
        int wRdNum = 0;
        boolean res = true;
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        final List<Usuario> diferentes = new ArrayList<Usuario>();

        do {
            try {
                // The page number travels in the third payload byte, cast to a byte, so only 256
                // distinct page numbers can be requested.
                byte[] frame_finger_list = FingerReaderFrame.getFrame(
                        FingerReaderFrame.CMD_READ_FINGER_LIST,
                        (byte) fr.getId().byteValue(),
                        new byte[]{0x00, 0x00, (byte) pckId});

                driver.write(frame_finger_list);
                System.out.println("enviado readfinger list");
                byte[] response = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);

                if (response == null) {
                    return false;
                }
                // A reply that is not this reader's list acknowledgement for this page leaves
                // pckId unchanged, so the same page is requested again on the next pass.
                if (response[FingerReaderFrame.POS_CMD] == FingerReaderFrame.CMD_READ_FINGER_LIST_ACK
                        && (int) response[FingerReaderFrame.POS_ADDR] == fr.getId()
                        && response[FingerReaderFrame.POS_CMD + 3] == pckId) {

                    int num_usuarios_total = getBytes(response,
                            FingerReaderFrame.POS_CMD + FingerReaderFrame.PARAM_READ_FINGER_TOTAL_USER_NUM,
                            FingerReaderFrame.PARAM_READ_FINGER_TOTAL_USER_NUM_SIZE);
                    // Each packet carries its own user count in one unsigned byte, while the
                    // reader's overall total comes from a separate field read just above. The loop
                    // stops when the running sum of the per-packet counts reaches that total.
                    int current_pack_users = (int) (response[FingerReaderFrame.POS_CMD + FingerReaderFrame.PARAM_READ_FINGER_CURR_PCK_NO_USERS] & 0xFF);

                    // Entries are 4 bytes each from the finger-list offset: a two-byte packed
                    // finger word, then a two-byte global id.
                    for (int user = 0; user < current_pack_users; user++) {
                        // The low 12 bits of the finger word are the in-reader finger id; a word
                        // of 0x2005 gives finger id 5.
                        int nFingerID = getBytes(response,
                                FingerReaderFrame.POS_CMD + FingerReaderFrame.PARAM_READ_FINGER_TOTAL_FINGER_OFFSET + (user * 4),
                                2) & 0x0FFF;

                        int nGlobalID = getBytes(response,
                                FingerReaderFrame.POS_CMD + FingerReaderFrame.PARAM_READ_FINGER_TOTAL_FINGER_OFFSET + 2 + (user * 4),
                                2);

                        // From the same word 0x2005, the top nibble gives finger number 2.
                        int nFingerNum = (getBytes(response,
                                FingerReaderFrame.POS_CMD + FingerReaderFrame.PARAM_READ_FINGER_TOTAL_FINGER_OFFSET + (user * 4),
                                2) & 0xF000) >>> 12;// Leer los 4 bits mas significativos 
                        System.out.println("num_usuarios_total=" + num_usuarios_total);
                        System.out.println("current_pack_users=" + current_pack_users);
                        Usuario usr = null;
                        //recuperamos y mostramos el usuario correspondiente
                        System.out.println("estamos con glob=" + nGlobalID);
                        System.out.println("estamos con nid=" + nFingerID);
                        System.out.println("---------------------------------------");
                        // The lookup tries the global id first unless it is -1, then falls back to
                        // the in-reader id.
                        if (nGlobalID != -1) {
                            usr = srvUsr.findUserbyId(nGlobalID);
                        }
                        if (usr == null) {
                            usr = srvUsr.findUserbyIdEnLector(nFingerID);
                        }

                        // A known user already in this Lector is removed from antiguos, so it is
                        // not uploaded again. A known user missing from the Lector goes to
                        // diferentes for the import-or-delete decision.
                        if (usr != null) {
                            System.out.println("encontrado usuario Id=" + nGlobalID);
                            usr.setSincronizado(1);
                            if (!fr.getUsuarioList().contains(usr)) {
                                diferentes.add(usr);
                            } else {
                                antiguos.remove(usr);
                            }
                        } else {
                            // An unknown entry becomes a new Usuario that is not saved here. It
                            // carries the reader's ids and a name made of the bundle text plus the
                            // current time in milliseconds.
                            System.out.println("se crea un usuario nuevo para idEnLect=" + nFingerID);
                            Usuario nuevo = new Usuario();
                            nuevo.setIdEnLector(nFingerID);
                            if (nGlobalID != -1) {
                                nuevo.setIdentificador(nGlobalID);
                            }

                            nuevo.setSname(bundle.getString("Usuario_") + System.currentTimeMillis());
                            nuevo.setApellidos("");
                            nuevo.setSincronizado(1);
                            diferentes.add(nuevo);
                        }
                    }

                    // Example: with a total of 70 and pages of 32, 32 and 6 users, wRdNum reaches
                    // 32, 64 and then 70, and the loop stops after page 2.
                    wRdNum += current_pack_users;
                    cond = wRdNum >= num_usuarios_total;
                    pckId++;
                }

            } catch (Exception e) {
                // Any exception ends the paging and keeps what was gathered so far.
                e.printStackTrace();
                cond = true;
            }
        } while (!cond);

        // Whatever is left in antiguos was not reported by the reader. Each such user is uploaded
        // after a 150 ms pause, and a false result or exception sets res to false while the loop
        // goes on.
        for (Iterator it = antiguos.iterator(); it.hasNext();) {
            Usuario usuario = (Usuario) it.next();
            try {
                Thread.sleep(150);
                System.out.println("se va a enviar 1...");
                boolean res2 = anaydirUsuarioALector(fr, usuario, false);
                res = res && res2;
            } catch (Exception e) {
                e.printStackTrace();
                res = false;
            }
        }

        // The operator is asked only when the reader holds fingers this Lector does not. Yes
        // downloads and stores them; No deletes them from the reader. Errors in either path are
        // printed and do not change the result.
        if (diferentes.size() > 0) {

            NotifyDescriptor.Confirmation question = new NotifyDescriptor.Confirmation(bundle.getString("EncontradasHuellas") + " " + diferentes.size() + " "
                    + bundle.getString("EnElLector") + " " + fr.getNombre() + " " + bundle.getString("DeseaAnyadir"),
                    bundle.getString("Atencion"),
                    NotifyDescriptor.YES_NO_OPTION);

            if (DialogDisplayer.getDefault().notify(question) == NotifyDescriptor.YES_OPTION) {

                try {
                    obtenerDatosDeUsuarios(fr, diferentes);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                try {
                    borrarHuellasDeUsuarios(fr, diferentes);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return res;
    }

    @Override
    public void borrarHuellasDeUsuarios(final Lector fr, List<Usuario> diferentes) throws Exception {
        System.out.println("a borrar " + diferentes.size());
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);

        for (Usuario nuevo : diferentes) {
            // Boolean.TRUE is one shared instance, and obtenerDatosDeUsuarios locks the same
            // monitor, so this check-and-delete and that method's check-and-create run one at a
            // time.
            synchronized (Boolean.TRUE) {

                if (srvUsr.findUserbyIdEnLector(nuevo.getIdEnLector()) == null) {

                    if (borrarUsuarioDeLector(fr.getId(),
                            nuevo.getIdEnLector(),
                            nuevo.getIdentificador())) {
                        System.out.println("ok");
                    } else {
                        System.out.println("borrado de usuario incorrecto, permanece en el lector");
                    }
                }
            }
        }
    }

    @Override
    public void obtenerDatosDeUsuarios(final Lector fr, final List<Usuario> diferentes) throws Exception {

        ProgressHandle handle = ProgressHandleFactory.createHandle("Leyendo usuarios de " + fr.getNombre());
        handle.start(100);

        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        int cont = 0;
        for (Usuario nuevo : diferentes) {
            cont++;
            // Dividing by size + 1 keeps the bar below 100 until finish: with 3 users it shows 25,
            // 50 and then 75.
            int valor = (int) ((cont / (diferentes.size() + 1.0f) * 100.0f));
            handle.progress(valor);
            // Only a setting of exactly 2 triggers the second-finger read.
            boolean dosHuellas = fr.getNumHuellasUser() == 2;
            Integer glob = nuevo.getIdentificador();
            // A missing global id becomes -1, which is used only in the log output below.
            if (glob == null) {
                glob = -1;
            }
            System.out.println("llamando a readUserData con=");
            System.out.println("(byte) fr.getId().byteValue()=" + fr.getId().byteValue());
            System.out.println("nuevo.getIdEnLector()=" + nuevo.getIdEnLector());
            System.out.println("glob=" + glob);
            byte[] f1 = readFirstFinger(
                    (byte) fr.getId().byteValue(),
                    nuevo.getIdEnLector());
            if (f1 != null) {
                nuevo.setBfinger1(f1);
                if (dosHuellas) {
                    byte[] f2 = readSecondFinger(
                            (byte) fr.getId().byteValue(),
                            nuevo.getIdEnLector());
                    if (f2 != null) {
                        nuevo.setBfinger2(f2);
                    } else {
                        System.out.println("no se recibio ack");
                    }
                }

                // Checks the database again under the shared lock, so a user matched by in-reader
                // id since the list was built is reused and not created twice.
                synchronized (Boolean.TRUE) {
                    Usuario reecontrado = srvUsr.findUserbyIdEnLector(nuevo.getIdEnLector());
                    if (reecontrado != null) {
                        System.out.println("uno que no estaba se ha encontrado");
                        fr.getUsuarioList().add(reecontrado);
                    } else {
                        srvUsr.create(nuevo);
                        fr.getUsuarioList().add(nuevo);
                    }
                }
            } else {
                System.out.println("no se recibio ack");
            }
        }

        handle.finish();
    }

    /**
     * Sends CMD_READ_SYSTEM_PARAM to one reader and waits for the reply. With optimist it waits
     * 5000 ms and resends up to six times; without it, it makes a single 200 ms wait. A matching
     * reply only builds local objects and prints one; nothing is returned and every exception is
     * swallowed.
     */
    private void checkAndReadSystemParameter(int fri, boolean optimist) {
        byte[] frame_test = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_READ_SYSTEM_PARAM,
                (byte) (fri),
                new byte[]{});

        final int max_reintentos = 6;
        int reintentos = 0; // cero reintentos

        if (!driver.isConnected()) {
            driver.connect();
        }

        driver.write(frame_test);
        
        try {
            driver.addDataListener(this);
            byte[] response = waitResponse((optimist ? 5000 : 200));
            if (optimist) {
                // The test reintentos++ < 6 passes for 0 through 5, so at most six resends follow
                // the first write; this branch runs only when optimist is true, so each retry
                // waits 5000 ms.
                while (true && response == null && reintentos++ < max_reintentos) {

                    driver.write(frame_test);
                    response = waitResponse((optimist ? 5000 : 200 + ((reintentos + 1) * 200)));
                }
            }

            if (response != null) {
                if (response[FingerReaderFrame.POS_CMD] == FingerReaderFrame.CMD_READ_SYSTEM_PARAM_ACK
                        && (int) response[FingerReaderFrame.POS_ADDR] == (fri & 0xFF)) {

                    ObjetoLectorCombo obj = new ObjetoLectorCombo(fri, driver.getUniqueIdentifier());

                    Lector  l=new Lector();
                    l.setBlocked(locked);

                    System.out.println("objEncontrado!!=" + obj);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sends an add-finger command and sorts the reply into codes. It returns 1 when the reply
     * command is cmd + 1 and the status five bytes after it is zero, 2 for status 0x02, 3 for
     * status 0x86, and 4 for no reply. It returns 0 for anything else, including a zero status
     * under a different command.
     */
    private int send_frame(byte cmd, byte[] dest1, Lector fr) throws Exception {
        byte[] frame_addfinger = new byte[0];
        frame_addfinger = FingerReaderFrame.getFrame(
                cmd,
                (byte) (fr.getId() & 0xFF),
                dest1);

        driver.write(frame_addfinger);

        byte[] resp = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);

        if (resp != null) {
            if ((resp[FingerReaderFrame.POS_CMD] == cmd + 1)
                    && (resp[FingerReaderFrame.POS_CMD + 5] == 0)) {
                return 1;
            } else if (resp[FingerReaderFrame.POS_CMD + 5] == 0x02) {
                return 2;
            } else if ((resp[FingerReaderFrame.POS_CMD + 5] & 0xff) == 0x86) {
                return 3;
            }
        } else {
            return 4;
        }
        return 0;
    }

    /**
     * Like collectFinger with a 10000 ms wait, but it returns the template directly; it relies on
     * checkAndReadSystemParameter to connect the driver first.
     */
    public byte[] leerHuella(int idLector, int template) throws Exception {

        checkAndReadSystemParameter(idLector, false);

        byte[] frame_trade = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_FINGER_COLLECT,
                (byte) (idLector & 0xFF),
                new byte[]{(byte) (template)});

        driver.write(frame_trade);

        byte[] finger_template = new byte[0];

        byte[] resp = waitResponse(10000);

        if (resp != null) {
            if (resp[FingerReaderFrame.POS_CMD] == FingerReaderFrame.CMD_FINGER_COLLECT_ACK) {
                if (resp[FingerReaderFrame.POS_CMD + 2] == 0) {

                    finger_template = extractBytes(
                            resp,
                            FingerReaderFrame.POS_CMD + FingerReaderFrame.CMD_FINGER_COLLECT_ACK_TEMPLATE_OFFSET,
                            388);

                    return finger_template;
                }
            }
        }

        return null;
    }

    /**
     * With on, it switches the LEDs on, turns the buzzer on, pauses 200 ms and turns the buzzer
     * off, leaving the LEDs lit. With off, it only switches the LEDs off. It does not connect the
     * driver, waits 200 ms for each reply and ignores it, and swallows exceptions.
     */
    public void BlinkLedsandBuzz(Lector f, boolean on) {
        byte[] frameon = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_TEST,
                (byte) f.getId().byteValue(),
                new byte[]{(byte) 0x02, 1});//TEST LEDS A ON
        byte[] frameoff = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_TEST,
                (byte) f.getId().byteValue(),
                new byte[]{(byte) 0x02, 0});//TEST LEDS A OFF

        byte[] frameonBuzz = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_TEST,
                (byte) f.getId().byteValue(),
                new byte[]{(byte) 0x03, 1});//TEST ZUMBADOR A ON
        byte[] frameoffBuzz = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_TEST,
                (byte) f.getId().byteValue(),
                new byte[]{(byte) 0x03, 0});//TEST ZUMBADOR A OFF

        if (on) {
            driver.write(frameon);
            try {
                waitResponse(200);
            } catch (Exception ex) {
            }

            driver.write(frameonBuzz);
            try {
                waitResponse(200);
            } catch (Exception ex) {
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
            }

            driver.write(frameoffBuzz);
            try {
                waitResponse(200);
            } catch (Exception ex) {
            }
        } else {
            driver.write(frameoff);
            try {
                waitResponse(200);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends CMD_CHANGE_MODE with payload 0x01 whatever the boolean is, only when connect() reports
     * success, and does not wait for a reply.
     */
    public void ChangeMode(Lector f, boolean b) {
        byte[] frameon = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_CHANGE_MODE,
                f.getId().byteValue(),
                new byte[]{(byte) (0x01)});

        if (driver.connect()) {
            driver.write(frameon);
        }
    }

    @Override
    public boolean buzz(int idLector) {
        byte[] frameon2 = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_TEST,
                (byte) (idLector & 0xFF),
                new byte[]{(byte) 0x03, 1});//TEST ZUMBADOR A ON
        byte[] frameoff2 = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_TEST,
                (byte) (idLector & 0xFF),
                new byte[]{(byte) 0x03, 0});//TEST ZUMBADOR A OFF
        boolean responde = false;
        if (driver.connect()) {
            driver.write(frameon2);
            try {
                waitResponse(500);
                responde = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            driver.write(frameoff2);
            try {
                waitResponse(500);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return responde;
    }

    @Override
    public boolean activarIncidencias(List<Lector> listaLect, boolean b) {
        return false;
    }

    @Override
    public synchronized FrmxDriver getDriver() {
        return this.driver;
    }

    @Override
    public Lector detectaLector(int fri, boolean optimist) {
        System.out.println("fri=" + fri);
        byte[] frame_test = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_READ_SYSTEM_PARAM,
                (byte) (fri),
                new byte[]{});

        final int max_reintentos = 6;
        int reintentos = 0; // cero reintentos

        if (!driver.isConnected()) {
            driver.connect();
        }

        try {
            driver.write(frame_test);
            driver.addDataListener(this);

            byte[] response = waitResponse((optimist ? 5000 : 200));
            if (optimist) {
                while (true && response == null && reintentos++ < max_reintentos) {

                    driver.write(frame_test);
                    response = waitResponse((optimist ? 5000 : 200 + ((reintentos + 1) * 200)));
                }
            }

            if (response == null) {
                System.out.println("respuesta nula");
                return null;
            }
            System.out.println("respuesta obtenida");

            if (response[FingerReaderFrame.POS_CMD] == FingerReaderFrame.CMD_READ_SYSTEM_PARAM_ACK
                    && (int) response[FingerReaderFrame.POS_ADDR] == (fri & 0xFF)) {

                // The flag counts as set only when both bytes are 0xFF, which matches how
                // guardarLector writes it.
                boolean db_no_inpc = getBytes(response,
                        FingerReaderFrame.POS_DATA
                        + FingerReaderFrame.PARAM_DB_NO_INPC, 2) == 0xFFFF;

                int user_number = getBytes(response, FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_USER_NUMBER, 2);
                int net_adress = response[FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_NET_ADDRESS];
                int class_type = response[FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_CLASS_TYPE];
                int m1_global = response[FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_M1_GLOBAL];
                int m2_global = response[FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_M2_GLOBAL];
                int tr_global = response[FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_TR_GLOBAL];
                int un_global = response[FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_UN_GLOBAL];
                int opentime = response[FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_OPEN_TIME];
                int sensortime = response[FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_SENSOR_TIME];
                int auxtime = response[FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_AUX_TIME];
                int fingerperuser = response[FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_FINGER_PER_USER];
                int aux_type = response[FingerReaderFrame.POS_DATA + FingerReaderFrame.PARAM_AUX_TYPE];
                // The new Lector gets an empty user list and a bundle-plus-time name, is marked
                // synchronised, and is tied to the section id given to the two-argument
                // constructor, or 0 otherwise.
                Lector lec = new Lector();
                lec.setUsuarioList(new ArrayList<Usuario>());
                lec.setId(fri);
                lec.setNombre(bundle.getString("Usuario_") + System.currentTimeMillis());
                lec.setSincronizado(true);
                lec.setDbNoPc(db_no_inpc);
                lec.setMaxUsuarios(user_number);
                lec.setDireccion(net_adress);
                lec.setClase(class_type);
                lec.setMaster1(m1_global == 1 ? true : false);
                lec.setMaster2(m2_global == 1 ? true : false);
                lec.setTrades(tr_global == 1 ? true : false);
                lec.setBlocked(un_global == 1 ? true : false);
                lec.setTaperturaPuerta(opentime);
                lec.setTsensorPuerta(sensortime);
                lec.setTsalidaAux(auxtime);
                lec.setNumHuellasUser(fingerperuser);
                lec.setIdTipoSalidaAuxiliar(aux_type);
                System.out.println("El id seccion que se pondra es..."+idSeccion);
                lec.setIdSeccion(new Seccion(idSeccion));

                // A second query, this time for firmware details; if it fails, the version fields
                // stay unset.
                byte[] frame_firmware = FingerReaderFrame.getFrame(
                        FingerReaderFrame.CMD_STATUS_QUERY,
                        (byte) fri,
                        new byte[]{});

                driver.write(frame_firmware);
                response = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);

                if (response != null
                        && response[FingerReaderFrame.POS_CMD] == FingerReaderFrame.CMD_STATUS_QUERY_ACK
                        && (int) response[FingerReaderFrame.POS_ADDR] == (fri & 0xFF)) {

                    int position = response[FingerReaderFrame.POS_CMD + 1];

                    // A version string is built as major.minor from two consecutive bytes of the
                    // reply.
                    String boot_version = response[FingerReaderFrame.POS_CMD + 2] + "." + response[FingerReaderFrame.POS_CMD + 3];
                    // Each date and time part takes one byte: its decimal text is parsed as base
                    // 16, zero-filled to two digits, and the year gets a 20 prefix. The download
                    // and service strings use the same layout at later offsets.
                    String boot_compile = "20" + UtilData.ZeroFillNumber(
                            Integer.valueOf(response[FingerReaderFrame.POS_CMD + 4] + "", 16),
                            2)
                            + "/" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 5] + "", 16),
                                    2)
                            + "/" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 6] + "", 16),
                                    2)
                            + " (" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 7] + "", 16),
                                    2)
                            + ":" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 8] + "", 16),
                                    2)
                            + ":" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 9] + "", 16),
                                    2)
                            + ")";

                    String boot_download = "20" + UtilData.ZeroFillNumber(
                            Integer.valueOf(response[FingerReaderFrame.POS_CMD + 10] + "", 16),
                            2)
                            + "/" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 11] + "", 16),
                                    2)
                            + "/" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 12] + "", 16),
                                    2)
                            + " (" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 13] + "", 16),
                                    2)
                            + ":" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 14] + "", 16),
                                    2)
                            + ":" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 15] + "", 16),
                                    2)
                            + ")";

                    String serv_version = response[FingerReaderFrame.POS_CMD + 16] + "." + response[FingerReaderFrame.POS_CMD + 17];
                    String serv_compile = "20" + UtilData.ZeroFillNumber(
                            Integer.valueOf(response[FingerReaderFrame.POS_CMD + 18] + "", 16),
                            2)
                            + "/" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 19] + "", 16),
                                    2)
                            + "/" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 20] + "", 16),
                                    2)
                            + " (" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 21] + "", 16),
                                    2)
                            + ":" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 22] + "", 16),
                                    2)
                            + ":" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 23] + "", 16),
                                    2)
                            + ")";
                    String serv_download = "20" + UtilData.ZeroFillNumber(
                            Integer.valueOf(response[FingerReaderFrame.POS_CMD + 24] + "", 16),
                            2)
                            + "/" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 25] + "", 16),
                                    2)
                            + "/" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 26] + "", 16),
                                    2)
                            + " (" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 27] + "", 16),
                                    2)
                            + ":" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 28] + "", 16),
                                    2)
                            + ":" + UtilData.ZeroFillNumber(
                                    Integer.valueOf(response[FingerReaderFrame.POS_CMD + 29] + "", 16),
                                    2)
                            + ")";
                    lec.setFimrVersion(boot_version);
                    lec.setFirmServVersion(serv_version);
                }
                return lec;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Sends CMD_GLOBAL_FINGER with the in-reader id and then the global id, each as two big-endian
     * bytes. The reply is awaited but ignored, and so are exceptions.
     */
    public void makeGlobal(int idLector, int idEnLect, int GlobalID) {

        if (!driver.isConnected()) {
            driver.connect();
        }

        byte[] bglobal_id = new byte[]{(byte) ((GlobalID & 0xFF00) >>> 8),
            (byte) ((GlobalID & 0x00FF))};

        byte[] bfinger_id = new byte[]{(byte) ((idEnLect & 0xFF00) >>> 8),
            (byte) ((idEnLect & 0x00FF))};

        byte[] dest = new byte[bglobal_id.length + bfinger_id.length];

        System.arraycopy(bfinger_id, 0, dest, 0, 2);
        System.arraycopy(bglobal_id, 0, dest, 2, 2);

        byte[] frame_makeglobal = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_GLOBAL_FINGER,
                (byte) (idLector),
                dest);

        driver.write(frame_makeglobal);
        try {
            waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);
        } catch (Exception ex) {
        }
    }

    /**
     * Requests the stored first template for one in-reader id. It returns
     * FIRST_TEMPLATE_FINGER_LENGTH bytes from the acknowledgement when the status byte five places
     * after the command is zero. A missing or mismatched reply, or an exception while waiting,
     * gives null.
     */
    private byte[] readFirstFinger(int idLector, int nid) {
        if (!driver.isConnected()) {
            driver.connect();
        }
        System.out.println("readFirstFinger");
        byte[] bfinger_id = new byte[]{(byte) ((nid & 0xFF00) >>> 8),
            (byte) ((nid & 0x00FF))};
        byte[] frame_trade = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_READ_FIRST_FINGER,
                (byte) (idLector),
                (bfinger_id));
        driver.write(frame_trade);

        byte[] resp;
        try {
            resp = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);
        } catch (Exception ex) {
            return null;
        }

        if (resp != null) {
            if (resp[FingerReaderFrame.POS_CMD] == FingerReaderFrame.CMD_READ_FIRST_FINGER_ACK
                    && resp[FingerReaderFrame.POS_CMD + 5] == 0) {
                return extractBytes(resp,
                        FingerReaderFrame.POS_CMD
                        + FingerReaderFrame.CMD_READ_FIRST_FINGER_ACK_TEMPLATE_OFFSET,
                        FingerReaderFrame.FIRST_TEMPLATE_FINGER_LENGTH);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Mirrors readFirstFinger with the second-finger command, acknowledgement, template offset and
     * length; any failure gives null.
     */
    private byte[] readSecondFinger(int idLector, int nid) {
        if (!driver.isConnected()) {
            driver.connect();
        }
        byte[] bfinger_id = new byte[]{(byte) ((nid & 0xFF00) >>> 8),
            (byte) ((nid & 0x00FF))};
        byte[] frame_trade = FingerReaderFrame.getFrame(
                FingerReaderFrame.CMD_READ_SECOND_FINGER,
                (byte) (idLector),
                (bfinger_id));
        driver.write(frame_trade);
        byte[] resp = null;
        try {
            resp = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);
        } catch (Exception ex) {
            return null;
        }

        if (resp != null) {
            if (resp[FingerReaderFrame.POS_CMD] == FingerReaderFrame.CMD_READ_SECOND_FINGER_ACK
                    && resp[FingerReaderFrame.POS_CMD + 5] == 0) {
                return extractBytes(resp,
                        FingerReaderFrame.POS_CMD
                        + FingerReaderFrame.CMD_READ_SECOND_FINGER_ACK_TEMPLATE_OFFSET,
                        FingerReaderFrame.SECOND_TEMPLATE_FINGER_LENGTH);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean statusQuery(int idLector) {
        return false;
    }
}
