/*
 * Drives readers that hold users and finger templates, over a driver connection (serial in the
 * string constructor) using the v1.1 firm protocol, and keeps them in step with the database.
 * Every command goes through enviarMensaje: it clears the shared reply slot recibido, sends, and
 * waits on this object's monitor until messageReceived stores the next non-event message and
 * notifies, or the timeout passes. Callers then read recibido at once, because the next send
 * clears it. Reader events come through the same listener, are stored as incidence rows and are
 * fired to static listener lists rather than treated as replies. The inner Sincronizador
 * reconciles a reader with the database: it reads the reader's user list, then imports, deletes,
 * sends, deletes locally and rewrites users, in that order.
 */
package com.bravoto.fingerprint.auxiliar.protocolo;

import com.bravoto.core.FrmxDriver;
import com.bravoto.core.IncidenciaEvent;
import com.bravoto.core.IncidenciaListener;
import com.bravoto.core.StatusEvent;
import com.bravoto.core.StatusListener;
import com.bravoto.data.UtilData;
import com.bravoto.driver.FrmxDriverSerial;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.IncidenciaService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.persistence.admin.Ajustesinstalacion;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Nidsusuario;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.suprema.jna.ComparadorHuellas;
import com.bravoto.fingerprint.workers.ProtocolWorkers;
import com.bravoto.protocol.firm.FrmxMessage;
import com.bravoto.protocol.firm.FrmxMessageException;
import com.bravoto.protocol.firm.FrmxMessageListener;
import com.bravoto.protocol.firm.FrmxTemplate;
import com.bravoto.protocol.firm.v1_1.ActivateIncidences;
import com.bravoto.protocol.firm.v1_1.AddFirstFinger;
import com.bravoto.protocol.firm.v1_1.AddFirstFingerAck;
import com.bravoto.protocol.firm.v1_1.AddSecondFinger;
import com.bravoto.protocol.firm.v1_1.AddSecondFingerAck;
import com.bravoto.protocol.firm.v1_1.BlockReader;
import com.bravoto.protocol.firm.v1_1.BlockReaderAck;
import com.bravoto.protocol.firm.v1_1.DeleteUser;
import com.bravoto.protocol.firm.v1_1.DeleteUserAck;
import com.bravoto.protocol.firm.v1_1.EnableSecurity;
import com.bravoto.protocol.firm.v1_1.EnableSecurityAck;
import com.bravoto.protocol.firm.v1_1.EnableTrade;
import com.bravoto.protocol.firm.v1_1.EnableTradeAck;
import com.bravoto.protocol.firm.v1_1.EnableUnlock;
import com.bravoto.protocol.firm.v1_1.EnableUnlockAck;
import com.bravoto.protocol.firm.v1_1.FingerCollect;
import com.bravoto.protocol.firm.v1_1.FingerCollectAck;
import com.bravoto.protocol.firm.v1_1.FormatSystem;
import com.bravoto.protocol.firm.v1_1.FormatSystemAck;
import com.bravoto.protocol.firm.v1_1.FrmxFirmProtocolV1_1;
import com.bravoto.protocol.firm.v1_1.GlobalFinger;
import com.bravoto.protocol.firm.v1_1.GlobalFingerAck;
import com.bravoto.protocol.firm.v1_1.ReadFingerList;
import com.bravoto.protocol.firm.v1_1.ReadFingerListAck;
import com.bravoto.protocol.firm.v1_1.ReadFirstFinger;
import com.bravoto.protocol.firm.v1_1.ReadFirstFingerAck;
import com.bravoto.protocol.firm.v1_1.ReadSecondFinger;
import com.bravoto.protocol.firm.v1_1.ReadSecondFingerAck;
import com.bravoto.protocol.firm.v1_1.ReadSystemParameter;
import com.bravoto.protocol.firm.v1_1.ReadSystemParameterAck;
import com.bravoto.protocol.firm.v1_1.ReadUserData;
import com.bravoto.protocol.firm.v1_1.ReadUserDataAck;
import com.bravoto.protocol.firm.v1_1.StatusQuery;
import com.bravoto.protocol.firm.v1_1.StatusQueryAck;
import com.bravoto.protocol.firm.v1_1.SystemParameterTable;
import com.bravoto.protocol.firm.v1_1.TestCmd;
import com.bravoto.protocol.firm.v1_1.TransmitEvent;
import com.bravoto.protocol.firm.v1_1.UserData;
import com.bravoto.protocol.firm.v1_1.UserID;
import com.bravoto.protocol.firm.v1_1.WriteSystemParameter;
import com.bravoto.protocol.firm.v1_1.WriteSystemParameterAck;
import com.bravoto.protocol.firm.v1_1.WriteUserData;
import com.bravoto.protocol.firm.v1_1.WriteUserDataAck;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Exceptions;

/**
 * Implements both the reader-command interface and the message listener, so one instance both
 * sends its requests and receives every message decoded on its own connection.
 */
public class Protocolo2Impl implements Protocolo, FrmxMessageListener {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Default reply wait in milliseconds used by the single-argument enviarMensaje; with the 200
     * ms pause before each send, one unanswered command costs about 8.2 seconds.
     */
    int OPTIMIST_TIME = 8000;
    //Variable para evitar concurrencia de acceso a un mismo lector
    private boolean locked = false;
    /**
     * Section id given to readers built by detectaLector; only the connection-string constructor
     * assigns it.
     */
    private int idSeccion;
    /**
     * Serial speed applied to the driver by both constructors before the protocol object is
     * created.
     */
    int baudrate = 115200;

    @Override
    public int  getNumReadersPorSeccion() {
        
        // Fixed answer: this protocol reports 128 reader addresses per section, whatever is
        // actually connected.
        return 128;
    }

    /**
     * 
     * True si el protocolo está siendo usado para acceder a un lector.
     * @return 
     */
    @Override
    public boolean isLocked() {
        return locked;
    }

    /**
     * 
     * Setea la propiedad que bloquea el acceso al lector.
     * @param locked 
     */
    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    /**
     * Protocol object that frames and sends messages and calls messageReceived with each decoded
     * message; created once per instance and closed by destroy.
     */
    private FrmxFirmProtocolV1_1 firm;
    /**
     * Single reply slot shared by all commands: enviarMensaje clears it before sending and
     * messageReceived fills it, so it stays null when no reply came within the timeout. Read it
     * straight after your own send, since the next send clears it.
     */
    private FrmxMessage recibido;
    /**
     * Localised strings for dialogs, progress text, button labels and default user names.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/fingerprint/auxiliar/Bundle");
    /**
     * Number of DeleteUser attempts borrarUsuarioDeLector makes before giving up.
     */
    private int MAX_REINTENTOS = 3;
    /**
     * View service asked whether a reader and a user are linked; looked up once when the instance
     * is created.
     */
    VistaUsuarioLectorService srvVst = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
    /**
     * Text stored as the incidence detail when the reader reports an unregistered finger.
     */
    public static final String BAD_FINDER_INCIDENCE_VALUE = "badFinger";

    /**
     * Builds a serial driver from the connection string, sets 115200 baud and parity 0, and wraps
     * it in the v1.1 firm protocol. The listener is set before connect, so any message decoded
     * once the link is open already reaches messageReceived.
     */
    public Protocolo2Impl(String conStr, int idSeccion) {
            logger.debug("Constructor Protocolo2Impl");
        FrmxDriver driver = new FrmxDriverSerial(conStr);
        driver.setParam("baudrate", baudrate);
        driver.setParam("parity", 0);
        firm = new FrmxFirmProtocolV1_1(driver);
        this.idSeccion = idSeccion;
        firm.setListener(this);
        firm.connect();
    }
    
    /**
     * Uses a driver supplied by the caller with the same serial settings and the same
     * listener-before-connect order; idSeccion keeps its default of 0, which detectaLector then
     * uses for the section of readers it builds.
     */
    public Protocolo2Impl(FrmxDriver drv) {
        
        drv.setParam("baudrate", baudrate);
        drv.setParam("parity", 0);
        firm = new FrmxFirmProtocolV1_1(drv);
        firm.setListener(this);
        firm.connect();
    }

    /**
     * Closes the protocol connection opened by the constructor; the fatal log level makes the
     * close visible at any logging threshold.
     */
    public void destroy() {
        logger.fatal("destroy");
        firm.close();
    }

    @Override
    public void securityLector(Integer id, boolean b) {

        // Sends EnableSecurity and waits the default time; the reply is examined but nothing is
        // returned, so callers cannot tell whether the reader accepted it. Only a failure to build
        // the message is logged.
        try {
            FrmxMessage msg = new EnableSecurity(id.byteValue(), b);
            enviarMensaje(msg);
            if (recibido instanceof EnableSecurityAck) {
                if (((EnableSecurityAck) recibido).getAck() == EnableSecurityAck.Ack.OK) {

                }
            }
        } catch (FrmxMessageException ex) {
            logger.error("Error obtenido:", ex);
        }
    }

    /**
     * Returns true only when a BlockReaderAck with OK arrives within the default wait. A timeout
     * leaves recibido null, the instanceof test fails and the result is false. The id is narrowed
     * to a byte, so for example 257 is sent as 1.
     */
    @Override
    public boolean bloquearLector(int idLector, boolean enable) throws Exception {
        logger.debug("[bloquearLector] entrada::  idLector="+idLector +", enable="+enable);
        try {
            FrmxMessage msg = new BlockReader((byte) idLector, enable);
            enviarMensaje(msg);
            if (recibido instanceof BlockReaderAck) {
                if (((BlockReaderAck) recibido).getAck() == BlockReaderAck.Ack.OK) {
                    logger.debug("[bloquearLector] retorna::  true");
                    return true;
                }
            }
        } catch (FrmxMessageException ex) {
            logger.error("Error obtenido:", ex);
        }
        logger.debug("[bloquearLector] retorna::  false");
        return false;
    }

    /**
     * Same request pattern as bloquearLector with an EnableUnlock message: true only for an
     * EnableUnlockAck carrying OK, false on timeout, on any other reply type or when the message
     * cannot be built.
     */
    @Override
    public boolean desbloquearLector(int idLector, boolean enable) throws Exception {
        logger.debug("[desbloquearLector] entrada::  idLector="+idLector +", enable="+enable);
        try {
            FrmxMessage msg = new EnableUnlock((byte) idLector, enable);
            enviarMensaje(msg);
            if (recibido instanceof EnableUnlockAck) {
                if (((EnableUnlockAck) recibido).getAck() == EnableUnlockAck.Ack.OK) {
                    logger.debug("[bloquearLector] retorna::  true");
                    return true;
                }
            }
        } catch (FrmxMessageException ex) {
            logger.error("Error obtenido:", ex);
        }
        logger.debug("[bloquearLector] retorna::  false");
        return false;
    }

    /**
     * Sends EnableTrade and reports true only for an EnableTradeAck with OK; every other outcome,
     * including no reply within the default wait, gives false.
     */
    @Override
    public boolean tradeLector(int idLector, boolean enable) throws Exception {
        logger.debug("[tradeLector] entrada::  idLector="+idLector+", enable="+enable);
        try {
            FrmxMessage msg = new EnableTrade((byte) idLector, enable);
            enviarMensaje(msg);
            if (recibido instanceof EnableTradeAck) {
                if (((EnableTradeAck) recibido).getAck() == EnableTradeAck.Ack.OK) {
                    logger.debug("[tradeLector] retorna::  true");
                    return true;
                }
            }
        } catch (FrmxMessageException ex) {
            logger.error("Error obtenido:", ex);
        }
        logger.debug("[tradeLector] retorna::  false");
        return false;
    }

    /**
     * Writes the whole parameter table of a reader from the Lector entity and marks it
     * STATE_INIT_SYS. The user count is the size of the entity's user list, and the mode follows
     * the security flag. Returns true only for a WriteSystemParameterAck with OK; no reply gives a
     * null ack and false.
     */
    @Override
    public boolean guardarLector(Lector fri) {

        SystemParameterTable stable = new SystemParameterTable();
        stable.setUserNumber(fri.getUsuarioList().size());
        stable.setNetAddress(fri.getId());
        stable.setClassType(SystemParameterTable.ClassType.get(fri.getClase()));
        stable.setM1Global(fri.getMaster1());
        stable.setM2Global(fri.getMaster2());
        stable.setTRGlobal(fri.getTrades());
        stable.setUNGlobal(fri.getBlocked());
        stable.setSECGlobal(fri.getSecurity());
        stable.setOpenTime(fri.getTaperturaPuerta());
        stable.setSensorTime(fri.getTsensorPuerta());
        stable.setAuxTime(fri.getTsalidaAux());
        stable.setAlarmType(SystemParameterTable.AlarmType.get(fri.getIdTipoSalidaAuxiliar()));
        stable.setMode(fri.getSecurity() ? SystemParameterTable.Mode.SECURITY : SystemParameterTable.Mode.STANDARD);
        stable.setProtocol(SystemParameterTable.Protocol.get(fri.getIdTipoProtocoloAuxiliar()));
        stable.setLongCode(fri.getLongCodigoTeclado());
        stable.setState(SystemParameterTable.State.STATE_INIT_SYS);
        FrmxMessage msg = new WriteSystemParameter(fri.getId().byteValue(), stable);
        enviarMensaje(msg);
        // Casting a null reply is allowed, so the timeout case reaches the null test below.
        WriteSystemParameterAck ack = (WriteSystemParameterAck) recibido;
        if (ack != null && ack.getAck().equals(WriteSystemParameterAck.Ack.OK)) {
            logger.debug("Write System Parameter table ACK");
            return ack.getAck().equals(WriteSystemParameterAck.Ack.OK);
        }
        logger.debug("Write System Parameter table NACK");

        return false;
    }

    /**
     * Asks the reader to capture a finger into the given template slot and returns a one-element
     * list holding the template bytes. null is returned on NACK, on timeout, on an unexpected
     * reply type or when the message cannot be built, so callers must test for null rather than
     * for an empty list.
     */
    @Override
    public ArrayList<byte[]> collectFinger(int idLector, int template) throws Exception {

        try {
            FrmxMessage msg = new FingerCollect((byte) idLector, template);
            enviarMensaje(msg);
            if (recibido instanceof FingerCollectAck) {
                FingerCollectAck ack = (FingerCollectAck) recibido;
                if (ack.getAck() == FingerCollectAck.Ack.OK) {
                    FrmxTemplate template1 = ack.getTemplate();
                    ArrayList<byte[]> templateBytes = new ArrayList<>();
                    templateBytes.add(template1.getData());
                    return templateBytes;
                } else {
                    logger.debug("FingerCollectAck NACK");
                }
                return null;
            }
            return null;
        } catch (FrmxMessageException ex) {
            logger.error("Error obtenido:", ex);
            return null;
        }

    }

    /**
     * Sends the same DeleteUser message up to MAX_REINTENTOS times and returns true on the first
     * DeleteUserAck with SUCCESS. Each attempt can take the 200 ms send pause plus the 8000 ms
     * default wait, so three silent attempts block for about 24.6 seconds before false is
     * returned.
     */
    @Override
    public boolean borrarUsuarioDeLector(int idLector, int nid, int globalId) {

        logger.debug("[borrarUsuarioDeLector] entrada::  idLector="+idLector +", nid="+nid+", globalId="+globalId);
        int reintento=0;
        
        try {
            FrmxMessage msg = new DeleteUser((byte) idLector, nid, globalId);
            // A NACK, a timeout and an unexpected reply each count as one failed attempt.
            while (reintento <MAX_REINTENTOS){

                logger.debug("[borrarUsuarioDeLector]:: intento de borrado de nid=" + nid + " global="
                        + globalId + " en " + idLector);
                
                enviarMensaje(msg);
                if (recibido instanceof DeleteUserAck) {
                if (((DeleteUserAck) recibido).getAck() == DeleteUserAck.Ack.SUCCESS) {
                    logger.debug("[borrarUsuarioDeLector] retorna:: DeleteUser ACK Ok");

                    return true;
                }
            }
                reintento++;
                }

                
            // The loop only ends by returning or by the counter reaching MAX_REINTENTOS, so this
            // branch is the normal failure exit.
            if(reintento ==MAX_REINTENTOS){
                logger.debug("[borrarUsuarioDeLector] retorna:: DeleteUser NACK MAX_REINTENTOS");
                return false;
            }
        } catch (FrmxMessageException ex) {
            logger.error("Error obtenido:", ex);
        }
        logger.debug("[borrarUsuarioDeLector] retorna:: false");
        return false;
    }

    /**
     * Writes one database user into a reader in three ordered requests: first template, second
     * template, then the user data record. Each step runs only if the earlier ones succeeded,
     * tracked in resultado. When the stored nid for this user and reader differs from idEnLector,
     * nothing is sent. Any failure deletes the stored nid record. getObjectNid must find a record,
     * otherwise reading its nid throws NullPointerException to the caller.
     */
    @Override
    public boolean anaydirUsuarioALector(Lector l, Usuario user, boolean showerrors) throws Exception {
        logger.debug("[anaydirUsuarioALector] entrada::  l="+l +", user="+user+", showerrors="+showerrors);
        NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
        FrmxMessage msg = null;
        int finger_id = user.getIdEnLector();
        int global_id = user.getIdentificador();
        Nidsusuario nidUsuario = srvNids.getObjectNid(user, l);
        int finger_id2 = nidUsuario.getNid();

        logger.debug("[anaydirUsuarioALector]: INSERT USER ON " + getDriver().getUniqueIdentifier() + " : INICIO (LECTOR= " + l.getId() + " NID=" + finger_id + " GID=" + global_id + ")");
        byte[] b1 = user.getBfinger1();
        byte[] b2 = user.getBfinger2();
        boolean resultado = true;

        // A mismatch makes resultado false before any send, so both template blocks and the user
        // data block are skipped and only the nid cleanup at the end runs.
        if (finger_id != finger_id2) {
            logger.error("[anaydirUsuarioALector]::El fingerId a insertar es diferente al que se ha borrado");
            resultado = false;
        }
        FrmxTemplate temp1 = null;
        FrmxTemplate temp2 = null;
        // Templates are wrapped only at the exact sizes of 776 bytes for the first and 388 for the
        // second; any other size leaves the wrapper null, while the raw arrays still decide
        // whether a step runs.
        if (b1 != null && b1.length == 776) {
            temp1 = new FrmxTemplate(b1);
        }
        if (b2 != null && b2.length == 388) {
            temp2 = new FrmxTemplate(b2);
        }
        //TEMPLATE 1
        if (b1 != null && b1.length > 0 && resultado) {
            msg = new AddFirstFinger((byte) l.getId().byteValue(), finger_id, global_id, false, temp1);
            logger.debug("[anaydirUsuarioALector]:: INSERT USER ON " + getDriver().getUniqueIdentifier() + ": INSERT TEMPLATE 1");
            enviarMensaje(msg);
            // Casting a null reply is allowed, so the null test below still catches the timeout.
            AddFirstFingerAck ack2 = (AddFirstFingerAck) recibido;
            if (recibido == null) {
                logger.error("[anaydirUsuarioALector]:: INSERT USER T1 ON " + getDriver().getUniqueIdentifier() + ": no hubo respuesta por timeout");
                resultado = false;
            } else if (ack2.getAck() == AddFirstFingerAck.Ack.NO_ERROR) {
                logger.debug("[anaydirUsuarioALector]:: INSERT USER T1: OK");
                resultado = true;
            } else if (ack2.getAck() == AddFirstFingerAck.Ack.USEROVF_ERR) {
                logger.error("[anaydirUsuarioALector]:: INSERT USER T1: En 1 error por USEROVF_ERR!!!!!!!!!!!!");
                resultado = false;
            } else if (ack2.getAck() == AddFirstFingerAck.Ack.USREXISTS_ERR) {
                logger.error("[anaydirUsuarioALector]:: INSERT USER T1: En 1 error por USREXISTS_ERR!!!!!!!!!!!!");
                resultado = false;
            } else if (ack2.getAck() == AddFirstFingerAck.Ack.TIMEOUT_ERR) {
                logger.error("[anaydirUsuarioALector]:: INSERT USER T1: En 1 error por TIMEOUT_ERR!!!!!!!!!!!!");
                resultado = false;
            } else if (ack2.getAck() == AddFirstFingerAck.Ack.UNKNOWN_ERROR) {
                logger.error("[anaydirUsuarioALector]:: INSERT USER T1: En 1 error por UNKNOWN_ERROR!!!!!!!!!!!!");
                resultado = false;
            } else {
                resultado = false;
                logger.error("[anaydirUsuarioALector]:: INSERT USER T1: ack de error");
            }
        } else {
            logger.debug("[anaydirUsuarioALector]:: la huella 1 es nula...");
        }
        //TEMPLATE 2
        if (b2 != null && b2.length > 0 && !user.soyUsuarioEspecial()) {
            if (resultado) {
                msg = new AddSecondFinger((byte) l.getId().byteValue(), finger_id, global_id, false, temp2);
                logger.debug("[anaydirUsuarioALector]:: INSERT USER : INSERT TEMPLATE 2");
                enviarMensaje(msg);
                if (recibido == null) {
                    logger.debug("[anaydirUsuarioALector]:: no hubo respuesta");
                    resultado = false;
                } else {

                    AddSecondFingerAck ack3 = (AddSecondFingerAck) recibido;

                    if (ack3.getAck() == AddSecondFingerAck.Ack.NO_ERROR) {
                        resultado = true;
                        logger.debug("[anaydirUsuarioALector]::  INSERT USER T2: OK");
                    } else if (ack3.getAck() == AddSecondFingerAck.Ack.USEROVF_ERR) {
                        logger.error("[anaydirUsuarioALector]::  INSERT USER T2: En 2 error por overflow!!!!!!!!!!!!");
                        // For overflow, timeout and unknown errors the half-written user, whose
                        // first template is already on the reader, is deleted from it;
                        // USREXISTS_ERR and other codes leave it there.
                        borrarUsuarioDeLector(l.getId().byteValue(),finger_id, global_id);
                        resultado = false;
                    } else if (ack3.getAck() == AddSecondFingerAck.Ack.USREXISTS_ERR) {
                        logger.error("[anaydirUsuarioALector]::  INSERT USER T2: En 2 error por USREXISTS_ERR!!!!!!!!!!!!");
                        resultado = false;
                    } else if (ack3.getAck() == AddSecondFingerAck.Ack.TIMEOUT_ERR) {
                        logger.error("[anaydirUsuarioALector]::  INSERT USER T2: En 2 error por TIMEOUT_ERR!!!!!!!!!!!!");
                        borrarUsuarioDeLector(l.getId().byteValue(),finger_id, global_id);
                        resultado = false;
                    } else if (ack3.getAck() == AddSecondFingerAck.Ack.UNKNOWN_ERROR) {
                        logger.error("[anaydirUsuarioALector]:: INSERT USER T2: En 2 error por UNKNOWN_ERROR!!!!!!!!!!!!");
                        borrarUsuarioDeLector(l.getId().byteValue(),finger_id, global_id);
                        resultado = false;
                    } else {
                        logger.error("[anaydirUsuarioALector]:: INSERT USER T2: ack de error enviar huella 2...");
                        resultado = false;
                    }
                }
            }
        } else {
            logger.debug("[anaydirUsuarioALector]:: la huella 2 es nula...");
        }
        //DATOS USER
        if (resultado) {
            UserData usrData = new UserData();
            // Special users keep the output settings of a fresh UserData; others take output types
            // from huella1Tipo and huella2Tipo, falling back to BOTH. The first type also falls
            // back when its stored code has no OutputFing match.
            if (!esUsuarioEspecial(user)) {
                if (user.getHuella1Tipo() != null && UserData.OutputFing.get(user.getHuella1Tipo())!=null) {
                    usrData.setOutputFing1(UserData.OutputFing.get(user.getHuella1Tipo()));
                } else {
                    usrData.setOutputFing1(UserData.OutputFing.BOTH);
                }
                if (user.getHuella2Tipo() != null) {
                    usrData.setOutputFing2(UserData.OutputFing.get(user.getHuella2Tipo()));
                } else {
                    usrData.setOutputFing2(UserData.OutputFing.BOTH);
                }
            }
            // Keyboard code takes priority over the proximity card: a user with both is written as
            // KEYBOARD only. Empty strings count as absent.
            if (user.getCodigoTeclado() != null && !user.getCodigoTeclado().equals("")) {
                usrData.setCodgoTeclado(user.getCodigoTeclado().getBytes());
                usrData.setProxOrKeyb(UserData.ProxOrKeyb.KEYBOARD);
            } else if (user.getCodigoProximidad() != null && !user.getCodigoProximidad().equals("")) {
                usrData.setProximityCardCode(user.getCodigoProximidad());
                usrData.setProxOrKeyb(UserData.ProxOrKeyb.PROXIMITY_CARD);
            } else {
                usrData.setProxOrKeyb(UserData.ProxOrKeyb.ONLY_FINGER);
            }
            // Finger count follows which raw templates exist, not which were sent: b1 present with
            // b2 null gives 1, any b2 gives 2 even when b1 is null, and both null gives 0.
            if (b1 == null && b2 == null) {
                usrData.setFingerPerUser(0);
            } else if (b2 == null) {
                usrData.setFingerPerUser(1);
            } else {
                usrData.setFingerPerUser(2);
            }
            msg = new WriteUserData((byte) l.getId().byteValue(), finger_id, global_id, usrData);
            enviarMensaje(msg);
            WriteUserDataAck ack = null;
            if (recibido != null) {
                // The reply class must be exactly WriteUserDataAck; any other message type is
                // logged and treated as no acknowledgement.
                if (!recibido.getClass().equals(WriteUserDataAck.class)) {

                    logger.fatal("[anaydirUsuarioALector]:: Error mapeando " + recibido.getCmd());
                    ack = null;
                } else {
                    ack = (WriteUserDataAck) recibido;
                }
            }
            if (ack != null) {
                if (ack.getAck() == WriteUserDataAck.Ack.OK) {
                    logger.debug("[anaydirUsuarioALector]:: WriteUserDataAck="+ack.getAck().name());
                    resultado = true;
                } else {
                    resultado = false;
                }
            } else {
                logger.debug("[anaydirUsuarioALector]:: No se recibio WriteUserDataAck");
                resultado = false;
            }
        }

        // Any failure deletes this user's nid record for the reader, so getObjectNid no longer
        // finds it on the next synchronisation.
        if (!resultado) {
                srvNids.deleteNid(user, l);
                msg = new DeleteUser((byte) l.getId().byteValue(), finger_id, global_id);
        }
        logger.debug("[anaydirUsuarioALector] retorna::  resultado="+resultado);
        return resultado;
    }

    /**
     * Variant used when rewriting a user: the slot comes from finger_id rather than
     * user.getIdEnLector. A mismatch with the stored nid is only logged here and does not stop the
     * writes; the template, user data and cleanup steps match the three-argument version.
     */
    public boolean anaydirUsuarioALector(Lector l, Usuario user, int finger_id, boolean showerrors) throws Exception {
       
        logger.debug("[anaydirUsuarioALector] entrada::  l="+l +", user="+user+", finger_id="+finger_id+", showerrors="+showerrors);

         NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
        FrmxMessage msg = null;
        
        int global_id = user.getIdentificador();
        Nidsusuario nidUsuario = srvNids.getObjectNid(user, l);
        int finger_id2 = nidUsuario.getNid();

        logger.debug("[anaydirUsuarioALector]:: INSERT USER ON " + getDriver().getUniqueIdentifier() + " : INICIO (LECTOR= " + l.getId() + " NID=" + finger_id + " GID=" + global_id + ")");
        byte[] b1 = user.getBfinger1();
        byte[] b2 = user.getBfinger2();
        boolean resultado = true;

        if (finger_id != finger_id2) {
            logger.error("[anaydirUsuarioALector]:: El fingerId a insertar es diferente al que se ha borrado");
            logger.error("[anaydirUsuarioALector]:: finger_id entrada= "+finger_id+"- finger_id BD="+finger_id2);
        }
        FrmxTemplate temp1 = null;
        FrmxTemplate temp2 = null;
        if (b1 != null && b1.length == 776) {
            temp1 = new FrmxTemplate(b1);
        }
        if (b2 != null && b2.length == 388) {
            temp2 = new FrmxTemplate(b2);
        }
        //TEMPLATE 1
        if (b1 != null && b1.length > 0 && resultado) {
            msg = new AddFirstFinger((byte) l.getId().byteValue(), finger_id, global_id, false, temp1);
            logger.debug("[anaydirUsuarioALector]:: INSERT USER ON " + getDriver().getUniqueIdentifier() + ": INSERT TEMPLATE 1");
            enviarMensaje(msg);
            AddFirstFingerAck ack2 = (AddFirstFingerAck) recibido;
            if (recibido == null) {
                logger.debug("[anaydirUsuarioALector]:: INSERT USER T1 ON " + getDriver().getUniqueIdentifier() + ": no hubo respuesta por timeout");
                resultado = false;
            } else if (ack2.getAck() == AddFirstFingerAck.Ack.NO_ERROR) {
                logger.debug("[anaydirUsuarioALector]:: INSERT USER T1: OK");
                resultado = true;
            } else if (ack2.getAck() == AddFirstFingerAck.Ack.USEROVF_ERR) {
                logger.error("[anaydirUsuarioALector]:: INSERT USER T1: En 1 error por USEROVF_ERR!!!!!!!!!!!!");
                resultado = false;
            } else if (ack2.getAck() == AddFirstFingerAck.Ack.USREXISTS_ERR) {
                logger.error("[anaydirUsuarioALector]:: INSERT USER T1: En 1 error por USREXISTS_ERR!!!!!!!!!!!!");
                resultado = false;
            } else if (ack2.getAck() == AddFirstFingerAck.Ack.TIMEOUT_ERR) {
                logger.error("[anaydirUsuarioALector]:: INSERT USER T1: En 1 error por TIMEOUT_ERR!!!!!!!!!!!!");
                resultado = false;
            } else if (ack2.getAck() == AddFirstFingerAck.Ack.UNKNOWN_ERROR) {
                logger.error("[anaydirUsuarioALector]:: INSERT USER T1: En 1 error por UNKNOWN_ERROR!!!!!!!!!!!!");
                resultado = false;
            } else {
                resultado = false;
                logger.error("[anaydirUsuarioALector]:: INSERT USER T1: ack de error");
            }
        } else {
            logger.debug("[anaydirUsuarioALector]:: la huella 1 es nula...");
        }
        //TEMPLATE 2
        if (b2 != null && b2.length > 0 && !user.soyUsuarioEspecial()) {
            if (resultado) {
                msg = new AddSecondFinger((byte) l.getId().byteValue(), finger_id, global_id, false, temp2);
                logger.debug("[anaydirUsuarioALector]:: INSERT USER : INSERT TEMPLATE 2");
                enviarMensaje(msg);
                if (recibido == null) {
                    logger.debug("[anaydirUsuarioALector]:: no hubo respuesta");
                    resultado = false;
                } else {

                    AddSecondFingerAck ack3 = (AddSecondFingerAck) recibido;

                    if (ack3.getAck() == AddSecondFingerAck.Ack.NO_ERROR) {
                        resultado = true;
                        logger.debug("[anaydirUsuarioALector]:: INSERT USER T2: OK");
                    } else if (ack3.getAck() == AddSecondFingerAck.Ack.USEROVF_ERR) {
                        logger.error("[anaydirUsuarioALector]:: INSERT USER T2: En 2 error por overflow!!!!!!!!!!!!");
                        borrarUsuarioDeLector(l.getId().byteValue(),finger_id, global_id);
                        resultado = false;
                    } else if (ack3.getAck() == AddSecondFingerAck.Ack.USREXISTS_ERR) {
                        logger.error("[anaydirUsuarioALector]:: INSERT USER T2: En 2 error por USREXISTS_ERR!!!!!!!!!!!!");
                        resultado = false;
                    } else if (ack3.getAck() == AddSecondFingerAck.Ack.TIMEOUT_ERR) {
                        logger.error("[anaydirUsuarioALector]:: INSERT USER T2: En 2 error por TIMEOUT_ERR!!!!!!!!!!!!");
                        borrarUsuarioDeLector(l.getId().byteValue(),finger_id, global_id);
                        resultado = false;
                    } else if (ack3.getAck() == AddSecondFingerAck.Ack.UNKNOWN_ERROR) {
                        logger.error("[anaydirUsuarioALector]:: INSERT USER T2: En 2 error por UNKNOWN_ERROR!!!!!!!!!!!!");
                        borrarUsuarioDeLector(l.getId().byteValue(),finger_id, global_id);
                        resultado = false;
                    } else {
                        logger.error("[anaydirUsuarioALector]:: INSERT USER T2: ack de error enviar huella 2...");
                        resultado = false;
                    }
                }
            }
        } else {
            logger.debug("[anaydirUsuarioALector]:: la huella 2 es nula...");
        }
        //DATOS USER
        if (resultado) {
            UserData usrData = new UserData();
            if (!esUsuarioEspecial(user)) {
                if (user.getHuella1Tipo() != null && UserData.OutputFing.get(user.getHuella1Tipo())!=null) {
                    usrData.setOutputFing1(UserData.OutputFing.get(user.getHuella1Tipo()));
                } else {
                    usrData.setOutputFing1(UserData.OutputFing.BOTH);
                }
                if (user.getHuella2Tipo() != null) {
                    usrData.setOutputFing2(UserData.OutputFing.get(user.getHuella2Tipo()));
                } else {
                    usrData.setOutputFing2(UserData.OutputFing.BOTH);
                }
            }
            if (user.getCodigoTeclado() != null && !user.getCodigoTeclado().equals("")) {
                usrData.setCodgoTeclado(user.getCodigoTeclado().getBytes());
                usrData.setProxOrKeyb(UserData.ProxOrKeyb.KEYBOARD);
            } else if (user.getCodigoProximidad() != null && !user.getCodigoProximidad().equals("")) {
                usrData.setProximityCardCode(user.getCodigoProximidad());
                usrData.setProxOrKeyb(UserData.ProxOrKeyb.PROXIMITY_CARD);
            } else {
                usrData.setProxOrKeyb(UserData.ProxOrKeyb.ONLY_FINGER);
            }
            if (b1 == null && b2 == null) {
                usrData.setFingerPerUser(0);
            } else if (b2 == null) {
                usrData.setFingerPerUser(1);
            } else {
                usrData.setFingerPerUser(2);
            }
            msg = new WriteUserData((byte) l.getId().byteValue(), finger_id, global_id, usrData);
            enviarMensaje(msg);
            WriteUserDataAck ack = null;
            if (recibido != null) {
                if (!recibido.getClass().equals(WriteUserDataAck.class)) {

                    logger.fatal("[anaydirUsuarioALector]:: Error mapeando " + recibido.getCmd());
                    ack = null;
                } else {
                    ack = (WriteUserDataAck) recibido;
                }
            }
            if (ack != null) {
                if (ack.getAck() == WriteUserDataAck.Ack.OK) {
                    logger.debug("[anaydirUsuarioALector]:: WriteUserDataAck="+ack.getAck().name());
                    resultado = true;
                } else {
                    resultado = false;
                }
            } else {
                logger.debug("[anaydirUsuarioALector]:: No se recibio WriteUserDataAck");
                resultado = false;
            }
        }        //si es false hay un error en el lector --> borramos en BD
        if (!resultado) {
                srvNids.deleteNid(user, l);
                msg = new DeleteUser((byte) l.getId().byteValue(), finger_id, global_id);
        }
        logger.debug("[anaydirUsuarioALector] retorna::  resultado="+resultado);
        return resultado;
    }

    /**
     * Formats the reader with a parameter table holding zero users, every global flag cleared,
     * STANDARD mode and STATE_NOTSTARTED, keeping the entity's door timings and code length. The
     * format gets a 10 second wait instead of the default. The reader's resulting table is then
     * read back and copied into the Lector, and the boolean carried by the FormatSystemAck is
     * returned.
     */
    @Override
    public boolean borrarTodosUsuariosDeLector(Lector f) {
        logger.debug("[borrarTodosUsuariosDeLector] entrada::  lector="+f);
        int id = f.getId();
        SystemParameterTable stable = new SystemParameterTable();
        stable.setUserNumber(0);
        stable.setNetAddress(id);
        stable.setClassType(SystemParameterTable.ClassType.get(f.getClase()));
        stable.setM1Global(false);
        stable.setM2Global(false);
        stable.setTRGlobal(false);
        stable.setUNGlobal(false);
        stable.setSECGlobal(false);
        stable.setOpenTime(f.getTaperturaPuerta());
        stable.setSensorTime(f.getTsensorPuerta());
        stable.setAuxTime(f.getTsalidaAux());
        stable.setAlarmType(SystemParameterTable.AlarmType.get(f.getIdTipoSalidaAuxiliar()));
        stable.setMode(SystemParameterTable.Mode.STANDARD);
        stable.setProtocol(SystemParameterTable.Protocol.get(f.getIdTipoProtocoloAuxiliar()));
        stable.setLongCode(f.getLongCodigoTeclado());
        stable.setState(SystemParameterTable.State.STATE_NOTSTARTED);
        FrmxMessage msg = new FormatSystem((byte) f.getId().byteValue(), stable);
        enviarMensaje(msg, 10000);
        try {
            // The ack is taken before leerTablaParametros, because that call sends a new request
            // and clears recibido. With no format reply the table is still read and copied, then
            // ack.getAck throws NullPointerException and the catch turns it into false.
            FormatSystemAck ack = (FormatSystemAck) recibido;
            SystemParameterTable spt1 = leerTablaParametros(f);
            if(spt1 !=null){
                logger.debug("[borrarTodosUsuariosDeLector]:: long. codigo:"+spt1.getLongCode());
                logger.debug("[borrarTodosUsuariosDeLector]:: tipo salida aux:"+spt1.getAlarmType());
                logger.debug("[borrarTodosUsuariosDeLector]:: mode:"+spt1.getMode());
                logger.debug("[borrarTodosUsuariosDeLector]:: t.apertura:"+spt1.getOpenTime());
                logger.debug("[borrarTodosUsuariosDeLector]:: t.sensor:"+spt1.getSensorTime());
                logger.debug("[borrarTodosUsuariosDeLector]:: t.auxiliar:"+spt1.getAuxTime());
                
                
                f.setLongCodigoTeclado(spt1.getLongCode());
                f.setIdTipoSalidaAuxiliar(spt1.getAlarmType().getCode());
                f.setSecurity(spt1.getMode()== SystemParameterTable.Mode.SECURITY ? true:false);
                f.setTaperturaPuerta(spt1.getOpenTime());
                f.setTsensorPuerta(spt1.getSensorTime());
                f.setTsalidaAux(spt1.getAuxTime());
            }
            return ack.getAck();
        } catch (Exception e) {
            logger.error("[borrarTodosUsuariosDeLector]:: Error obtenido:", e);
        }
        return false;
    }

    /**
     * Sounds the buzzer: a status query, then the buzz test item switched on, then off. The 500 ms
     * wait on the on command is the longest gap between on and off, shorter if the reader answers
     * first. Always returns true whatever the replies.
     */
    @Override
    public boolean buzz(int idLector) {
        FrmxMessage msg = new StatusQuery((byte) idLector);
        enviarMensaje(msg);
        StatusQueryAck ack = (StatusQueryAck) recibido;
        msg = new TestCmd((byte) idLector, TestCmd.ItemNo.IS_BUZZ, true);
        enviarMensaje(msg, 500);
        msg = new TestCmd((byte) idLector, TestCmd.ItemNo.IS_BUZZ, false);
        enviarMensaje(msg);
        return true;
    }

    /**
     * Same capture request as collectFinger but returns the template bytes directly; null on NACK,
     * timeout, another reply type or a message that cannot be built.
     */
    @Override
    public byte[] readFinger(int idLector, int template) throws Exception {
        try {
            FrmxMessage msg = new FingerCollect((byte) idLector, template);
            enviarMensaje(msg);
            if (recibido instanceof FingerCollectAck) {
                FingerCollectAck ack = (FingerCollectAck) recibido;
                if (ack.getAck() == FingerCollectAck.Ack.OK) {
                    FrmxTemplate template1 = ack.getTemplate();
                    return template1.getData();
                } else {
                    logger.debug("no ack collect...");
                }
                return null;
            }
            return null;
        } catch (FrmxMessageException ex) {
            logger.error("Error obtenido:", ex);
            return null;
        }
    }

    /**
     * Deletes from the reader each listed user for which findUserbyIdEnLector finds no database
     * user, or for which lectorContieneUsuario is false. The remaining users stay on the reader.
     * Replies are only logged; a failed delete is neither retried nor reported.
     */
    @Override
    public void borrarHuellasDeUsuarios(Lector fr, List<Usuario> diferentes) throws Exception {
        logger.debug("[borrarHuellasDeUsuarios] entrada::  lector="+ fr +", usuarios: "+ diferentes);

        FrmxMessage msg = null;
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        for (Usuario nuevo : diferentes) {
            logger.debug("[borrarHuellasDeUsuarios]:: Borrado de " + nuevo.getIdEnLector());
            // Boolean.TRUE is one shared instance, so this lock serialises these deletions with
            // any other code in the JVM that locks the same constant.
            synchronized (Boolean.TRUE) {

                if (srvUsr.findUserbyIdEnLector(nuevo.getIdEnLector()) == null) {
                    msg = new DeleteUser((byte) fr.getId().byteValue(), nuevo.getIdEnLector(), nuevo.getIdentificador());

                    recibido = null;
                    enviarMensaje(msg);
                    if (recibido instanceof DeleteUserAck) {
                        logger.debug("[borrarHuellasDeUsuarios]:: borrado correcto");
                    }
                } else {
                    if (!lectorContieneUsuario(fr, nuevo)) {
                        msg = new DeleteUser((byte) fr.getId().byteValue(), nuevo.getIdEnLector(), nuevo.getIdentificador());

                        recibido = null;
                        enviarMensaje(msg);
                        if (recibido instanceof DeleteUserAck) {
                            logger.debug("[borrarHuellasDeUsuarios]:: borrado correcto");
                        }
                    }
                }
            }
        }
    }

    /**
     * The view service is asked with the reader's database id from getIdLector and the user's
     * global identifier, not with the reader's bus address.
     */
    private boolean lectorContieneUsuario(Lector fr, Usuario usr) {
        return srvVst.lectorContieneUsuario(fr.getIdLector(), usr.getIdentificador());
    }

    /**
     * Reads each listed reader user, data then templates, under a progress bar, and matches its
     * first template against every database user with the native comparator. A match swaps in the
     * database user, links it to the reader, stores the nid and sends GlobalFinger; no match
     * creates a new database user. Users whose ReadUserData is NOK are skipped. The comparator is
     * initialised once before the loop and released after it.
     */
    @Override
    public void obtenerDatosDeUsuarios(Lector fr, List<Usuario> diferentes) throws Exception {
        logger.debug("[obtenerDatosDeUsuarios] entrada::  lector="+ fr +", usuarios: "+ diferentes);

        FrmxMessage msg = null;
        int total = diferentes.size();
        ProgressHandle handle = ProgressHandleFactory.createHandle(ResourceBundle.getBundle("com/bravoto/fingerprint/auxiliar/Bundle").getString("LEYENDO_USUARIOS..") + " " + fr.getNombre());
        ProgressHandleFactory.createProgressComponent(handle);
        handle.start(total);

        
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
                NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
        VistaUsuarioLectorService srvVis = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
        ComparadorHuellas c = new com.bravoto.fingerprint.suprema.jna.ComparadorHuellas();
        c.inicializar();
        
        int cont=0;
        for (Usuario nuevo : diferentes) {
            logger.debug("[obtenerDatosDeUsuarios]:: usuario=" + nuevo);
            int nidOrig = nuevo.getIdEnLector();
            msg = null;
            cont++;
            handle.progress(cont);
            boolean dosHuellas = false;
            boolean sinHuellas = false;
            Integer glob = nuevo.getIdentificador();
            // Reader-only users have no identifier yet, so -1 is sent in its place in the read
            // request.
            if (glob == null) {
                glob = -1;
            }
            logger.debug("[obtenerDatosDeUsuarios]:: llamando a readUserData");
            
                // 150 ms pause between users, on top of the 200 ms pause inside enviarMensaje.
                Thread.sleep(150);
            ReadUserData dataUsr = new ReadUserData((byte) fr.getId().byteValue(), nuevo.getIdEnLector(), glob);
            enviarMensaje(dataUsr);
            if (recibido instanceof ReadUserDataAck) {
                ReadUserDataAck usrData = (ReadUserDataAck) recibido;
                if (usrData.getAck() == ReadUserDataAck.Ack.NOK) {
                    continue;
                } else {
                    if (usrData.getUserData().getProxOrKeyb() == UserData.ProxOrKeyb.KEYBOARD) {
                        nuevo.setCodigoTeclado(new String(usrData.getUserData().getAuxCodeNoAscii()));
                        nuevo.setCodigoProximidad(null);
                    } else if (usrData.getUserData().getProxOrKeyb() == UserData.ProxOrKeyb.PROXIMITY_CARD) {
                        nuevo.setCodigoTeclado(null);
                        nuevo.setCodigoProximidad(usrData.getUserData().getProximityCardCode());
                    } else {
                        nuevo.setCodigoProximidad(null);
                        nuevo.setCodigoTeclado(null);
                    }
                    // Two fingers take both output types from the reader. One finger sets the
                    // second type to AUX_OUTPUT, and the first falls back to RELAY if the reader's
                    // value cannot be read. Zero fingers set both to AUX_OUTPUT and no template is
                    // read.
                    int numHuellas = usrData.getUserData().getFingerPerUser();
                    if (numHuellas == 2) {
                        nuevo.setHuella2Tipo(usrData.getUserData().getOutputFing2().getCode());
                        nuevo.setHuella1Tipo(usrData.getUserData().getOutputFing1().getCode());
                        dosHuellas = true;
                         
                        
                    } else if (numHuellas == 1) {
                        nuevo.setHuella2Tipo(UserData.OutputFing.AUX_OUTPUT.getCode());
                        try{
                        nuevo.setHuella1Tipo(usrData.getUserData().getOutputFing1().getCode());
                        }catch(Exception we){
                            nuevo.setHuella1Tipo(UserData.OutputFing.RELAY.getCode());
                            logger.error("[obtenerDatosDeUsuarios]:: Error obtenido:", we);
                        }
                    } else {
                        sinHuellas = true;
                        nuevo.setHuella2Tipo(UserData.OutputFing.AUX_OUTPUT.getCode());
                        nuevo.setHuella1Tipo(UserData.OutputFing.AUX_OUTPUT.getCode());
                    }
                    //TEMPLETE 1
                    if (!sinHuellas) {
                        msg = new ReadFirstFinger((byte) fr.getId().byteValue(), nuevo.getIdEnLector());

                        recibido = null;
                        enviarMensaje(msg);
                        if (recibido instanceof ReadFirstFingerAck) {
                            FrmxTemplate tmp = ((ReadFirstFingerAck) recibido).getTemplate();
                            if (tmp != null) {
                                byte[] arr = tmp.getData();
                                nuevo.setBfinger1(arr);
                            }
                        } else {
                            logger.fatal("[obtenerDatosDeUsuarios]:: no se recibio ack ReadFirstFinger");
                        }
                    }
                    //TEMPLATE 2
                    if (dosHuellas) {
                        msg = new ReadSecondFinger((byte) fr.getId().byteValue(), nuevo.getIdEnLector());

                        recibido = null;
                        enviarMensaje(msg);
                        if (recibido instanceof ReadSecondFingerAck) {
                            nuevo.setBfinger2(((ReadSecondFingerAck) recibido).getTemplate().getData());
                        } else {
                            logger.fatal("[obtenerDatosDeUsuarios]:: no se recibio ack ReadSecondFingerAck");
                        }
                    }
                    //ANALIZAMOS
                    synchronized (this){
                        
                         List<Usuario> usrList = srvUsr.findUsuarioEntities();
                    boolean huellaDefinida = false;
                    for (Usuario usuarioProy : usrList) {
                        if (nuevo.getBfinger1() == null) {
                            continue;
                        }
                        // A result of 1 counts as a match; the first matching database user wins
                        // and the loop stops.
                        int resComparacion = c.validarHuellas(nuevo.getBfinger1(), usuarioProy.getBfinger1());
                        if (resComparacion == 1) {
                            huellaDefinida = true;
                            nuevo = usuarioProy;
                            break;
                        }
                    }
                    if (huellaDefinida) {
                        logger.error("[obtenerDatosDeUsuarios]:: la huella ya estaba definida!!");
                        //VISTA DE USUARIO-LECTOR
                        if (!srvVis.lectorContieneUsuario(fr.getIdLector(), nuevo.getIdentificador())) {
                            if (!nuevo.getLectorList().contains(fr)) {
                                nuevo.getLectorList().add(fr);
                            }
                            if (!fr.getUsuarioList().contains(nuevo)) {
                                fr.getUsuarioList().add(nuevo);
                            }
                        }
                        actualizarEstadoLector(nuevo, fr);
                        Nidsusuario item = new Nidsusuario(nuevo, fr.getIdLector(), nuevo.getIdEnLector());
                        item = srvNids.crearOActualizar(item);
                        // The record returned by crearOActualizar replaces any equal entry in the
                        // user's list, so the list holds the stored instance once.
                        try {
                            nuevo.getNidsusuarioList().remove(item);
                        } catch (Exception e) {
                            logger.error("[obtenerDatosDeUsuarios]:: Error obtenido:", e);
                        }
                        nuevo.getNidsusuarioList().add(item);
                        srvUsr.edit(nuevo);
                        // GlobalFinger addresses nidOrig, the slot the template was read from, and
                        // gives it the database user's identifier.
                        makeGlobal(fr.getId(), nidOrig, nuevo.getIdentificador());
                    } else {
                        logger.debug("[obtenerDatosDeUsuarios]:: la huella es nueva...");
                        fr.getUsuarioList().add(nuevo);
                       actualizarEstadoLector(nuevo, fr);
                        
                        nuevo.setIdEnLector(nidOrig);
                        srvUsr.create(nuevo);
                        Nidsusuario item = new Nidsusuario(nuevo, fr.getIdLector(), nidOrig);
                        item = srvNids.crearOActualizar(item);
                        try {
                            nuevo.getNidsusuarioList().remove(item);
                        } catch (Exception e) {
                            logger.debug("[obtenerDatosDeUsuarios]:: problema borrando");
                            logger.error("[obtenerDatosDeUsuarios]:: Error obtenido:", e);
                        }
                        nuevo.getNidsusuarioList().add(item);
                        srvUsr.edit(nuevo);
                        makeGlobal(fr.getId(), nidOrig, nuevo.getIdentificador());
                    }

                    }
              
               


                    logger.debug("[obtenerDatosDeUsuarios]:: usuario " + nuevo + " tratado");

                }
            } else {
                logger.fatal("[obtenerDatosDeUsuarios]:: no se recibio de ReadUserDataAck");
            }
        }
         c.finalizar();
        handle.progress(total);
        handle.finish();
    }

    /**
     * Import loop used by synchronisation step 1. The caller's list is emptied and refilled with
     * users that importaUsuario stores as new; merged users and repeated special users go to the
     * returned list. A read failure shows a dialog and skips that user, who is not added back.
     * Cancellation returns what has been found so far.
     */
    public List<Usuario> ImportUsersfromReader(ProtocolWorkers.SincronizarWorker sw, Lector fr, List<Usuario> diferentes) throws Exception {
        logger.debug("[ImportUsersfromReader] entrada::  sw="+sw +", lector="+fr+", usuarios="+diferentes);
        FrmxMessage msg = null;
        //LISTA DE USUARIOS REENCONTRADOS
    
        List<Usuario> reencontrados = new ArrayList<Usuario>();
        int cont=0;
        List<Usuario> clonDiferentes = new ArrayList<Usuario>();
        boolean esReencontrado = false;
    
        boolean especialrep = false;
        boolean errImport=false;
        // Working on a copy lets the loop refill the caller's list without iterating over the list
        // it changes.
        clonDiferentes.addAll(diferentes);
        diferentes.clear();
        for (Usuario nuevo : clonDiferentes) {
            logger.debug("[ImportUsersfromReader]:: tratando usuario " + nuevo);
            esReencontrado = false;
            especialrep = false;
            int nidOrig = nuevo.getIdEnLector();
            msg = null;
            cont++;
           sw.handleGlobal.progress(cont);

         sw.handleGlobal.progress(bundle.getString("LEYENDO_USUARIOS..")+" ("+nidOrig+")");

            boolean dosHuellas = false;
            boolean sinHuellas = false;
            Integer glob = nuevo.getIdentificador();
            if (glob == null) {
                glob = -1;
            }
            logger.debug("[ImportUsersfromReader]:: llamando a readUserData");
            
                 Thread.sleep(150);
             
            ReadUserData dataUsr = new ReadUserData((byte) fr.getId().byteValue(), nuevo.getIdEnLector(), glob);
            enviarMensaje(dataUsr);
            if (recibido instanceof ReadUserDataAck) {
                ReadUserDataAck usrData = (ReadUserDataAck) recibido;
                if (usrData.getAck() == ReadUserDataAck.Ack.NOK) {
                    aviso_error_importar(nuevo,fr);
                    errImport=true;
                        logger.fatal("[ImportUsersfromReader]:: No readUserDataACK recibido!");
                    continue;
                }
                //CODIGO POSIBLE 1
                if (usrData.getUserData().getProxOrKeyb() == UserData.ProxOrKeyb.KEYBOARD) {
                    nuevo.setCodigoTeclado(new String(usrData.getUserData().getAuxCodeNoAscii()));
                    nuevo.setCodigoProximidad(null);
                } else if (usrData.getUserData().getProxOrKeyb() == UserData.ProxOrKeyb.PROXIMITY_CARD) {
                    nuevo.setCodigoTeclado(null);
                    nuevo.setCodigoProximidad(usrData.getUserData().getProximityCardCode());
                } else {
                    nuevo.setCodigoProximidad(null);
                    nuevo.setCodigoTeclado(null);
                }
                //NUM HUELLAS POSIBLE 1
                int numHuellas = usrData.getUserData().getFingerPerUser();
                if (numHuellas == 2) {
                    nuevo.setHuella2Tipo(usrData.getUserData().getOutputFing2().getCode());
                    nuevo.setHuella1Tipo(usrData.getUserData().getOutputFing1().getCode());
                    dosHuellas = true;
                } else if (numHuellas == 1) {
                    nuevo.setHuella2Tipo(UserData.OutputFing.AUX_OUTPUT.getCode());
                    try{
                    nuevo.setHuella1Tipo(usrData.getUserData().getOutputFing1().getCode());
                    }catch(Exception we){
                        nuevo.setHuella1Tipo(UserData.OutputFing.RELAY.getCode());
                        logger.error("[ImportUsersfromReader]:: Error obtenido:", we);
                    }
                } else {
                    sinHuellas = true;
                    nuevo.setHuella2Tipo(UserData.OutputFing.AUX_OUTPUT.getCode());
                    nuevo.setHuella1Tipo(UserData.OutputFing.AUX_OUTPUT.getCode());
                }
                //GET TEMPLATE POSIBLE 1
                if (!sinHuellas) {
                    // A missing template reply abandons this user before importaUsuario runs, so
                    // no user holding only part of its templates is stored.
                    msg = new ReadFirstFinger((byte) fr.getId().byteValue(), nuevo.getIdEnLector());
                    recibido = null;
                    enviarMensaje(msg);
                    if (recibido instanceof ReadFirstFingerAck) {
                        FrmxTemplate tmp = ((ReadFirstFingerAck) recibido).getTemplate();
                        if (tmp != null) {
                            byte[] arr = tmp.getData();
                            nuevo.setBfinger1(arr);
                        }
                    } else {
                        logger.fatal("[ImportUsersfromReader]:: no se recibio ack ReadFirstFinger. DEBEMOS SALIR PARA RESPETAR ATOMICIDAD");
                        aviso_error_importar(nuevo, fr);
                        errImport=true;
                        continue;
                    }
                }
                //GET TEMPLATE POSIBLE 2
                if (dosHuellas) {
                    msg = new ReadSecondFinger((byte) fr.getId().byteValue(), nuevo.getIdEnLector());
                    recibido = null;
                    enviarMensaje(msg);
                    if (recibido instanceof ReadSecondFingerAck) {
                        nuevo.setBfinger2(((ReadSecondFingerAck) recibido).getTemplate().getData());
                    } else {
                        logger.fatal("[ImportUsersfromReader]:: no se recibio ack ReadSecondFingerAck.DEBEMOS SALIR PARA RESPETAR ATOMICIDAD");
                        aviso_error_importar(nuevo, fr);
                        errImport=true;
                        continue;
                    }
                }
                // CON TODOS LOS DATOS DEL USUARIO INTENTAMOS IMPORTAR
                logger.trace("[ImportUsersfromReader]:: tratando de importar el nuevo usuario del lector " + fr.getNombre());
                // importaUsuario returns true for a merged user and for a repeated special user,
                // and false for one created as new.
                esReencontrado = importaUsuario(nuevo, fr);

                logger.trace("[ImportUsersfromReader]:: el usuario " + nuevo.getSname() + " del lector " + fr.getNombre() + " existe? " + esReencontrado);
            } else {
                aviso_error_importar(nuevo, fr);
                errImport=true;
                logger.fatal("[ImportUsersfromReader]::USER DATA NO ACK!");
            }
            if (!esReencontrado && !especialrep) {
                if(!errImport){
                    diferentes.add(nuevo);
                }
            } else {
                reencontrados.add(nuevo);
            }
            // Cancellation is checked once per user, only after that user has been fully stored.
            if (sw.solicitaCancelar){

                logger.info("[ImportUsersfromReader]::ISCANCELLED IMPORTACION " + getDriver().getUniqueIdentifier() + " lector " + fr.getId());
                sw.handleGlobal.finish();
                sw.solicitaCancelar=true;
            return reencontrados;
            }
            logger.debug("[ImportUsersfromReader]:: usuario " + nuevo + " tratado");
        }

        sw.handleGlobal.progress(cont);
        sw.handleGlobal.finish();

        return reencontrados;
    }

    /**
     * Decides whether a user read from the reader is already in the database by comparing first
     * templates, skipping pairs where either side has none. Two matching normal users merge into
     * the database user. If either is special they merge only with equal idEnLector; otherwise a
     * dialog names the clash and nothing is stored. Returns true when merged or clashed, false
     * when stored as new. The method holds this object's monitor, which makeGlobal's wait releases
     * while waiting.
     */
    private synchronized boolean importaUsuario(Usuario nuevo, Lector fr) throws Exception {
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
        VistaUsuarioLectorService srvVis = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);

        ComparadorHuellas c = new ComparadorHuellas();
        c.inicializar();
        int nidOrig = nuevo.getIdEnLector();
        List<Usuario> usrList = srvUsr.findUsuarioEntities();
        logger.debug("[importaUsuario]:: Número total de usuarios en Base de Datos: " + Integer.toString(usrList.size()));
        boolean huellaDefinida = false;
        boolean especialrep = false;
        boolean esReencontrado=false;
        Usuario repetido_user = null;
        logger.debug("[importaUsuario]:: Usuario a insertar: " + nuevo.toString());
        for (Usuario usuarioProy : usrList) {
            logger.debug("[importaUsuario]:: Usuario local a comparar: " + usuarioProy.toString());
            if (nuevo.getBfinger1() == null || usuarioProy.getBfinger1() == null) {
                logger.debug("[importaUsuario]::Uno de los 2 no contiene huella.");
                if (nuevo.getBfinger1() != null) {
                    logger.debug("[importaUsuario]::Lector a insertar con huella");
                }
                if (usuarioProy.getBfinger1() != null) {
                    logger.debug("[importaUsuario]::Lector en BD con huella");
                }
                continue;
            }
            logger.debug("[importaUsuario]:: Los 2 contienen huella.");
            logger.debug("[importaUsuario]:: Huella a insertar: " + nuevo.getBfinger1().length + " bytes");
            logger.debug("[importaUsuario]:: Huella a comparar: " + usuarioProy.getBfinger1().length + " bytes");
            int resComparacion = c.validarHuellas(nuevo.getBfinger1(), usuarioProy.getBfinger1());
            if (resComparacion == 1) {
                logger.debug("[importaUsuario]::si se encontro la huella");
                if (!isSpecial(nuevo) && !isSpecial(usuarioProy)) {
                    logger.debug("[importaUsuario]::ambos son normales");
                    huellaDefinida = true;
                    nuevo = usuarioProy;
                    break;
                } else {
                    logger.debug("[importaUsuario]::cualquiera de los 2 especial? ");
                    // Example: reader slot 4501 matching a database user whose idEnLector is 4501
                    // is merged, while the same template on a database user with idEnLector 37 is
                    // reported as a clash.
                    if (nuevo.getIdEnLector().intValue() == usuarioProy.getIdEnLector().intValue()) {
                        logger.debug("[importaUsuario]::excepción! si los 2 son especiales, y del mismo tipo, permitimos fusión");
                        huellaDefinida = true;
                        nuevo = usuarioProy;
                        break;
                    } else {
                        logger.debug("[importaUsuario]::uno de los 2 no es especial");
                        especialrep = true;
                        repetido_user = usuarioProy;
                        break;
                    }
                }
            }
        }
        // The comparator is released before any database write or reader request below.
        c.finalizar();
        if (huellaDefinida) {
            logger.debug("[importaUsuario]::la huella ya estaba definida!!");
            //VISTA DE USUARIO-LECTOR
            if (!srvVis.lectorContieneUsuario(fr.getIdLector(), nuevo.getIdentificador())) {
                if (!nuevo.getLectorList().contains(fr)) {
                    nuevo.getLectorList().add(fr);
                }
                if (!fr.getUsuarioList().contains(nuevo)) {
                    fr.getUsuarioList().add(nuevo);
                }
            }
            actualizarEstadoLector(nuevo, fr);
            Nidsusuario item = new Nidsusuario(nuevo, fr.getIdLector(), nuevo.getIdEnLector());
            item = srvNids.crearOActualizar(item);
            try {
                nuevo.getNidsusuarioList().remove(item);
            } catch (Exception e) {
                logger.debug("[importaUsuario]::problema borrando");
                logger.error("[importaUsuario]::Error obtenido:", e);
            }
            nuevo.getNidsusuarioList().add(item);

            srvUsr.edit(nuevo);
            // GlobalFinger is sent for the reader slot where the template was found, carrying the
            // database user's identifier.
            makeGlobal(fr.getId(), nidOrig, nuevo.getIdentificador());
            esReencontrado=true;
        } else if (especialrep) {
            String pattern = bundle.getString("especialRepetido");

// Now format the message
            String messageStringRepetido = MessageFormat.format(pattern, nuevo.getIdEnLector(), fr.getNombre(),repetido_user.getSname());
            NotifyDescriptor.Message message = new NotifyDescriptor.Message(messageStringRepetido);
            DialogDisplayer.getDefault().notify(message);
            
        } else {
            logger.debug("[importaUsuario]::la huella es nueva...");
            fr.getUsuarioList().add(nuevo);
            actualizarEstadoLector(nuevo, fr);

            nuevo.setIdEnLector(nidOrig);

            srvUsr.create(nuevo);
            Nidsusuario item = new Nidsusuario(nuevo, fr.getIdLector(), nidOrig);
            item = srvNids.crearOActualizar(item);

            try {
                nuevo.getNidsusuarioList().remove(item);
            } catch (Exception e) {
                logger.debug("[importaUsuario]::problema borrando");
                logger.error("[importaUsuario]::Error obtenido:", e);
            }
            nuevo.getNidsusuarioList().add(item);
            // New users get a default name made of the bundle text and their identifier, plus an
            // empty surname; both are saved by the edit that follows create and the nid record.
            nuevo.setSname(bundle.getString("Usuario_")+" "+nuevo.getIdentificador());
           
            nuevo.setApellidos("");
            srvUsr.edit(nuevo);
            makeGlobal(fr.getId(), nidOrig, nuevo.getIdentificador());
        }
        if(!esReencontrado && !especialrep){
            return false;
        }
        return true;
    }

    private boolean isSpecial(Usuario u) {

        return u.soyUsuarioEspecial();
    }

    @Override
    public Lector detectaLector(int fri, boolean optimist) {
        boolean recibidoAck = false;
        Lector lec = null;
        FrmxMessage msg = new ReadSystemParameter((byte) fri);
        // With the 200 ms send pause, an absent address costs about 500 ms before the method gives
        // up on it.
        enviarMensaje(msg, 300);

        if (recibido instanceof ReadSystemParameterAck) {
            recibidoAck = true;

        }
        try{
        if (recibidoAck) {
            SystemParameterTable sys = ((ReadSystemParameterAck) recibido).getSystemParameterTable();
            recibido = null;
            if (sys == null) {
                return null;
            }
            lec = new Lector();

            lec.setUsuarioList(new ArrayList());

            lec.setId(fri);
            lec.setDireccion(fri);
            Seccion slec = new Seccion(this.idSeccion);
            lec.setSincronizado(false);
            lec.setDbNoPc(false);
            lec.setMaxUsuarios(4505);
            lec.setClase(sys.getClassType().getCode());
            lec.setMaster1(sys.getM1Global());
            lec.setMaster2(sys.getM2Global());
            lec.setTrades(sys.getTRGlobal());
            lec.setBlocked(sys.getUNGlobal());
            lec.setSecurity(sys.getSECGlobal());
            lec.setTaperturaPuerta(sys.getOpenTime());
            lec.setTsensorPuerta(sys.getSensorTime());
            lec.setTsalidaAux(sys.getAuxTime());
            lec.setIdTipoSalidaAuxiliar(sys.getAlarmType().getCode());
            lec.setIdTipoProtocoloAuxiliar(sys.getProtocol().getCode());
            lec.setLongCodigoTeclado(sys.getLongCode());
            lec.setIdEstadoLector(sys.getState().getCode());
            lec.setIdSeccion(slec);
            lec.setSincronizado(true);
            recibido=null;
            // statusQuery always returns true; the version comes from whatever StatusQueryAck
            // messageReceived left in recibido and is skipped when that is null.
            if(statusQuery(fri)){
                Thread.sleep(100);
                StatusQueryAck sqa=(StatusQueryAck)recibido;
                 if(sqa!=null){
                 String firmware_version=sqa.getServVersion();
                 lec.setFirmServVersion(firmware_version);
                  recibido=null;
                 }
            }

        }
        }catch(Exception e){
            logger.error("Error obtenido:",e);
            return null;
        }
        return lec;
    }

    public void BlinkLedsandBuzz(Lector f, boolean on) {
    }

    public void ChangeMode(Lector f, boolean b) {
    }

    /**
     * Sends ActivateIncidences to each reader with a 400 ms wait and does not look at the replies;
     * returns true in every case, including an empty list.
     */
    @Override
    public boolean activarIncidencias(List<Lector> listaLect, boolean activar) {

        for (Lector lector : listaLect) {

            FrmxMessage msg = null;
            try {
                msg = new ActivateIncidences(lector.getId().byteValue(), activar);
                enviarMensaje(msg, 400);
            } catch (FrmxMessageException ex) {
                logger.error("Error obtenido:", ex);
            }
        }
        return true;
    }

    /**
     * Called by the protocol for every decoded message. TransmitEvent messages become incidence
     * rows and neither set recibido nor wake a waiting sender, so an event arriving mid-command is
     * never taken for its reply. StatusQueryAck is broadcast to status listeners and then handed
     * over as a reply; any other message is logged and handed over. Event storage runs inside the
     * monitor, so a waiting sender resumes only after it finishes.
     */
    public void messageReceived(FrmxMessage fm) {
        logger.debug("messageReceived");
        synchronized (this) {
            if (fm instanceof TransmitEvent) {
                logger.debug("TransmitEvent");
                almacenarIncindenciaEnBd((TransmitEvent) fm);

            } else if (fm instanceof StatusQueryAck) {
                this.fireStatusEvent(new StatusEvent(fm.getSA(), getDriver().getUniqueIdentifier()));
                recibido = fm;
                notify();
            } else {
                logger.debug("RECIBIENDO on " + getDriver().getUniqueIdentifier() + " =" + UtilData.byteArrayToHexString(fm.getBytes()));
                recibido = fm;
                notify();
            }
        }
    }

    /**
     * Sends one command and blocks until messageReceived notifies or timeout milliseconds pass;
     * any reply is then in recibido. Clearing recibido first keeps a stale reply from being read
     * as this one's. Example: with timeout 500, a silent reader returns after about 700 ms, the
     * 200 ms pause plus the 500 ms wait, with recibido null.
     */
    protected void enviarMensaje(FrmxMessage msg, int timeout) {
        int t_espera_cortesia=200;
        synchronized (this) {
            recibido = null;
            try {
                logger.debug("ENVIANDO on " + getDriver().getUniqueIdentifier() + " =" + UtilData.byteArrayToHexString(msg.getBytes()));
                //pausa de cortesia antes de enviar
                Thread.sleep(t_espera_cortesia);

            } catch (InterruptedException ex) {
                logger.error("Error obtenido:", ex);
            }
            firm.sendMessage(msg);
            //espera la respuesta, notificada desde messageReceived
            try {
                // The monitor is released during the wait, which lets messageReceived enter, store
                // the reply and notify; an interruption is logged and ends the wait early.
                wait(timeout);
            } catch (InterruptedException ex) {
                logger.error("Error obtenido:", ex);
            }

        }
    }

    /**
     * Clears recibido, pauses 100 ms and sends without waiting for any reply.
     */
    protected void enviarSinEsperar(FrmxMessage msg) {
        synchronized (this) {
            recibido = null;
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                logger.error("Error obtenido:", ex);
            }
            firm.sendMessage(msg);
        }
    }

    /**
     * Default wait is OPTIMIST_TIME, 8000 ms.
     */
    protected void enviarMensaje(FrmxMessage msg) {
        enviarMensaje(msg, this.OPTIMIST_TIME);
    }

    /**
     * Turns an event from a reader into an incidence row. The section is the first one registered
     * for this driver's identifier, and the reader is looked up by the event's source address
     * within it. The event type selects the incidence type and the event's codes select the stored
     * detail. For the installation's auxiliary reader an IncidenciaEvent with a user code is also
     * fired to the static listeners.
     */
    private void almacenarIncindenciaEnBd(TransmitEvent fm) {
        logger.debug("almacenarIncindenciaEnBd");

        IncidenciaService srvInc = CentralLookup.getDefault().lookup(IncidenciaService.class);
        LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        SeccionService srvSec = CentralLookup.getDefault().lookup(SeccionService.class);
        TransmitEvent.EventType ev = fm.getEventType();
        Integer idTipoInc = null;
        Integer idUser = null;
        Integer idLect = null;
        List secs = srvSec.getSeccionesByConStr(firm.getDriver().getUniqueIdentifier());
        Seccion rdb1 = null;

        // With no section for this driver, rdb1 stays null and the reader lookup runs with a null
        // section.
        if (secs != null && secs.size() > 0) {
            rdb1 = (Seccion) secs.toArray()[0];
        }

        Lector lec = srvLec.getLectorById(fm.getSA(), rdb1);
        if (lec != null) {
            idLect = lec.getIdLector();
        }
        // Type mapping: OPEN_DOOR 1, CODE_NOT_VALID 2, CODE_NOT_VALID_KEYBOARD 22,
        // CODE_NOT_VALID_PROX 21, OPEN_BS 4, PROGRAM_ACCESS 5, and DOOR_STATE the door state's own
        // code.
        if (ev.equals(TransmitEvent.EventType.OPEN_DOOR)) {
            idTipoInc = 1;

        } else if (ev.equals(TransmitEvent.EventType.CODE_NOT_VALID)) {
            idTipoInc = 2;

        }
        else if (ev.equals(TransmitEvent.EventType.CODE_NOT_VALID_KEYBOARD)) {
            idTipoInc = 22;

        } else if (ev.equals(TransmitEvent.EventType.CODE_NOT_VALID_PROX)) {
            idTipoInc = 21;

        }
        else if (ev.equals(TransmitEvent.EventType.OPEN_BS)) {
            idTipoInc = 4;

        } else if (ev.equals(TransmitEvent.EventType.PROGRAM_ACCESS)) {
            idTipoInc = 5;
        } else if (ev.equals(TransmitEvent.EventType.DOOR_STATE)) {

            // An event without a door state ends here and nothing is stored.
            int transform = 0;
            try {
                transform = (int) fm.getDoorState().getCode();
            } catch (NullPointerException e) {
                logger.error("Error obtenido:", e);
                return;
            }
            idTipoInc = transform;
        }
        // An unknown global ID leaves idUser null and keeps the raw finger ID as text in code,
        // which is used only for type 1.
        Usuario usr = srvUsr.findUserbyId(fm.getGlobalID());
        String code = "";
        if (usr != null) {
            idUser = usr.getIdentificador();
        } else//huella no definida. Hemos obtenido el NID (borrado) o -1 si nos vale cualquier cosa
        {
            code = Integer.toString(fm.getFingerID());
        }
        String aux = "";
        // Detail text: the keyboard code for type 22, read from the 4-digit field when the
        // reader's code length is 4 and from the 6-digit field otherwise, and empty when the
        // reader is unknown; the proximity card code for every other type.
        if (idTipoInc == 21) {

            aux = fm.getProximityCardCode();

        } else if (idTipoInc == 22) {
            if (lec != null) {
                if (lec.getLongCodigoTeclado() == 4) {
                    aux = fm.getKeyboard4Code();
                } else {
                    aux = fm.getKeyboard6Code();
                }
            }

        } else {
            aux = fm.getProximityCardCode();
        }

        // An unregistered finger replaces any code with BAD_FINDER_INCIDENCE_VALUE.
        if (fm.isUnregisteredFinger()) {
            aux = BAD_FINDER_INCIDENCE_VALUE;
        }

        if (idTipoInc == 1) {
            // Example: an open door by an unknown user whose finger ID is 4503, on a reader in
            // state 5, is stored with the STATE_TRADES text instead of the number.
            if (lec != null && lec.getIdEstadoLector() == 5 && "4503".equals(code.trim())) {
                code = bundle.getString("STATE_TRADES");
            }
            srvInc.generarIncidencia(idTipoInc, idUser, idLect, code);
        } else {
            // Keyboard and proximity failures are stored as type 2, and type 2 never carries a
            // user, even when the global ID matched.
            if (idTipoInc == 22 || idTipoInc == 21) {
                idTipoInc = 2;
            }
            if (idTipoInc == 2) {
                idUser = null;
            }
            srvInc.generarIncidencia(idTipoInc, idUser, idLect, aux);
        }

        ///PARTE AUXILIAR
        Ajustesinstalacion aji = CentralLookup.getDefault().lookup(Ajustesinstalacion.class);

        // Only events from the reader named as auxiliary in the installation settings are fired;
        // without those settings nothing is fired.
        if (aji != null && aji.getIdLectorAux() != null && fm.getSA() == aji.getIdLectorAux()) {

            if (ev.equals(TransmitEvent.EventType.OPEN_DOOR) || ev.equals(TransmitEvent.EventType.DOOR_STATE) || ev.equals(TransmitEvent.EventType.OPEN_BS) || ev.equals(TransmitEvent.EventType.PROGRAM_ACCESS)) {
                //incidencia de apertura en el lector auxiliar: se notifica el codigo del usuario


                if (usr == null) {
                    return;
                }
                // For door events the fired code is the user's keyboard code, replaced by the
                // proximity code when the user has both; door events of an unknown user are not
                // fired at all. Other events fire with the detail computed above.
                if (usr.hasTeclado()) {
                    aux = usr.getCodigoTeclado();
                }
                if (usr.hasProximity()) {
                    aux = usr.getCodigoProximidad();
                }
            }
            fireMyEvent(new IncidenciaEvent(aux));

        }
        logger.debug("almacenarIncindenciaEnBd FIN");

    }
    //Display list
    protected static EventListenerList listenerList = new EventListenerList();

    // This methods allows classes to register for MyEvents
    public static void addMyEventListener(IncidenciaListener listener) {
        listenerList.add(IncidenciaListener.class, listener);
    }

    // This methods allows classes to unregister for MyEvents
    public static void removeMyEventListener(IncidenciaListener listener) {
        listenerList.remove(IncidenciaListener.class, listener);
    }

    /**
     * EventListenerList keeps class and listener in alternating slots, so the loop steps by two
     * and calls only the IncidenciaListener entries. The list is static, so these listeners
     * receive events from every instance of this class.
     */
    public static void fireMyEvent(IncidenciaEvent evt) {

        Object[] listeners = listenerList.getListenerList();

        for (int i = 0; i < listeners.length; i += 2) {

            if (listeners[i] == IncidenciaListener.class) {
                ((IncidenciaListener) listeners[i + 1]).incidenciaGenerada(evt);
            }

        }
    }

    // This methods allows classes to register for status events
    public static void addStatusEventListener(StatusListener listener) {
        listenerList.add(StatusListener.class, listener);
    }

    // This methods allows classes to unregister for status events
    public static void removStatusEventListener(StatusListener listener) {
        listenerList.remove(StatusListener.class, listener);
    }

    /**
     * Same pair walk as fireMyEvent for StatusListener entries; messageReceived calls it with the
     * reader address and the driver identifier.
     */
    public static void fireStatusEvent(StatusEvent evt) {

        Object[] listeners = listenerList.getListenerList();

        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == StatusListener.class) {
                ((StatusListener) listeners[i + 1]).statusRec(evt);
            }
        }
    }

    @Override
    public FrmxDriver getDriver() {

        return firm.getDriver();
    }

    /**
     * Sends a status query with a 500 ms wait and returns true whatever happens; callers that need
     * the answer read the StatusQueryAck left in recibido, as detectaLector does.
     * comprobarEstadoLector is the variant whose result depends on the reply.
     */
    @Override
    public boolean statusQuery(int idLector) {
        boolean resultado = false;
        FrmxMessage msg = new StatusQuery((byte) idLector);
        enviarMensaje(msg, 500);

        resultado = true;
        return resultado;

    }

    /**
     * Each call uses a new Sincronizador, so its counters and cached table start empty.
     */
    @Override
    public boolean sincronizaLector(Lector fr, List userListInicialesLector,  ProtocolWorkers.SincronizarWorker sw) {
        
        return new Sincronizador().sincronizaLector(fr, userListInicialesLector, sw);

       
    }

    /**
     * 
     * Esta clase es privada, pero contiene el código de sincronizacion para poder
     * realizar los tests en memoria.
     */
    private class Sincronizador{
        /**
         * Per-step counters reported to the worker through setResultados; cont is their sum and
         * serves as the progress position.
         */
        private int contToDelete = 0;
        private int cont = 0;
        private int contToLocalDelete = 0;
        private int contToSend = 0;
        private int contSent = 0;
        private int contToImport = 0;
        private int contReencontrados = 0;
        /**
         * Last parameter table read from the reader, refreshed at the start of a run and around
         * step 3.
         */
        private SystemParameterTable sys;
        /**
         * Reconciles one reader with the database. It reads the reader's user list in packets and
         * sorts each entry: globals with no database user or no link to this reader are queued for
         * deletion, linked users leave the send list or are queued for rewrite, and users without
         * a global are queued for import. Database users still to send that have a nid here are
         * offered for local deletion. Steps 1 to 5 then run in order; steps 1 to 3 can end the
         * call with false.
         */
        public boolean sincronizaLector(Lector fr, List userListInicialesLector,  ProtocolWorkers.SincronizarWorker sw) {
            logger.debug("[sincronizaLector] entrada::  lector="+ fr +", usuario="+userListInicialesLector+", sw="+sw);
            int pckId=0;
            boolean cond =false;
            int wRdNum = 0;
            UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);

            List<Usuario> uListtoImport = new ArrayList();
            List<Usuario> uListtoDelete = new ArrayList();
            List<Usuario> uListtoSend = new ArrayList();
            List<Integer> nidsOcupado = new ArrayList<Integer>();
            List<Usuario> uListtoLocalDelete = new ArrayList();
            List<Usuario> uListToUpdate=new ArrayList();
            boolean existeUsuarioMasterApp=false;
            boolean existeUsuarioMasterLector=false;
            String Cadena_Deteccion_Usuario=bundle.getString("Detectados")+" "+bundle.getString("Usuario_")+": ";
            int contUsrActualizados=0;
            sw.handleGlobal.start();
            sw.handleGlobal.switchToDeterminate(1);
            cont = contToImport + contReencontrados + contToDelete + contToSend + contToLocalDelete + contUsrActualizados;
            logger.debug("[sincronizaLector]:: Iniciamos sincronización lector "+fr.getNombre());
            
                sys=leerTablaParametros(fr);
                if(sys!=null){
                    fr.setIdEstadoLector(sys.getState().getCode());
                }
                logger.debug("[sincronizaLector]:: El lector esta activo --> Iniciamos sincronización.");

                logger.debug("[sincronizaLector]:: Inicio sincronización: " + fr.getNombre());

                // A cancellation before any list is read reports zero counters and returns false.
                if (sw.solicitaCancelar) {
                   sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                   sw.handleGlobal.finish();
                    return false;
                }

                //BUSCO LOS USUARIOS EN LA BASE DE DATOS
                List<Usuario> le = srvVst.obtenerUsuariosLectorMasterPrimero(fr.getIdLector());
                // Every linked user starts in the send list; users found on the reader are removed
                // below, so what remains is missing from the reader.
                uListtoSend.addAll(le);
                logger.debug("[sincronizaLector]:: Obtenemos la lista de usuarios que tiene asociados el lector");
                logger.debug("[sincronizaLector]:: Lista de usuarios leídos: " + Integer.toString(uListtoSend.size()));
                
                //COMPROBAMOS QUE HAYA UN USUARIO MASTER
                existeUsuarioMasterApp = srvUsr.listaUsuariosContieneMaster1(le);

                // Packets are requested with pckId 0, 1, 2 and so on until the users counted reach
                // the reader's total. Example: a total of 70 in packets of 50 and 20 stops after
                // pckId 1 with wRdNum at 70. An exception ends the loop and the entries read so
                // far are used.
                do {
                    logger.debug("[sincronizaLector]:: Solicitando fingerList " + "PackID " + pckId);
                    try {
                        FrmxMessage msg = new ReadFingerList((byte) fr.getId().byteValue(), pckId);
                        enviarMensaje(msg);
                        ReadFingerListAck ackFingerList;
                        if (recibido instanceof ReadFingerListAck) {
                            ackFingerList = (ReadFingerListAck) recibido;
                        } else {
                            ackFingerList = null;
                        }
                        // No fingerlist ack stops synchronisation and marks a communication error
                        // for this reader.
                        if (ackFingerList == null) {
                            logger.fatal("[sincronizaLector]:: No se recibió ACK de fingerlist ");
                            if (recibido != null) {
                                logger.debug("[sincronizaLector]:: recibido: " + recibido.toString());
                            } else {
                                logger.debug("[sincronizaLector]:: recibido: nulo");
                            }
                            sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                            sw.setErrorComunicacion(fr);
                            return false;
                        }                        
                        int num_usuarios_total = ackFingerList.getTotalUsers();
                        int current_pack_users = ackFingerList.getPackageUsers();
                        logger.debug("[sincronizaLector]:: num_usuarios_total=" + num_usuarios_total);
                        logger.debug("[sincronizaLector]:: current_pack_users=" + current_pack_users);
                        for (int user = 0; user < current_pack_users; user++) {
                            if (sw.solicitaCancelar) {
                                sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                                sw.handleGlobal.finish();
                                return false;
                            }
                            
                            UserID obj = ackFingerList.getUserIDList()[user];
                            //se comprueban los dos para evitar los -1
                            if (obj.getGlobalID() < 0 && obj.getFingerID() < 0) {
                                logger.fatal("[sincronizaLector]:: usuario erroneo......... meter break???");
                            } else {
                                // A user in slot 4501 counts as a master on the reader side for
                                // the check after the packet loop.
                                if(obj.getFingerID()==4501){
                                    existeUsuarioMasterLector=true;
                                }


                                sw.handleGlobal.progress(Cadena_Deteccion_Usuario + "GlobalID=" + Integer.toString(obj.getGlobalID()) + " - FingerID=" + Integer.toString(obj.getFingerID()));
                                // An entry with both ids 0 is reported as a corrupt reader and
                                // ends synchronisation.
                                if (obj.getGlobalID() == 0 && obj.getFingerID() == 0) {
                                    logger.fatal("[sincronizaLector]:: Fallo de firmware, el contador de usuarios no cuadra con el contenido (es un usuario vacio");
                                    String pattern = bundle.getString("error_lector_corrupto");
                                    String error_lector_corrupto = MessageFormat.format(pattern, fr.getNombre());
                                    NotifyDescriptor.Message mNotifDlg = new NotifyDescriptor.Message(error_lector_corrupto);
                                    DialogDisplayer.getDefault().notify(mNotifDlg);
                                    sw.setErrorComunicacion(fr);
                                    return false;
                                }
                                 // Every slot seen on the reader is recorded, so step 3 only hands
                                 // out slots not listed here.
                                 nidsOcupado.add(obj.getFingerID());
                                Usuario usr = new Usuario();
                                logger.debug("[sincronizaLector]:: estamos con nid="+obj.getFingerID());
                                logger.debug("[sincronizaLector]:: estamos con glob="+obj.getGlobalID());

                                int global = obj.getGlobalID();
                                int nid = obj.getFingerID();
                                // -1 marks a reader-only user; any other id is looked up as a
                                // database global.
                                if (obj.getGlobalID() != -1) {

                                    usr = srvUsr.findUserbyId(global);

                                    if (usr == null) {

                                        logger.debug("[sincronizaLector]:: añadiendo a globalesNoProy=" + obj.getGlobalID());
                                        Usuario borrar = new Usuario();
                                        borrar.setIdEnLector(nid);
                                        borrar.setIdentificador(global);
                                        uListtoDelete.add(borrar);
                                    }//El usuario sigue siendo global en el lector pero ya no pertenece al proyecto
                                    else {
                                        if (!srvVst.lectorContieneUsuario(fr.getIdLector(), usr.getIdentificador())) {
                                            logger.debug("[sincronizaLector]:: añadiendo a globalesNoProy(era global pero no estaba en el proyecto) =" + obj.getGlobalID());
                                            Usuario borrar = new Usuario();
                                            borrar.setIdEnLector(nid);
                                            borrar.setIdentificador(global);
                                            uListtoDelete.add(borrar);
                                        } else {//El usuario pertenece al proyecto y al lector. Actualizamos la relación con el lector.
                                            logger.debug("[sincronizaLector]:: encontrado usuario asi que lo borramos=" + usr.getIdentificador());
                                            uListtoSend.remove(usr);
                                            //para comprobar si es una actualizacion
                                            if(usr.getSincronizado()==0){
                                                uListToUpdate.add(usr);
                                            }else{
                                            //añado el nid del lector con el usuario y lector del proyecto
                                            srvNids.crearOActualizar(new Nidsusuario(usr, fr.getIdLector(), nid));
                                            }
                                        }
                                    }
                                } else {//Los que no tiene global en el lector son usuarios LOCALES

                                    Usuario nuevo = new Usuario();
                                    nuevo.setIdEnLector(obj.getFingerID());
                                    if (obj.getGlobalID() != -1) {
                                        nuevo.setIdentificador(obj.getGlobalID());
                                    }
                                    // Reader-only users are built as synchronised, linked to this
                                    // reader and keep their reader slot; step 1 reads their data
                                    // and templates.
                                    nuevo.setSincronizado(1);

                                    List lectores = new ArrayList();
                                    lectores.add(fr);
                                    nuevo.setLectorList(lectores);
                                    logger.debug("[sincronizaLector]:: añadiendo a sin gid=" + nuevo.getIdentificador());
                                    uListtoImport.add(nuevo);
                                }
                            }
                        }

                        wRdNum += current_pack_users;
                        cond = (num_usuarios_total == wRdNum);

                        pckId++;
                        if (sw.solicitaCancelar) {
                            sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                            sw.handleGlobal.finish();
                            return false;
                        }
                    } catch (FrmxMessageException ex) {
                        logger.error("[sincronizaLector]:: Error obtenido:",ex);
                        cond = true;
                    } catch (Exception e) {
                        logger.error("[sincronizaLector]:: Error obtenido:",e);
                        cond = true;
                    }
                    if (sw.solicitaCancelar) {
                      sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                       sw.handleGlobal.finish();
                        return false;
                    }
                } while (!cond);
                if (sw.solicitaCancelar) {
                   sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                   sw.handleGlobal.finish();
                    return false;
                }

            //Si no existe master en la app, y no tiene master el lector, no se puede proseguir
            if(!existeUsuarioMasterApp && !existeUsuarioMasterLector){
                logger.fatal("[sincronizaLector]:: No se va a realizar la sincronización del lector: " + fr.getNombre() + ", no existe usuario master 1 en el lector ni en la lista de usuarios a insertar.");
                NotifyDescriptor d = new NotifyDescriptor.Message(
                        bundle.getString("Sync_No_Master11")
                        + ": " + fr.getNombre() + ", " + bundle.getString("Sync_No_Master12"));
                DialogDisplayer.getDefault().notify(d);
                sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                sw.handleGlobal.finish();
                return false;

            }


            // A user still in the send list that already has a nid above 0 for this reader was
            // recorded as present but was not found on the reader; these users become candidates
            // for deletion from the application.
            Iterator itUsuarios = uListtoSend.iterator();
            while (itUsuarios.hasNext()) {
                Usuario usuaux = (Usuario) itUsuarios.next();

                Nidsusuario nidUsu = srvNids.getObjectNid(usuaux, fr);
                //Comprobamos que el nid del usuario para el lector sea valido
                if (nidUsu != null) {
                    if (nidUsu.getNid() > 0) {
                        uListtoLocalDelete.add(usuaux);
                    }
                }


            }
            //PREGUNTA AL OPERADOR POR LOS USUARIO AUSENTES y A BORRAR
            if (!uListtoLocalDelete.isEmpty()) {
                //PREGUNTA
                logger.debug("[sincronizaLector]:: Número de usuarios a borrar antes de preguntar: " + uListtoLocalDelete.size());

                NotifyDescriptor d = new NotifyDescriptor.Confirmation(bundle.getString("Sync_Borrar_App_Borrados_Lector1") + " " + fr.getNombre() + ". " + bundle.getString("Sync_Borrar_App_Borrados_Lector2"), bundle.getString("Atencion"), NotifyDescriptor.YES_NO_OPTION);
                // Yes keeps them for step 4 and stops them from being sent again; No clears the
                // candidates, so they stay in the send list and step 3 writes them back to the
                // reader.
                if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.YES_OPTION) {



                    //BORRAMOS LOS usuarios ausentes de uListtoSend


                    logger.debug("[sincronizaLector]:: Borro de los usuarios a enviar los que tenemos que borrar en local");
                    logger.debug("[sincronizaLector]:: Número de usuarios a borrar: " + uListtoLocalDelete.size());



                    uListtoSend.removeAll(uListtoLocalDelete);
                    logger.debug("[sincronizaLector]:: Número de usuarios a borrar2: " + uListtoLocalDelete.size());
                 } //NO quiere borrarlo del lector. Asi que borramos de la LISTA de los que vamos a borrar de local
                else {
                    logger.debug("[sincronizaLector]:: Borro los usuarios a borrar de local, ya que no vamos a borrarlos.");
                    uListtoLocalDelete.clear();
                }
            }


             // On class 1 readers, users for which isTradeorUnBlock is true are dropped from the
             // send list.
             uListtoSend=excluirUsuariosQueNoSeHanDeEnviar(fr, uListtoSend);   

             cont = contToImport + contReencontrados + contToDelete + contToSend + contToLocalDelete + contUsrActualizados;

             int maxTareasCount = uListtoImport.size() + uListtoDelete.size() + uListtoSend.size() + uListtoLocalDelete.size(); 
             if (maxTareasCount > 0) {
                sw.handleGlobal.switchToDeterminate( maxTareasCount);
            } else {
                sw.handleGlobal.progress(1);
            }
            logger.debug("[sincronizaLector]:: A importar al lector " + fr.getNombre() + " a importar: " + uListtoImport.size() + ", a borrar: " + uListtoDelete.size() + ", a exportar: " + uListtoSend.size() + ", a borrar de local: " + uListtoLocalDelete.size()+", a actualizar en el lector: "+uListToUpdate.size());
            
            // With nothing to do, a no-changes status text is shown, but the steps below still
            // run.
            if (uListtoImport.isEmpty() && uListtoDelete.isEmpty() && uListtoSend.isEmpty() && uListtoLocalDelete.isEmpty() && uListToUpdate.isEmpty()) {
                StatusDisplayer.getDefault().setStatusText(bundle.getString("sincambios") + " " + fr.getNombre());

            }

            // Step 1 runs before step 3 because it removes re-found users from the send list; step
            // 4 only handles users already taken out of that list.
            boolean resultadoPaso1 = sincronizaLectorPaso1(fr, uListtoImport, uListtoSend,sw,contUsrActualizados);
             if(!resultadoPaso1) return false;
             boolean resultadoPaso2 = sincronizaLectorPaso2(fr, uListtoDelete,sw, contUsrActualizados);
             if(!resultadoPaso2) return false;                
             boolean resultadoPaso3 = sincronizaLectorPaso3(fr, uListtoSend, sw, contUsrActualizados, nidsOcupado);
             if(!resultadoPaso3) return false;
             sincronizaLectorPaso4(fr, uListtoLocalDelete, sw, contUsrActualizados);
            //PASO 5 ACTUALIZAR USUARIO EN LECTOR.
            HashMap hmResult=sincronizaLectorPaso5(fr, uListToUpdate,cont, sw, contToDelete, contSent);
            // Step 5 works on copies of the counters and returns the new values in a map, which
            // are copied back here before the results are reported.
            contUsrActualizados=(Integer)hmResult.get("contUsrActualizados");
            contToDelete=(Integer)hmResult.get("contToDelete");
            contSent=(Integer)hmResult.get("contSent");
            cont+=contUsrActualizados;

            sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
            sw.handleGlobal.setDisplayName(bundle.getString("FinSincronizando") + " \"" + fr.getIdSeccion().getNombre() + " / " + fr.getNombre() + "\" ");

            logger.debug("[sincronizaLector]:: acaba normalmente...");
            return true;

        }

        /**
         * Step 1 asks the operator whether to import the reader-only users. On yes,
         * ImportUsersfromReader imports them and leaves only the newly created ones in
         * uListtoImport; the users it re-found are already on the reader and leave the send list.
         * On no the list is cleared. Import errors are logged and the step still returns true;
         * only cancellation returns false.
         */
        private boolean sincronizaLectorPaso1(Lector fr, List<Usuario> uListtoImport, List<Usuario> uListtoSend, ProtocolWorkers.SincronizarWorker sw,int contUsrActualizados){
            //IMPORTAR USUARIOS NUEVOS DEL LECTOR
            if (uListtoImport.size() > 0) {
                logger.debug("[sincronizaLector]:: Sincronización PASO1:: hay usuarios locales en el lector=" + uListtoImport);
                List<Usuario> reencontrados;
                
                NotifyDescriptor.Confirmation question = new NotifyDescriptor.Confirmation(bundle.getString("EncontradasHuellas") + " " + uListtoImport.size() + " " + bundle.getString("EnElLector") + " " + fr.getNombre() + " " + bundle.getString("DeseaAnyadir"), bundle.getString("Atencion"), NotifyDescriptor.YES_NO_OPTION);
                if (DialogDisplayer.getDefault().notify(question) == NotifyDescriptor.YES_OPTION) {
                    try {
                        reencontrados = ImportUsersfromReader(sw, fr, uListtoImport);
                        //ESTADISTICAS
                        contToImport = uListtoImport.size();
                        contReencontrados = reencontrados.size();
                        if(sw.solicitaCancelar){
                           sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                             sw.handleGlobal.finish();
                             return false;
                        }

                        if (reencontrados.size() > 0) {
                            logger.debug("[sincronizaLector]:: PASO1: borrando reencontrados!!!=" + reencontrados.size());
                            uListtoSend.removeAll(reencontrados);
                        } else {
                            logger.debug("[sincronizaLector]:: PASO1: no hay reencontrados");
                        }
                        cont = contToImport + contReencontrados + contToDelete + contToSend + contToLocalDelete + contUsrActualizados;
                        
                    } catch (Exception ex) {
                        logger.error("[sincronizaLector]:: PASO1: Error obtenido:", ex);
                    }
                } else {
                    uListtoImport.clear();
                }

            } else {
                logger.debug("[sincronizaLector]:: PASO1: no hay usuarios locales");

            }

            return true;
        }

        /**
         * Import loop built from the helpers below: it reads user data, fills codes and output
         * types, reads templates, then imports with or without template matching. It uses the same
         * list contract as ImportUsersfromReader: the caller's list is refilled with users stored
         * as new, and the re-found ones are returned.
         */
        public List<Usuario> ImportUsers(ProtocolWorkers.SincronizarWorker sw, Lector fr, List<Usuario> diferentes) throws Exception {
            logger.debug("[ImportUsersfromReader] entrada::  sw="+sw +", lector="+fr+", usuarios="+diferentes);
            int total = diferentes.size();
            List<Usuario> reencontrados = new ArrayList<Usuario>();
            int cont=0;
            List<Usuario> clonDiferentes = new ArrayList<Usuario>();
            boolean esReencontrado = false;
            boolean especialrep = false;
            boolean errImport=false;
            clonDiferentes.addAll(diferentes);
            diferentes.clear();
            for (Usuario nuevo : clonDiferentes) {
                logger.debug("[ImportUsersfromReader]:: tratando usuario " + nuevo);
                esReencontrado = false;
                especialrep = false;
                int nidOrig = nuevo.getIdEnLector();
                cont++;
                sw.handleGlobal.progress(cont);
                sw.handleGlobal.progress(bundle.getString("LEYENDO_USUARIOS..")+" ("+nidOrig+")");
                Integer glob = nuevo.getIdentificador();
                if (glob == null) {
                    glob = -1;
                }
                logger.debug("[ImportUsersfromReader]:: llamando a readUserData");
                Thread.sleep(150);
                ReadUserData readUserData = new ReadUserData((byte) fr.getId().byteValue(), nuevo.getIdEnLector(), glob);
                enviarMensaje(readUserData);
                // No reply, a reply of another type and a NOK each skip the user after the import
                // error dialog.
                if (!(recibido instanceof ReadUserDataAck)) {
                    aviso_error_importar(nuevo, fr);
                    errImport=true;
                    logger.fatal("[getDatosUsuarioLector]::USER DATA NO ACK!");
                    continue;
                }
                ReadUserDataAck readUserDataAck = (ReadUserDataAck) recibido;
                if (readUserDataAck.getAck() == ReadUserDataAck.Ack.NOK) {
                    aviso_error_importar(nuevo, fr);
                    logger.fatal("[setDatosBásicosUsuarioLector]:: No readUserDataACK recibido!");
                    errImport=true;
                    continue;
                }
                UserData userData = readUserDataAck.getUserData();
                nuevo = setDatosBásicosUsuarioLector(userData, nuevo);
                nuevo = setHuellasUsuario(userData, nuevo, fr);
                if (nuevo != null) {
                    if (nuevo.getBfinger1() != null) {
                        esReencontrado = importaUsuarioConHuella(nuevo, fr);
                    } else {
                        esReencontrado = importaUsuarioSinHuella(nuevo, fr);
                    }
                } else {
                    errImport=true;
                }
                if (!esReencontrado && !especialrep) {
                    if(!errImport){
                        diferentes.add(nuevo);
                    }
                } else {
                    reencontrados.add(nuevo);
                }
                if (sw.solicitaCancelar){
                    logger.info("[ImportUsersfromReader]::ISCANCELLED IMPORTACION  lector " + fr.getId());
                    sw.handleGlobal.finish();
                    sw.solicitaCancelar=true;
                    return reencontrados;
                }
            }
            sw.handleGlobal.progress(total);
            sw.handleGlobal.finish();
            return reencontrados;
        }

        /**
         * Fills the codes first, then the output types for the finger count the reader reported.
         */
        private Usuario setDatosBásicosUsuarioLector(UserData datosUsuario, Usuario usr) throws Exception {
            usr = setCodigosUsuario(datosUsuario, usr);
            int numHuellas = datosUsuario.getFingerPerUser();
            usr = setTiposHuellaUsuario(datosUsuario, usr, numHuellas);
            return usr;
        }

        /**
         * Both codes are cleared first, so the user keeps at most the one code type the reader
         * reports; ONLY_FINGER leaves both null.
         */
        private Usuario setCodigosUsuario(UserData datosUsuario, Usuario usr) {
            usr.setCodigoProximidad(null);
            usr.setCodigoTeclado(null);
            if (datosUsuario.getProxOrKeyb() == UserData.ProxOrKeyb.KEYBOARD) {
                usr.setCodigoTeclado(new String(datosUsuario.getAuxCodeNoAscii()));
            } else if (datosUsuario.getProxOrKeyb() == UserData.ProxOrKeyb.PROXIMITY_CARD) {
                usr.setCodigoProximidad(datosUsuario.getProximityCardCode());
            }
            return usr;
        }

        /**
         * Both types start as AUX_OUTPUT, which stays for zero fingers or any count other than 1
         * or 2. One finger takes the first type from the reader, or RELAY if reading it fails; two
         * fingers take both from the reader.
         */
        private Usuario setTiposHuellaUsuario(UserData datosUsuario, Usuario usr, int numHuellas) {
            usr.setHuella2Tipo(UserData.OutputFing.AUX_OUTPUT.getCode());
            usr.setHuella1Tipo(UserData.OutputFing.AUX_OUTPUT.getCode());
            switch (numHuellas) {
                case 1:
                    try {
                        usr.setHuella1Tipo(datosUsuario.getOutputFing1().getCode());
                    } catch (Exception we) {
                        usr.setHuella1Tipo(UserData.OutputFing.RELAY.getCode());
                        logger.warn("[setTiposHuellaUsuario]:: Error obtenido:", we);
                    }
                    break;
                case 2:
                    usr.setHuella2Tipo(datosUsuario.getOutputFing2().getCode());
                    usr.setHuella1Tipo(datosUsuario.getOutputFing1().getCode());
                    break;
                default:
                    break;
            }
            return usr;
        }

        /**
         * Reads the first template for 1 or 2 fingers and the second only for 2. A missing reply
         * shows the import error dialog and returns null, which the caller counts as an import
         * error. Any other finger count returns the user untouched.
         */
        private Usuario setHuellasUsuario(UserData datosUsuario, Usuario usr, Lector fr) throws Exception {
            int numHuellas = datosUsuario.getFingerPerUser();
            if (numHuellas >= 1 && numHuellas <= 2) {
                recibido = null;
                ReadFirstFinger readFirstFinger = new ReadFirstFinger((byte) fr.getId().byteValue(), usr.getIdEnLector());
                enviarMensaje(readFirstFinger);
                if (!(recibido instanceof ReadFirstFingerAck)) {
                    logger.fatal("[ImportUsersfromReader]:: no se recibio ack ReadFirstFinger. DEBEMOS SALIR PARA RESPETAR ATOMICIDAD");
                    aviso_error_importar(usr, fr);
                    return null;
                }
                usr = setHuella1Usuario((ReadFirstFingerAck) recibido, usr);
                if (numHuellas == 2) {
                    recibido = null;
                    ReadSecondFinger readSecondFinger = new ReadSecondFinger((byte) fr.getId().byteValue(), usr.getIdEnLector());
                    enviarMensaje(readSecondFinger);
                    if (!(recibido instanceof ReadSecondFingerAck)) {
                        logger.fatal("[ImportUsersfromReader]:: no se recibio ack ReadSecondFingerAck.DEBEMOS SALIR PARA RESPETAR ATOMICIDAD");
                        aviso_error_importar(usr, fr);
                        return null;
                    }
                    usr = setHuella2Usuario((ReadSecondFingerAck) recibido, usr);
                }
                return usr;
            }
            return usr;
        }

        /**
         * A reply without a template leaves bfinger1 as it was.
         */
        private Usuario setHuella1Usuario(ReadFirstFingerAck readFirstFingerAck, Usuario usr) throws Exception {
            FrmxTemplate tmp = readFirstFingerAck.getTemplate();
            if (tmp != null) {
                byte[] arr = tmp.getData();
                usr.setBfinger1(arr);
            }
            return usr;
        }

        private Usuario setHuella2Usuario(ReadSecondFingerAck readSecondFingerAck, Usuario usr) throws Exception {
            usr.setBfinger2(readSecondFingerAck.getTemplate().getData());
            return usr;
        }

        /**
         * Compares the first template against every database user that has one. The first match
         * between two normal users, or between users with equal idEnLector, merges into the
         * database user. Any other match shows the clash dialog and returns true without storing
         * anything. No match stores the user as new through importaUsuarioSinHuella. The
         * comparator is released on every exit path before further work.
         */
        private synchronized boolean importaUsuarioConHuella(Usuario nuevo, Lector fr) throws Exception {
            UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            ComparadorHuellas c = new ComparadorHuellas();
            c.inicializar();
            int nidOrig = nuevo.getIdEnLector();
            List<Usuario> usrList = srvUsr.findUsuariosConHuella1();
            long antes = new Date().getTime();
            for (Usuario usuarioProy : usrList) {
                int resComparacion = c.validarHuellas(nuevo.getBfinger1(), usuarioProy.getBfinger1());
                if (resComparacion == 1) {
                    if (!nuevo.soyUsuarioEspecial() && !usuarioProy.soyUsuarioEspecial()) {
                        logger.debug("[importaUsuario]::ambos son normales");
                        nuevo = usuarioProy;
                        c.finalizar();
                        long despues = new Date().getTime();
                        // Elapsed milliseconds of the comparison pass go to standard output, with
                        // the leading digit telling which exit was taken.
                        System.out.println("3 encontrado en: " + (despues - antes));
                        return importaUsuarioHuellaDefinida(nuevo, nidOrig, fr);
                    }
                    if (nuevo.getIdEnLector().intValue() == usuarioProy.getIdEnLector().intValue()) {
                        logger.debug("[importaUsuario]::excepción! si los 2 son especiales, y del mismo tipo, permitimos fusión");
                        nuevo = usuarioProy;
                        c.finalizar();
                        long despues = new Date().getTime();
                        System.out.println("1 encontrado en: " + (despues - antes));
                        return importaUsuarioHuellaDefinida(nuevo, nidOrig, fr);
                    }
                    logger.debug("[importaUsuario]::uno de los 2 no es especial");
                    String pattern = bundle.getString("especialRepetido");
                    String messageStringRepetido = MessageFormat.format(pattern, nuevo.getIdEnLector(), fr.getNombre(), usuarioProy.getSname());
                    NotifyDescriptor.Message message = new NotifyDescriptor.Message(messageStringRepetido);
                    DialogDisplayer.getDefault().notify(message);
                    c.finalizar();
                    long despues = new Date().getTime();
                    System.out.println("2 encontrado en: " + (despues - antes));
                    return true;
                }
            }
            c.finalizar();
            long despues = new Date().getTime();
            System.out.println("4 encontrado en: " + (despues - antes));
            return importaUsuarioSinHuella(nuevo, fr);
        }

        /**
         * Stores the reader user as a new database user linked to this reader, with a nid record
         * for its reader slot, a default name made of the bundle text and the identifier, and an
         * empty surname, then sends GlobalFinger. Always returns false, meaning not re-found.
         */
        private synchronized boolean importaUsuarioSinHuella(Usuario nuevo, Lector fr) throws Exception {
            UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
            int nidOrig = nuevo.getIdEnLector();
            fr.getUsuarioList().add(nuevo);
            actualizarEstadoLector(nuevo, fr);
            nuevo.setIdEnLector(nidOrig);
            srvUsr.create(nuevo);
            Nidsusuario item = new Nidsusuario(nuevo, fr.getIdLector(), nidOrig);
            item = srvNids.crearOActualizar(item);
            try {
                nuevo.getNidsusuarioList().remove(item);
            } catch (Exception e) {
                logger.debug("[importaUsuario]::problema borrando");
                logger.error("[importaUsuario]::Error obtenido:", e);
            }
            nuevo.getNidsusuarioList().add(item);
            nuevo.setSname(bundle.getString("Usuario_")+" "+nuevo.getIdentificador());
            nuevo.setApellidos("");
            srvUsr.edit(nuevo);
            makeGlobal(fr.getId(), nidOrig, nuevo.getIdentificador());
            return false;
        }

        /**
         * Links the matched database user to the reader when lectorContieneUsuario is false,
         * records its nid and sends GlobalFinger. The nid record uses the database user's
         * idEnLector, while GlobalFinger addresses nidOrig, the slot the template was read from.
         * Always returns true.
         */
        private boolean importaUsuarioHuellaDefinida(Usuario nuevo, int nidOrig, Lector fr) throws Exception {
            logger.debug("[importaUsuarioHuellaDefinida]::la huella ya estaba definida!!");
            UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            VistaUsuarioLectorService srvVis = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
            NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
            if (!srvVis.lectorContieneUsuario(fr.getIdLector(), nuevo.getIdentificador())) {
                if (!nuevo.getLectorList().contains(fr)) {
                    nuevo.getLectorList().add(fr);
                }
                if (!fr.getUsuarioList().contains(nuevo)) {
                    fr.getUsuarioList().add(nuevo);
                }
            }
            actualizarEstadoLector(nuevo, fr);
            Nidsusuario item = new Nidsusuario(nuevo, fr.getIdLector(), nuevo.getIdEnLector());
            item = srvNids.crearOActualizar(item);
            try {
                nuevo.getNidsusuarioList().remove(item);
            } catch (Exception e) {
                logger.debug("[importaUsuario]::problema borrando");
                logger.error("[importaUsuario]::Error obtenido:", e);
            }
            nuevo.getNidsusuarioList().add(item);
            srvUsr.edit(nuevo);
            makeGlobal(fr.getId(), nidOrig, nuevo.getIdentificador());
            return true;
        }

        /**
         * Step 2 deletes from the reader every global queued for deletion. Before each delete, a
         * special slot clears the matching flag on the Lector. On success the nid record is
         * removed; on failure the delete counter is taken back, so it counts only completed
         * deletions.
         */
        private boolean sincronizaLectorPaso2(Lector fr, List<Usuario> uListtoDelete, ProtocolWorkers.SincronizarWorker sw,int contUsrActualizados){
            //BORRAR GLOBALES QUE NO ESTEN en el proyecto. LOS QUE ESTAN EN EL PROYECTO YA HAN QUEDADO COMPROBADOS Y GUARDADOS EN LA BASE DE DATOS
            NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);

            if (uListtoDelete.size() > 0) {
                logger.debug("[sincronizaLector]:: Sincronización PASO2:: hay globales en el lector no definidos en el proyecto=" + uListtoDelete);
                for (Usuario usr : uListtoDelete) {
                    // The counter rises before the attempt so progress moves even when the delete
                    // fails.
                    contToDelete += 1;
                    cont = contToImport + contReencontrados + contToDelete + contToSend + contToLocalDelete + contUsrActualizados;
                    sw.handleGlobal.progress((int)cont);
                    sw.handleGlobal.progress(bundle.getString("borrando_usuarios")+" ("+usr.getIdEnLector()+")");
                    logger.debug("[sincronizaLector]:: PASO2: borrando usuario " + usr.getSnapShot() + " del lector " + fr.getNombre() + " ....");
                    // Slot mapping, shared with actualizarEstadoLector: 4501 master1, 4502
                    // master2, 4503 trades, 4504 blocked, 4505 security.
                    if(usr.getIdEnLector()==4505){
                        fr.setSecurity(false);
                    }else if(usr.getIdEnLector()==4503){
                        fr.setTrades(false);
                    }else if(usr.getIdEnLector()==4504){
                        fr.setBlocked(false);
                    }else if(usr.getIdEnLector()==4501){
                        fr.setMaster1(false);
                    }else if(usr.getIdEnLector()==4502){
                        fr.setMaster2(false);
                    }
                    int nidAEnviar=-1;
                    // The slot comes from the stored nid record when getObjectNid finds one,
                    // otherwise from the slot the reader reported.
                    Nidsusuario nidUsuario = srvNids.getObjectNid(usr, fr);
                    
                    if(nidUsuario!= null){
                            nidAEnviar = nidUsuario.getNid();
                        }else{
                        nidAEnviar=(usr.getIdEnLector());
                    }
                    if (borrarUsuarioDeLector(fr.getId(),nidAEnviar, usr.getIdentificador())) {
                        srvNids.deleteNid(usr, fr);
                        logger.debug("[sincronizaLector]:: PASO2: Usuario " + usr.getSnapShot() + " del lector " + fr.getNombre() + " borrado OK");
                    }else{
                        logger.debug("[sincronizaLector]:: PASO2: No se ha podido borrar el usuario " + usr.getSnapShot() + " del lector " + fr.getNombre());
                        contToDelete--;
                    }
                    if (sw.solicitaCancelar) {
                        sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                        logger.info("[sincronizaLector]:: PASO2: se cancela el borrado " + getDriver().getUniqueIdentifier() + " lector " + fr.getId());
                        sw.handleGlobal.finish();
                        return false;
                    }
                }
                logger.debug("[sincronizaLector]:: PASO2: fin borrados");
            } else {
                logger.debug("[sincronizaLector]:: PASO2: no hay globales");
            }
            return true;

        }

        /**
         * Step 3 writes every remaining user to the reader. Special users keep their fixed slot;
         * when the reader's table already has that special flag, they are not written and are
         * passed to eliminarUsuarioRepetidoDeLector instead. Normal users get the lowest slot from
         * 1 to 4500 not in nidsOcupado. On a failed write the operator chooses to continue, cancel
         * everything or skip this reader. Returns false on cancel, skip or a cancellation request.
         */
        private boolean sincronizaLectorPaso3(Lector fr, List<Usuario> uListtoSend, ProtocolWorkers.SincronizarWorker sw, int contUsrActualizados, List<Integer> nidsOcupado){
            NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);

             UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            Usuario usuario;
            logger.debug("[sincronizaLector]:: Se inicia PASO 3. ENVIO DE USUARIOS");


            if (uListtoSend.size() > 0) {
                logger.debug("[sincronizaLector]:: Sincronización PASO3:: quedan iniciales por enviar=" + uListtoSend+" al lector "+fr.getNombre());
                uListtoSend.size();
                int nidAEnviar;
                sys=leerTablaParametros(fr);
                boolean avisarUsuarioEspecialNoEnviado = false;
                for (Iterator it = uListtoSend.iterator(); it.hasNext();) {
                    usuario = (Usuario) it.next();
                    sw.handleGlobal.progress("Enviando usuarios a lector "+fr.getNombre());
                    nidAEnviar = usuario.getIdEnLector();
                    logger.debug("[sincronizaLector]:: PASO3: enviando el usuario " + usuario.getSnapShot() + " al lector " + fr.getNombre() + " ...");
                    contToSend += 1;
                    cont = contToImport + contReencontrados + contToDelete + contToSend + contToLocalDelete + contUsrActualizados;
                    sw.handleGlobal.progress(cont);
                    sw.handleGlobal.progress(bundle.getString("EnviandoUsuarios") + " (" + usuario.getFullName() + ")");
               
                    if(esUsuarioEspecial(usuario)){
                        logger.debug("[sincronizaLector]::  PASO3: se trata de usuario especial");

                        // The table read at the start of the step may be null, so it is read once
                        // more before it is used.
                        if (sys == null) {
                            sys = leerTablaParametros(fr);
                        }
                        if (sys != null) {

                            boolean repetido = false;
                            // Example: a user with idEnLector 4505 while the table reports
                            // SECGlobal is a repeat, so no write is attempted and the end-of-step
                            // warning is shown.
                            if (sys.getSECGlobal() && usuario.getIdEnLector().intValue() == 4505) {
                                repetido = true;
                            } else if (sys.getTRGlobal() && usuario.getIdEnLector().intValue() == 4503) {
                                repetido = true;
                            } else if (sys.getUNGlobal() && usuario.getIdEnLector().intValue() == 4504) {
                                repetido = true;
                            } else if (sys.getM1Global() && usuario.getIdEnLector().intValue() == 4501) {
                                repetido = true;
                            } else if (sys.getM2Global() && usuario.getIdEnLector().intValue() == 4502) {
                                repetido = true;
                            }
                            //Si existe el usuario especial en el lector, se borra de BD, y PASAMOS AL SIGUIENTE
                            if (repetido) {
                                logger.debug("[sincronizaLector]::  PASO3: el usuario " + usuario.getSname() + " es repetido");

                                avisarUsuarioEspecialNoEnviado = true;


                                //si es especial y repetido lo BORRAMOS de la BD
                                logger.debug("[sincronizaLector]::  PASO3: intentamos borrar el usuario repetido " + usuario.getSname() + " del lector " + fr.getNombre() + " ...");
                                srvUsr.eliminarUsuarioRepetidoDeLector(fr, usuario);

                                logger.debug("[sincronizaLector]::  PASO3: borrado del usuario repetido " + usuario.getSname() + " del lector " + fr.getNombre() + " OK");
                                try {
                                    srvUsr.edit(usuario);
                                } catch (Exception e) {
                                    logger.error("[sincronizaLector]::  PASO3: Error editando el usuario obtenido:",e);
                                }
                                continue;


                            } else {
                                logger.debug("[sincronizaLector]::  PASO3: el usuario " + usuario.getSname() + " es no repetido");
                                //si es especial y no repetido lo creamos como especial

                                logger.debug("[sincronizaLector]::  PASO3: intentamos crear nid para el usuario " + usuario.getSname() + " del lector " + fr.getNombre() + " ...");
                                Nidsusuario item = new Nidsusuario(usuario, fr.getIdLector(), usuario.getIdEnLector());
                                logger.debug("[sincronizaLector]::  PASO3: NID para el usuario " + usuario.getSname() + " del lector " + fr.getNombre() + ": " + item);

                                nidAEnviar = usuario.getIdEnLector();

                                item = srvNids.crearOActualizar(item);
                                try {
                                    usuario.getNidsusuarioList().remove(item);
                                } catch (Exception e) {
                                    logger.error("[sincronizaLector]:: PASO3: Error borrando nid de la lista de nids del usuario:",e);
                                }
                                usuario.getNidsusuarioList().add(item);

                            }


                        } //No esta llegando el parametro. el lector no va
                        else {
                            logger.debug("[sincronizaLector]:: PASO3: no esta llegando la tabla de parametros...");
                        }
                    } else {
                        logger.debug("[sincronizaLector]:: PASO3: el usuario " + usuario.getSnapShot() + " parece que no es epecial...");
                        //DETECTAMOS el primer nId libre en el lector
                        Integer busca;
                        // Example: with slots 1, 2 and 4 occupied, the user gets 3 and 3 is
                        // recorded, so the next user gets 5. If every slot up to 4500 is taken,
                        // nidAEnviar keeps the user's current idEnLector.
                        for (int i = 1; i <= 4500; i++) {
                            busca = new Integer(i);
                            if (!nidsOcupado.contains(busca)) {
                                nidAEnviar = i;
                                nidsOcupado.add(busca);
                                logger.debug("[sincronizaLector]:: PASO3:  Encontrado nid a enviar libre=" + nidAEnviar);
                                break;

                            }
                        }

                        // The chosen slot is set on the user and recorded before the write; a
                        // failed write deletes that record inside anaydirUsuarioALector.
                        usuario.setIdEnLector(nidAEnviar);
                        Nidsusuario item = new Nidsusuario(usuario, fr.getIdLector(), nidAEnviar);

                            item = srvNids.crearOActualizar(item);

                            try {
                                usuario.getNidsusuarioList().remove(item);
                            } catch (Exception e) {
                                logger.debug("[sincronizaLector]::  PASO3: problema borrando nid "+item+" del usuario "+usuario.getSname());
                                logger.error("[sincronizaLector]::  PASO3: Error obtenido:", e);
                            }
                            usuario.getNidsusuarioList().add(item);

                    }

                    try {
                        logger.debug("[sincronizaLector]:: PASO3: se va a añadir usuario a lector como antes...");
                        logger.debug("[sincronizaLector]:: PASO3: usuario.geNid=" + usuario.getIdEnLector());
                        logger.debug("[sincronizaLector]:: PASO3: usuario.geGid=" + usuario.getIdentificador());
                        usuario.setIdEnLector(nidAEnviar);

                        boolean resultado = anaydirUsuarioALector(fr, usuario, true);
                        if (resultado) {
                            //anaydir ya borra el nid de la BBDD en caso de fallo

                            logger.debug("[sincronizaLector]:: PASO3: parece q todo ha ido bien...");
                            contSent++;


                            // The user is reloaded by identifier before being saved.
                            srvUsr.edit(srvUsr.findUserbyId(usuario.getIdentificador()));
                        } else {
                            // PREGUNTAMOS AL OPERADOR SI DESEA SEGUIR, CANCELAR, O PASAR AL SIGUIENTE
                            String errorMessage=bundle.getString("erroralinsertarusuario");
                             errorMessage=MessageFormat.format(errorMessage, usuario.getSname(),fr.getNombre());
                            NotifyDescriptor.Confirmation question = new NotifyDescriptor.Confirmation(errorMessage, bundle.getString("Atencion"), NotifyDescriptor.YES_NO_OPTION);
                            question.setOptions(getOpcionesErrorSincLector());
                            sw.setErrorInsercion(fr);

                            Object buttonPressed = null;
                            buttonPressed = DialogDisplayer.getDefault().notify(question);


                            // SI records the user as not synchronised and continues; NO, or -1
                            // from a closed dialog, cancels the whole synchronisation;
                            // SALTAR_LECTOR ends only this reader.
                            if (buttonPressed.equals(OpcionesErrorSincLector.SI)) {
                                sw.addUsuarioNoSincCorrectamente(usuario);                                
                            } else if (buttonPressed.equals(OpcionesErrorSincLector.NO)
                                    || buttonPressed.equals(-1)) {
                                logger.fatal("[sincronizaLector]:: PASO3: CANCELACION DEBIDA A FALLO en " + getDriver().getUniqueIdentifier() + " lector " + fr.getId() + " !");
                                sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                                sw.cancelarProcesoSincronizacion();
                                sw.firePropertyChange("[sincronizaLector]:: PASO3: USERCANCELLED", false, true);
                                return false;

                            } else if (buttonPressed.equals(OpcionesErrorSincLector.SALTAR_LECTOR)) {
                                logger.debug("[sincronizaLector]:: PASO3: Tras error de envío se salta el lector");
                                sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                                return false;
                            }



                        }
                    } catch (Exception e) {
                        // An exception for one user is logged and the loop goes on with the next.
                        logger.error("[sincronizaLector]::PASO3:  Error obtenido:",e);
                    }
                    if (sw.solicitaCancelar) {
                        sw.setResultados(fr, contToImport, contReencontrados, contToDelete, contSent, contToLocalDelete, contUsrActualizados);
                        logger.info("[sincronizaLector]:: PASO3: ISCANCELLED ENVIO " + getDriver().getUniqueIdentifier() + " lector " + fr.getId());
                        sw.handleGlobal.finish();
                        return false;
                    }
                }
                //sincronizamos administradores por si acaso
                sys = leerTablaParametros(fr);
                if (sys != null) {
                    fr.setIdEstadoLector(sys.getState().getCode());
                }
                if(avisarUsuarioEspecialNoEnviado){
                    NotifyDescriptor.Message message = new NotifyDescriptor.Message(bundle.getString("usuarioEspecialNoEnviado") + " " + fr.getNombre());

                    DialogDisplayer.getDefault().notify(message);
                }
                logger.debug("[sincronizaLector]:: Fin Paso 3");
            } else {
                logger.debug("[sincronizaLector]:: PASO3: no quedan iniciales...");
            }
            return true;
        }

        /**
         * Step 4 handles each user the operator agreed to delete. For every reader in this
         * reader's groups and their sections, in the groups of this reader's section and their
         * sections, and in this reader's own section, it deletes the user's nid record and calls
         * eliminarUsuarioDeLectorDirecto; then eliminarUsuarioDeLector is called for this reader.
         * A reader reached by several paths is processed once per path. The whole step holds the
         * lock of the default CentralLookup instance.
         */
        private void sincronizaLectorPaso4(Lector fr, List<Usuario> uListtoLocalDelete, ProtocolWorkers.SincronizarWorker sw, int contUsrActualizados){
            NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);

             UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            synchronized (CentralLookup.getDefault()) {
                
                logger.debug("[sincronizaLector]:: Se inicia PASO 4. BORRADO DE USUARIOS EN LA APLICACIÓN");
                
                if (uListtoLocalDelete.size() > 0) {
                    logger.debug("[sincronizaLector]:: Sincronización PASO4:: hay usuarios que borrar: " + uListtoLocalDelete);
                    for (Usuario usudel : uListtoLocalDelete) {
                        contToLocalDelete += 1;
                        cont = contToImport + contReencontrados + contToDelete + contToSend + contToLocalDelete + contUsrActualizados;
                        sw.handleGlobal.progress(cont);
                        logger.trace("[sincronizaLector]:: PASO 4: se desea eliminar el usuario " + usudel.getSname() + " del lector " + fr.getNombre());

                        List<Grupo> listaGruposLector = fr.getGrupoList();
                        logger.trace("[sincronizaLector]::  1: se recuperan los grupos del lector " + fr.getNombre() + " (" + listaGruposLector.size() + ")");
                        for (Grupo gr : listaGruposLector) {

                            List<Lector> listaLectoresGrupo = gr.getLectorList();
                            logger.trace("[sincronizaLector]::    1.1: se recuperan los lectores del grupo " + gr.getNombre() + " (" + listaLectoresGrupo.size() + ")");
                            for (Lector l : listaLectoresGrupo) {
                                logger.trace("[sincronizaLector]::      1.1.1: borramos el nid del usuario " + usudel.getSname() + " del lector " + l.getNombre() + " del grupo " + gr.getNombre());
                                srvNids.deleteNid(usudel, l);
                                srvUsr.eliminarUsuarioDeLectorDirecto(l, usudel);

                            }
                            List<Seccion> listaSeccionesGrupo = gr.getSeccionList();
                            logger.trace("[sincronizaLector]::    1.2: se recuperan las secciones del grupo " + gr.getNombre() + " del lector " + fr.getNombre() + " (" + listaSeccionesGrupo.size() + ")");
                            for (Seccion s : listaSeccionesGrupo) {
                                List<Lector> listaLectoresSeccionGrupo = s.getLectorList();
                                logger.trace("[sincronizaLector]::      1.2.1: se recuperan los lectores de la seccion " + s.getNombre() + " del grupo " + gr.getNombre() + " (" + listaLectoresGrupo.size() + ")");
                                for (Lector l : listaLectoresSeccionGrupo) {
                                    logger.trace("[sincronizaLector]::        1.2.1.1- borramos el nid del usuario " + usudel.getSname() + " del lector " + l.getNombre() + " de la seccion" + s.getNombre() + " del grupo " + gr.getNombre());
                                    srvNids.deleteNid(usudel, l);
                                    srvUsr.eliminarUsuarioDeLectorDirecto(l, usudel);

                                }
                            }
                        }
                        Seccion seccionLector = fr.getIdSeccion();
                        logger.trace("[sincronizaLector]::  2: se recuperan la seccion del lector " + fr.getNombre() + ": " + seccionLector.getNombre());

                        List<Grupo> listaGruposSeccionLector = seccionLector.getGrupoList();
                        logger.trace("[sincronizaLector]::    2.1: se recuperan los grupos a los que pertenece la seccion " + seccionLector.getNombre() + " del lector " + fr.getNombre() + " (" + listaGruposSeccionLector.size() + ")");
                        for (Grupo g : listaGruposSeccionLector) {
                            List<Lector> listaLectoresSeccionGrupo = g.getLectorList();
                            logger.trace("[sincronizaLector]::      2.1.1: se recuperan los lectores  del grupo " + g.getNombre() + " de la seccion " + seccionLector.getNombre() + " del grupo " + g.getNombre() + " (" + listaLectoresSeccionGrupo.size() + ")");
                            for (Lector l : listaLectoresSeccionGrupo) {
                                logger.trace("[sincronizaLector]::        2.1.1.1- borramos el nid del usuario " + usudel.getSname() + " del lector " + l.getNombre() + " de la seccion" + seccionLector.getNombre() + " del grupo " + g.getNombre());
                                srvNids.deleteNid(usudel, l);
                                srvUsr.eliminarUsuarioDeLectorDirecto(l, usudel);

                            }

                            List<Seccion> listaSeccionesGrupo = g.getSeccionList();
                            logger.trace("[sincronizaLector]::      2.1.2: se recuperan las secciones del grupo " + g.getNombre() + " del lector " + fr.getNombre() + " (" + listaSeccionesGrupo.size() + ")");
                            for (Seccion s : listaSeccionesGrupo) {
                                List<Lector> lectoresSeccionGrupo = s.getLectorList();
                                logger.trace("[sincronizaLector]::      2.1.2.1: se recuperan los lectores de la seccion " + s.getNombre() + " del grupo " + g.getNombre() + " (" + lectoresSeccionGrupo.size() + ")");
                                for (Lector l : lectoresSeccionGrupo) {

                                    logger.trace("[sincronizaLector]::        2.1.2.1.1- borramos el nid del usuario " + usudel.getSname() + " del lector " + l.getNombre() + " de la seccion" + s.getNombre() + " del grupo " + g.getNombre());
                                    srvNids.deleteNid(usudel, l);
                                    srvUsr.eliminarUsuarioDeLectorDirecto(l, usudel);

                                }
                            }
                        }
                        logger.trace("[sincronizaLector]::  3: se recuperan los lectores de la seccion del lector " + fr.getNombre() + ": " + seccionLector.getNombre());

                        List<Lector> lectoresSec = seccionLector.getLectorList();
                        for (Lector l : lectoresSec) {

                            logger.trace("[sincronizaLector]::        3.1- borramos el nid del usuario " + usudel.getSname() + " del lector " + l.getNombre() + " de la seccion" + seccionLector.getNombre());
                            srvNids.deleteNid(usudel, l);

                            srvUsr.eliminarUsuarioDeLectorDirecto(l, usudel);

                        }

                        logger.trace("[sincronizaLector]:: PASO 4:  eliminamos el usuario " + usudel.getSname() + " del lector  " + fr.getNombre());
                        srvUsr.eliminarUsuarioDeLector(fr, usudel);
                    }

                    logger.debug("[sincronizaLector]:: PASO 4: FIN");
                } else {
                    logger.debug("[sincronizaLector]:: PASO 4: No hay usuarios que borrar");
                }

            }

        }

        /**
         * Step 5 rewrites users with sincronizado 0 by deleting them from the reader and adding
         * them again in the same slot, with a 500 ms pause between. A user with no nid record gets
         * one from its idEnLector and is counted as one delete plus one send rather than an
         * update. Any failure adds the user to the worker's not-synchronised list. The counters
         * arrive as arguments and are returned in a map under their own names.
         */
        private HashMap sincronizaLectorPaso5( Lector fr, List<Usuario> uListToUpdate, int cont,  ProtocolWorkers.SincronizarWorker sw,int contToDelete,int contSent){
            //PASO 5: ACTUALIZAR LOS USUARIOS EN LOS LECTORES
            logger.debug("[sincronizalectorPaso5] entrada::  lector="+fr +", usuarios="+uListToUpdate);
            logger.debug("[sincronizalectorPaso5]:: Se inicia PASO 5. ACTUALIZACIÓN DE LOS USUARIOS EN LOS LECTORES");
            int contUsrActualizados = 0;
            NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
            boolean usuarioSyncCorr=true;
            if(uListToUpdate.size()>0){
                boolean bFalsoUpdate=false;
                logger.debug("[sincronizalectorPaso5]:: Sincronización PASO5:: hay usuarios que actualizar: "+uListToUpdate);
                for (Usuario usuUpd : uListToUpdate) {
                     usuarioSyncCorr=true;
                    // cont is a local copy; the caller adds the update count to its own value.
                    cont++;
                    sw.handleGlobal.progress(cont );
                   
                    Nidsusuario nidUsuario = srvNids.getObjectNid(usuUpd, fr);

                    if(nidUsuario == null){
                        nidUsuario=srvNids.crearOActualizar(new Nidsusuario(usuUpd, fr.getIdLector(), usuUpd.getIdEnLector()));
                        bFalsoUpdate=true;
                        sw.handleGlobal.progress(bundle.getString("EnviandoUsuarios") + " (" +usuUpd.getFullName()+")");
                    }else{
                        sw.handleGlobal.progress(bundle.getString("ModificandoUsuario")+" "+usuUpd.getFullName()+".");
                    }
                    if(nidUsuario!=null){
                        int nidAEnviar=nidUsuario.getNid();
                        if(borrarUsuarioDeLector(fr.getId(),nidAEnviar,usuUpd.getIdentificador())){
                            logger.debug("[sincronizalectorPaso5]:: PASO 5: Usuario borrado");
                            //pausa para dar tiempo al lector a borrar en su FW
                            try{
                                Thread.sleep(500);

                                // The four-argument overload writes into nidAEnviar even when it
                                // differs from the user's idEnLector.
                                if(anaydirUsuarioALector(fr, usuUpd, nidAEnviar, true)){
                                    logger.debug("[sincronizalectorPaso5]:: PASO 5: Usuario añadido");
                                    if(bFalsoUpdate){
                                        contToDelete++;
                                        contSent++;
                                    }else{
                                        contUsrActualizados++;
                                    }
                                    Nidsusuario item = new Nidsusuario(usuUpd, fr.getIdLector(), nidAEnviar);

                                    item = srvNids.crearOActualizar(item);

                                    try {
                                        // The old record object is removed and the stored one
                                        // added, so the user's list holds the current record.
                                        usuUpd.getNidsusuarioList().remove(nidUsuario);
                                    } catch (Exception e) {
                                        logger.debug("[sincronizalectorPaso5]:: problema borrando");
                                        logger.error("[sincronizalectorPaso5]:: Error obtenido:",e);
                                        usuarioSyncCorr=false;
                                    }
                                    usuUpd.getNidsusuarioList().add(item);
                                }else{
                                    logger.debug("[sincronizalectorPaso5]:: PASO 5: Usuario no añadido");
                                    usuarioSyncCorr=false;

                                }
                            }catch(Exception ex){
                                Exceptions.printStackTrace(ex);
                                logger.error("[sincronizalectorPaso5]:: Error obtenido:",ex);
                                usuarioSyncCorr=false;

                            }


                        }else{
                            logger.debug("[sincronizalectorPaso5]:: PASO 5: Usuario no borrado");
                            usuarioSyncCorr=false;
                        }
                    }else{
                        logger.debug("[sincronizalectorPaso5]:: PASO 5: No encontrado NID del Usuario " + usuUpd.getSname() + " en el lector " + fr.getNombre()+"("+fr.getIdLector()+")");
                        usuarioSyncCorr=false;
                    }
                    if(!usuarioSyncCorr){
                        sw.addUsuarioNoSincCorrectamente(usuUpd);
                        sw.setErrorInsercion(fr);
                    }
                }
                logger.debug("[sincronizalectorPaso5]:: PASO 5. FIN");
            }else{
                logger.debug("[sincronizalectorPaso5]:: PASO 5. No hay usuarios que actualizar en el lector");
            }
            HashMap hmResult=new HashMap();
            hmResult.put("contUsrActualizados", contUsrActualizados);
            hmResult.put("contToDelete", contToDelete);
            hmResult.put("contSent", contSent);
            logger.debug("[sincronizalectorPaso5] retorna::  hmResult="+hmResult);
            return hmResult;
            
            

        }


    }
        /**
         * Button options for a failed user write in step 3. toString returns the description,
         * which the dialog shows as the label; it stays null until getOpcionesErrorSincLector sets
         * it. The descriptions live on the shared enum constants, so setting them changes them for
         * every use.
         */
        private enum OpcionesErrorSincLector {

            SI, NO, SALTAR_LECTOR;

            private String description;

            public void setDescription(String value) {
                description = value;
            }

            @Override
            public String toString() {
                return this.description;
            }
        }
        /**
         * Sets the localised labels on the enum constants and returns all three in declaration
         * order: SI, NO, SALTAR_LECTOR.
         */
        private OpcionesErrorSincLector[] getOpcionesErrorSincLector() {
            OpcionesErrorSincLector[] opciones = null;
            OpcionesErrorSincLector.SI.setDescription(bundle.getString("Si"));
            OpcionesErrorSincLector.NO.setDescription(bundle.getString("No"));
            OpcionesErrorSincLector.SALTAR_LECTOR.setDescription(bundle.getString("SaltarLector"));
            opciones = OpcionesErrorSincLector.values();
            return opciones;
        }

        /**
         * Logs the user's slot, then delegates to soyUsuarioEspecial.
         */
        private boolean esUsuarioEspecial(Usuario usr) {
            logger.debug("Es especial? usr.NID="+usr.getIdEnLector());
if (usr == null) {
                return false;
            }

        
            return usr.soyUsuarioEspecial();
        }

        /**
         * Reads the reader's parameter table with the default wait; null when no
         * ReadSystemParameterAck arrives. The call clears recibido, so a caller still holding an
         * earlier reply must take it first.
         */
        private SystemParameterTable leerTablaParametros(Lector lec) {
            logger.debug("leer tabla param....");
            FrmxMessage msg = new ReadSystemParameter((byte) lec.getId().byteValue());
            enviarMensaje(msg);
            if (recibido instanceof ReadSystemParameterAck) {
                SystemParameterTable sys = ((ReadSystemParameterAck) recibido).getSystemParameterTable();
                return sys;
            }
            return null;
        }

        /**
         * Sends GlobalFinger so that reader slot idEnLect carries globalID; a FrmxMessageException
         * while building the message is logged and gives false.
         */
        public boolean makeGlobal(int idLector,int idEnLect,int globalID){
            try {
                FrmxMessage msg = new GlobalFinger((byte) idLector,idEnLect,globalID);
                enviarMensaje(msg);
                logger.debug("enviado GlobalFinger");
                if (recibido instanceof GlobalFingerAck) {
                      return false; 
                }
                logger.debug("no se recibio ack de GlobalFinger");
                return true;
            } catch (FrmxMessageException ex) {
                logger.error("Error obtenido:",ex);
                return false;
            }
        }

        /**
         * Sets the Lector flag that matches a special slot, the reverse of the clearing in step 2;
         * other slots change nothing. Example: a user in slot 4503 sets trades.
         */
        private void actualizarEstadoLector(Usuario usuario,Lector lec) {
            logger.debug("   Id Lector ="+lec.getIdLector());                            
            if (usuario.getIdEnLector() == 4505) {
                lec.setSecurity(true);
            } else if (usuario.getIdEnLector() == 4503) {
                lec.setTrades(true);
            } else if (usuario.getIdEnLector() == 4504) {
                lec.setBlocked(true);
            } else if (usuario.getIdEnLector() == 4501) {
                lec.setMaster1(true);
            } else if (usuario.getIdEnLector() == 4502) {
                lec.setMaster2(true);
            }
            
        }

        /**
         * Shows the import error dialog with the reader slot and the reader name as pattern
         * arguments.
         */
        private void aviso_error_importar(Usuario nuevo, Lector fr) {
            String pattern = bundle.getString("ErrorAlImportar");
            String messageStringRepetido = MessageFormat.format(pattern, nuevo.getIdEnLector(), fr.getNombre());
            NotifyDescriptor.Message message = new NotifyDescriptor.Message(messageStringRepetido);
            DialogDisplayer.getDefault().notify(message);
        }    

    
    /**
     * Returns true only when a StatusQueryAck arrives within the default wait; messageReceived
     * also broadcasts that reply to the status listeners.
     */
    public boolean comprobarEstadoLector(int idLector) {
        try {
            FrmxMessage msg = new StatusQuery((byte) idLector);
            enviarMensaje(msg);
            if (recibido instanceof StatusQueryAck) {
                return true;

            } else {
                return false;
            }

        } catch (Exception ex) {
            logger.error("Error obtenido:", ex);
            return false;
        }


    }

    /**
     * Returns a new list in every case; only class 1 readers drop users for which isTradeorUnBlock
     * is true.
     */
    private List<Usuario> excluirUsuariosQueNoSeHanDeEnviar(Lector fr, List<Usuario> usuariosAEnviar) {
        List<Usuario> usuAEnviarFinal = null;
usuAEnviarFinal = new ArrayList(usuariosAEnviar);
if (fr.getClase() == 1) {
            usuAEnviarFinal = new ArrayList<Usuario>();
            for (Usuario usuario : usuariosAEnviar) {
                if (!usuario.isTradeorUnBlock()) {
                    usuAEnviarFinal.add(usuario);
                }
            }
        }

        return usuAEnviarFinal;
    }

    /**
     * Copies the reader state code from a fresh parameter read; a reader that does not answer
     * leaves the entity unchanged.
     */
    public void refrescarEstadoLector(Lector fr) {
        SystemParameterTable sys= leerTablaParametros(fr);
        
        if(sys !=null){
        fr.setIdEstadoLector(sys.getState().getCode());
        }
    }

    //TEST
    public boolean sincronizaLectorPaso1Test(Lector fr, List<Usuario> uListtoImport, List<Usuario> uListtoSend, ProtocolWorkers.SincronizarWorker sw,int contUsrActualizados){
        // Each test hook builds a fresh Sincronizador, so its counters start at zero and the
        // cached table is empty.
        return new Sincronizador().sincronizaLectorPaso1(fr, uListtoImport, uListtoSend, sw, contUsrActualizados);
    }

    public boolean sincronizaLectorPaso2Test(Lector fr, List<Usuario> uListtoDelete, ProtocolWorkers.SincronizarWorker sw,int contUsrActualizados){
        return new Sincronizador().sincronizaLectorPaso2(fr, uListtoDelete,sw,contUsrActualizados);
    }
    public boolean sincronizaLectorPaso3Test(Lector fr, List<Usuario> uListtoSend, ProtocolWorkers.SincronizarWorker sw, int contUsrActualizados, List<Integer> nidsOcupado){
        return new Sincronizador().sincronizaLectorPaso3(fr, uListtoSend, sw, contUsrActualizados, nidsOcupado);
    }
    public void sincronizaLectorPaso4Test(Lector fr, List<Usuario> uListtoLocalDelete, ProtocolWorkers.SincronizarWorker sw, int contUsrActualizados){
        new Sincronizador().sincronizaLectorPaso4(fr, uListtoLocalDelete, sw, contUsrActualizados);
    }
    public HashMap sincronizaLectorPaso5Test( Lector fr, List<Usuario> uListToUpdate, int cont,  ProtocolWorkers.SincronizarWorker sw,int contToDelete,int contSent){
        return new Sincronizador().sincronizaLectorPaso5(fr,uListToUpdate, cont, sw, contToDelete,contSent);
    }
    public boolean importaUsuarioTest(Usuario usr,Lector lec) throws Exception{
        // Exposes importaUsuario for tests; it runs the full import, including database writes,
        // dialogs and the GlobalFinger request.
        return importaUsuario(usr, lec);
    }
}
