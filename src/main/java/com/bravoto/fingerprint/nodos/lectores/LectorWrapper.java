/*
 * Adapts one Lector entity to editable properties: getters read the wrapped entity, and most
 * setters change it and then save it through the LectorService found by CentralLookup, logging a
 * failed save instead of throwing. Range and consistency checks on some setters show a NetBeans
 * dialog and leave the entity untouched when a value is refused. Setters for device parameters
 * also clear the parametros-sincronizados flag, save again and ask RedLectoresTopComponent to
 * refresh its sections. The version given to the constructor decides how class codes and user
 * limits are translated, and nested enums map stored integer codes to localized display names
 * through per-enum lookup maps.
 */
package com.bravoto.fingerprint.nodos.lectores;

import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Incidencia;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Every setter changes the same Lector object held here. The entity is changed before edit is
 * called, so a failed save leaves the new value in memory and records the error only in the log.
 */
public class LectorWrapper implements PropertyChangeListener {

    private Lector lect;
    private LectorService srvLec;
    private VistaUsuarioLectorService srvVis;
    /**
     * Shared by the instance and by the nested enums, whose constants read their display names
     * from it when each enum class is initialized; a missing key makes getString throw at that
     * point.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    /**
     * Selects the code mapping used by getClase, setClase and setNumHuellasUser: with 1 the stored
     * class codes are 1 and 3, and with any other value the ClassType code 0 or 1 is stored
     * directly.
     */
    private int version = 1;
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Returned as text by getMaxUsuarios, which chooses between the two by class alone and does
     * not read the maxUsuarios value stored on the entity.
     */
    public static final String NUM_MAX_USUARIOS_CLASE_I = "2970-4500";
    public static final String NUM_MAX_USUARIOS_CLASE_III = "2027";

    /**
     * Both services are fetched once here and reused by every saving setter, by the duplicate
     * check in setId and by the user counts.
     */
    public LectorWrapper(Lector l,int ver) {
        lect = l;
        version = ver;
        srvLec = CentralLookup.getDefault().lookup(LectorService.class);
        srvVis = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
    }

    public Integer getId() {
        return this.lect.getId();
    }

    /**
     * Accepts 1 to 127 and refuses an id that the service already finds for this entity's section.
     * Either refusal only shows a dialog and the entity keeps its old id. Example: 0 or 128 gives
     * the IdLectorFueraRango message, while 5 with a reader 5 already in the section gives
     * IdSeccionExiste.
     */
    public void setId(Integer id) {
        logger.debug("[setId] entrada::  id="+id);

        if (id < 1 || id > 127) {
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("IdLectorFueraRango"));
            DialogDisplayer.getDefault().notify(question);
        } else {
            Lector l = srvLec.getLectorById(id, this.lect.getIdSeccion());
            if (l != null) {
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("IdSeccionExiste"));
                DialogDisplayer.getDefault().notify(question);
            } else {

            this.lect.setId(id);
            try {
                srvLec.edit(this.lect);
            } catch (NonexistentEntityException ex) {
                logger.error("[setId]:: Error obtenido:", ex);
            } catch (Exception ex) {
                logger.error("[setId]:: Error obtenido:", ex);
            }

            }
        }
    }

    public Integer getIdLector() {
        return this.lect.getIdLector();
    }

    /**
     * Unlike setId there is no range or uniqueness check; any value is stored and saved.
     */
    public void setIdLector(Integer idLector) {
        logger.debug("[setIdLector] entrada::  idLector="+idLector);
        this.lect.setIdLector(idLector);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setIdLector]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setIdLector]:: Error obtenido:", ex);
        }
    }

    public String getNombre() {
        return this.lect.getNombre();
    }

    public void setNombre(String nombre) {
        logger.debug("[setNombre] entrada::  nombre="+nombre);
        this.lect.setNombre(nombre);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setNombre]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setNombre]:: Error obtenido:", ex);
        }
    }

    public int getDireccion() {
        return this.lect.getDireccion();
    }

    public void setDireccion(int direccion) {
        logger.debug("[setDireccion] entrada::  direccion="+direccion);
        this.lect.setDireccion(direccion);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setDireccion]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setDireccion]:: Error obtenido:", ex);
        }
    }

    /**
     * Translates the stored class code into a ClassType. Under version 1 a stored 1 is CLASS1 and
     * anything else is CLASS3; under other versions a stored 0 is CLASS1 and anything else is
     * CLASS3. Example: a stored 3 under version 1 gives CLASS3, and a stored 1 under version 2
     * also gives CLASS3.
     */
    public ClassType getClase() {
        if(version ==1){
            if (this.lect.getClase() == 1) {
                return ClassType.get(0);
            } else {
                return ClassType.get(1);
            }
        }
        else
        {
            if (this.lect.getClase() == 0) {
                return ClassType.get(0);
            } else {
                return ClassType.get(1);
            }
        }
    }

    /**
     * Inverse of getClase: under version 1, CLASS1 is stored as 1 and CLASS3 as 3, matching the
     * CLASE_TYPE codes; under other versions the ClassType code 0 or 1 is stored unchanged. The
     * synchronized parameters flag is not cleared here.
     */
    public void setClase(ClassType clase) {

        int cl = 0;

        if(version == 1){
            if(clase.getCode()== 0)
                cl = 1;
            else
              cl = 3;

        }
        else
           cl = clase.getCode();

        this.lect.setClase(cl);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setClase]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setClase]:: Error obtenido:", ex);
        }

        // Runs after the try block, so the sections view is refreshed even when the save was only
        // logged as failed.
        RedLectoresTopComponent.getDefault().refreshSecciones();
    }

    /**
     * Goes through getClase, so the version-aware mapping picks the text, not the number stored by
     * setMaxUsuarios or setNumHuellasUser.
     */
    public String getMaxUsuarios() {
        String maxUsuarios;
        if (getClase().equals(ClassType.CLASS1)) {
            maxUsuarios = LectorWrapper.NUM_MAX_USUARIOS_CLASE_I;
        } else {
            maxUsuarios = LectorWrapper.NUM_MAX_USUARIOS_CLASE_III;
        }
        return maxUsuarios;
    }

    /**
     * Stores and saves the number without checks; setNumHuellasUser calls it to set the limit that
     * goes with the chosen numHuellasUser.
     */
    public void setMaxUsuarios(Integer maxUsuarios) {
        this.lect.setMaxUsuarios(maxUsuarios);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setMaxUsuarios]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setMaxUsuarios]:: Error obtenido:", ex);
        }
    }

    public Boolean getMaster1() {
        return this.lect.getMaster1();
    }

    /**
     * Like setMaster2, setTrades, setBlocked and setSecurity, this stores and saves the flag with
     * no validation and without touching the synchronized flag or the view.
     */
    public void setMaster1(Boolean master1) {
        this.lect.setMaster1(master1);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setMaster1]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setMaster1]:: Error obtenido:", ex);
        }
    }

    public Boolean getMaster2() {
        return this.lect.getMaster2();
    }

    public void setMaster2(Boolean master2) {
        this.lect.setMaster2(master2);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setMaster2]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setMaster2]:: Error obtenido:", ex);
        }
    }

    public Boolean getTrades() {
        return this.lect.getTrades();
    }

    /**
     * getNumUsrProp reads this flag and the blocked one: each true value lowers its count by one
     * when the stored class code is 1.
     */
    public void setTrades(Boolean trades) {
        this.lect.setTrades(trades);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setTrades]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setTrades]:: Error obtenido:", ex);
        }
    }

    public Boolean getBlocked() {
        return this.lect.getBlocked();
    }

    public void setBlocked(Boolean blocked) {
        this.lect.setBlocked(blocked);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setBlocked]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setBlocked]:: Error obtenido:", ex);
        }
    }

    public Boolean getSecurity() {
        return this.lect.getSecurity();
    }

    public void setSecurity(Boolean security) {
        this.lect.setSecurity(security);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setSecurity]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setSecurity]:: Error obtenido:", ex);
        }
    }

    public Integer getTaperturaPuerta() {
        return this.lect.getTaperturaPuerta();
    }

    /**
     * Accepts 1 to 99 and, while the sensor time is not 0, only values strictly below the sensor
     * time; a sensor time of 0 sets no limit. Example: with sensor 10, 9 is saved but 10 or 12 is
     * refused with a dialog, while with sensor 0 any value in range is saved. A refused value
     * leaves the entity unchanged.
     */
    public void setTaperturaPuerta(Integer taperturaPuerta) {

        logger.debug("[setTaperturaPuerta] entrada::  tsensorPuerta="+taperturaPuerta+" tsensorPuerta="+getTsensorPuerta());
        if (taperturaPuerta < 1 || taperturaPuerta > 99) {
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("FueraRango"));
            DialogDisplayer.getDefault().notify(question);
        } else {
            // Keeps the rule that a non-zero sensor time stays above the opening time, the same
            // rule setTsensorPuerta keeps from its side.
            if ((getTsensorPuerta() <= taperturaPuerta) && (getTsensorPuerta() != 0)) {
                logger.debug("[setTaperturaPuerta]:: tiempor sensor <= tiempo de apertura y tiempo sensor != 0. No aceptamos el valor del sensor, no realizamos ningún cambio");
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("TiempoSensorMenorTiempoApertura"));
                DialogDisplayer.getDefault().notify(question);
            } else {


            this.lect.setTaperturaPuerta(taperturaPuerta);
            try {
                srvLec.edit(this.lect);
                // Called only after the first save succeeds: it clears the synchronized parameters
                // flag, saves a second time and refreshes the view. If the first edit throws, this
                // step is skipped and the flag keeps its old value.
                marcarParametrosNoSincrYGuardar();

            } catch (NonexistentEntityException ex) {
                logger.error("[setTaperturaPuerta]:: Error obtenido:", ex);
            } catch (Exception ex) {
                logger.error("[setTaperturaPuerta]:: Error obtenido:", ex);
            }

            logger.debug("[setTaperturaPuerta] retorna::");
            }
        }

    }

    public Integer getTsensorPuerta() {
        return this.lect.getTsensorPuerta();
    }

    /**
     * Accepts 0 to 99. 0 is stored as given, while a non-zero value not above the opening time is
     * raised to the opening time plus one instead of being refused. Example: with opening 10, a
     * request of 7 stores 11 and a request of 12 stores 12.
     */
    public void setTsensorPuerta(Integer tsensorPuerta) {

        Integer valorFinalAEstablecer = tsensorPuerta;
        logger.debug("[setTsensorPuerta]  entrada::  tsensorPuerta="+tsensorPuerta+" taperturaPuerta="+getTaperturaPuerta());
        if (tsensorPuerta < 0 || tsensorPuerta > 99) {
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("FueraRango"));
            DialogDisplayer.getDefault().notify(question);
        } else {
            if ((tsensorPuerta <= getTaperturaPuerta()) && (tsensorPuerta != 0)) {
                logger.debug("[setTsensorPuerta]:: tiempor sensor <= tiempo de apertura y tiempo sensor != 0");
                // The raise would give 100, which is outside the accepted range, so this case
                // alone is refused with a dialog and returns before anything changes.
                if(getTaperturaPuerta()==99)
                {
                    logger.debug("[setTsensorPuerta]:: no aceptamos el valor del sensor, no realizamos ningún cambio");
                    NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("TiempoSensorMenorTiempoApertura"));
                    DialogDisplayer.getDefault().notify(question);
                    return;
                }
                else
                {
                    logger.debug("[setTsensorPuerta]:: aceptamos el valor del sensor, pero incrementado en 1 para que sea mayor que el tiempo de puerta");
                  valorFinalAEstablecer = getTaperturaPuerta()+1;
                }

            }

            // Only logs; valorFinalAEstablecer is what gets stored whether or not it was raised
            // above.
            if (valorFinalAEstablecer.equals(tsensorPuerta)) {
                logger.debug("[setTsensorPuerta]:: aceptamos el valor del sensor, actualizamos a " +tsensorPuerta);
            }

            this.lect.setTsensorPuerta(valorFinalAEstablecer);
            try {
                srvLec.edit(this.lect);
                marcarParametrosNoSincrYGuardar();
            } catch (NonexistentEntityException ex) {
                logger.error("[setTsensorPuerta]:: Error obtenido:", ex);
            } catch (Exception ex) {
                logger.error("[setTsensorPuerta]:: Error obtenido:", ex);
            }

            logger.debug("[setTsensorPuerta] retorna::");
            }
    }

    public Integer getTsalidaAux() {
        return lect.getTsalidaAux();
    }

    /**
     * Accepts 0 to 99 inclusive; anything else shows the shared FueraRango message and changes
     * nothing. A saved value also clears the synchronized flag and refreshes the view.
     */
    public void setTsalidaAux(Integer tsalidaAux) {
        if (tsalidaAux < 0 || tsalidaAux > 99) {
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("FueraRango"));
            DialogDisplayer.getDefault().notify(question);
        } else {
            lect.setTsalidaAux(tsalidaAux);
            try {
                srvLec.edit(this.lect);
                marcarParametrosNoSincrYGuardar();
            } catch (NonexistentEntityException ex) {
                logger.error("[setTsalidaAux]:: Error obtenido:", ex);
            } catch (Exception ex) {
                logger.error("[setTsalidaAux]:: Error obtenido:", ex);
            }

        }
    }

    public int getLongCodigoTeclado() {
        return lect.getLongCodigoTeclado();
    }

    /**
     * Only 4 and 6 are accepted, the same codes as LONG_TECLADO; any other length, such as 5,
     * shows the out-of-range dialog and keeps the old value.
     */
    public void setLongCodigoTeclado(int longCodigoTeclado) {
        if ((longCodigoTeclado != 4) && (longCodigoTeclado != 6)) {
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("FueraRango"));
            DialogDisplayer.getDefault().notify(question);
        } else {

            this.lect.setLongCodigoTeclado(longCodigoTeclado);
            try {
                srvLec.edit(this.lect);
                marcarParametrosNoSincrYGuardar();
            } catch (NonexistentEntityException ex) {
                logger.error("[setLongCodigoTeclado]:: Error obtenido:", ex);
            } catch (Exception ex) {
                logger.error("[setLongCodigoTeclado]:: Error obtenido:", ex);
            }

        }
    }

    public String getFimrVersion() {
        return this.lect.getFimrVersion();
    }

    /**
     * This setter and setFirmServVersion store and save the text with no check and no change to
     * the synchronized flag.
     */
    public void setFimrVersion(String fimrVersion) {
        this.lect.setFimrVersion(fimrVersion);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setFimrVersion]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setFimrVersion]:: Error obtenido:", ex);
        }
    }

    public String getFirmServVersion() {
        return this.lect.getFirmServVersion();
    }

    public void setFirmServVersion(String firmServVersion) {
        this.lect.setFirmServVersion(firmServVersion);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setFirmServVersion]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setFirmServVersion]:: Error obtenido:", ex);
        }
    }

    public Boolean getSincronizado() {
        return this.lect.getSincronizado();
    }

    /**
     * Writes the sincronizado property, which is separate from the parametrosSincronizados flag
     * that marcarParametrosNoSincrYGuardar clears.
     */
    public void setSincronizado(Boolean sincronizado) {
        this.lect.setSincronizado(sincronizado);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setSincronizado]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setSincronizado]:: Error obtenido:", ex);
        }
    }

    @XmlTransient
    public List<Grupo> getGrupoList() {
        return this.lect.getGrupoList();
    }

    /**
     * This setter and the two list setters below pass the list to the entity setter and save it,
     * with no validation and no view refresh.
     */
    public void setGrupoList(List<Grupo> grupoList) {
        this.lect.setGrupoList(grupoList);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setGrupoList]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setGrupoList]:: Error obtenido:", ex);
        }
    }

    @XmlTransient
    public List<Usuario> getUsuarioList() {
        return this.lect.getUsuarioList();
    }

    public void setUsuarioList(List<Usuario> usuarioList) {
        this.lect.setUsuarioList(usuarioList);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setUsuarioList]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setUsuarioList]:: Error obtenido:", ex);
        }
    }

    @XmlTransient
    public List<Incidencia> getIncidenciaList() {
        return this.lect.getIncidenciaList();
    }

    public void setIncidenciaList(List<Incidencia> incidenciaList) {
        this.lect.setIncidenciaList(incidenciaList);

        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setIncidenciaList]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setIncidenciaList]:: Error obtenido:", ex);
        }
    }

    /**
     * Reads the same stored protocol code as getIdTipoProtocoloAuxiliar2 but maps it through
     * PROTOCOLO_TYPE_1, whose only constant is WIEGAND with code 1. A null code defaults to
     * WIEGAND, and any other code, including 0, maps to null.
     */
    public PROTOCOLO_TYPE_1 getIdTipoProtocoloAuxiliar1() {

        if (lect.getIdTipoProtocoloAuxiliar() == null )
        {
            return PROTOCOLO_TYPE_1.WIEGAND;
        }
        return PROTOCOLO_TYPE_1.get(lect.getIdTipoProtocoloAuxiliar());

    }
/**
 * Maps the shared code through PROTOCOLO_TYPE_2, where 0 is Wiegand and 1 is DataClock; a null
 * code defaults to DataClock, and codes other than 0 or 1 give null. So a stored 1 reads as
 * WIEGAND through the type 1 getter and as DataClock through this one.
 */
public PROTOCOLO_TYPE_2 getIdTipoProtocoloAuxiliar2() {

        if (lect.getIdTipoProtocoloAuxiliar() == null )
        {
            return PROTOCOLO_TYPE_2.DataClock;
        }
        return PROTOCOLO_TYPE_2.get(lect.getIdTipoProtocoloAuxiliar());

    }
    /**
     * Clears the synchronized parameters flag before a single save and then refreshes the view.
     * This has the same effect as marcarParametrosNoSincrYGuardar but with one edit instead of
     * two. If edit throws, the refresh is skipped.
     */
    public void setIdTipoProtocoloAuxiliar2(PROTOCOLO_TYPE_2 idTipoProtocoloAuxiliar) {

        lect.setIdTipoProtocoloAuxiliar(idTipoProtocoloAuxiliar.getCode());
        try {
            lect.setParametrosSincronizados(false);
            srvLec.edit(lect);
            RedLectoresTopComponent.getDefault().refreshSecciones();
        } catch (NonexistentEntityException ex) {
            logger.error("[setIdTipoProtocoloAuxiliar2]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setIdTipoProtocoloAuxiliar2]:: Error obtenido:", ex);
        }

    }

    /**
     * Saves the PROTOCOLO_TYPE_1 code, which can only be 1. Unlike the type 2 setter, it leaves
     * the synchronized flag and the view alone.
     */
    public void setIdTipoProtocoloAuxiliar1(PROTOCOLO_TYPE_1 idTipoProtocoloAuxiliar) {
        lect.setIdTipoProtocoloAuxiliar(idTipoProtocoloAuxiliar.getCode());
        try {
            srvLec.edit(lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setIdTipoProtocoloAuxiliar1]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setIdTipoProtocoloAuxiliar1]:: Error obtenido:", ex);
        }
    }

    /**
     * AUX_TYPE.get returns null for any stored code other than 1, 2 or 3.
     */
    public AUX_TYPE getIdTipoSalidaAuxiliar() {
        return AUX_TYPE.get(lect.getIdTipoSalidaAuxiliar());
    }

    /**
     * Saves the code, then clears the synchronized flag with a second save and refreshes the view.
     */
    public void setIdTipoSalidaAuxiliar(AUX_TYPE idTipoSalidaAuxiliar) {
        lect.setIdTipoSalidaAuxiliar(idTipoSalidaAuxiliar.getCode());
        try {
            srvLec.edit(lect);
            marcarParametrosNoSincrYGuardar();
        } catch (NonexistentEntityException ex) {
            logger.error("[setIdTipoSalidaAuxiliar]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setIdTipoSalidaAuxiliar]:: Error obtenido:", ex);
        }
    }

    /**
     * Returns the State for the stored code, typed as a raw Enum; codes outside 0 to 10 give null.
     */
    public Enum getIdEstadoLector() {
        return LectorWrapper.State.get(lect.getIdEstadoLector());
    }

    public void setIdEstadoLector(State idEstadoLector) {
        lect.setIdEstadoLector(idEstadoLector.getCode());
        try {
            srvLec.edit(lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setIdEstadoLector]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setIdEstadoLector]:: Error obtenido:", ex);
        }
    }

    public Seccion getIdSeccion() {
        return lect.getIdSeccion();
    }
    /**
     * Only changes the entity in memory, because nothing here calls edit; a later save of the same
     * entity, such as by any other setter, writes it out. setId uses this section for its
     * duplicate check.
     */
    public void setIdSeccion(Seccion idSeccion) {
        lect.setIdSeccion(idSeccion);
    }

    public Integer getNumHuellasUser() {
        return lect.getNumHuellasUser();
    }

    /**
     * Accepts only 1 or 2; any other number returns at once with no dialog and no change. The user
     * limit is set first through setMaxUsuarios, which saves on its own: 1 gives 953 under version
     * 1 and 4505 otherwise, and 2 gives 633 under version 1 and 2970 otherwise. The entity is then
     * saved again with the new count, and the view is refreshed.
     */
    public void setNumHuellasUser(Integer numHuellasUser) {
        if (numHuellasUser ==1){
            if(version == 1)
                setMaxUsuarios(953);
            else
                setMaxUsuarios(4505);
        }
        else if (numHuellasUser ==2 ){
            if(version == 1)
                setMaxUsuarios(633);
            else
                setMaxUsuarios(2970);
        }else
            return;

        lect.setNumHuellasUser(numHuellasUser);

        try {
            srvLec.edit(lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[setNumHuellasUser]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[setNumHuellasUser]:: Error obtenido:", ex);
        }
        RedLectoresTopComponent.getDefault().refreshSecciones();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    /**
     * Codes 1 and 3 are the stored class values that setClase writes under version 1. As in every
     * enum here, get reads a static map and returns null for an unknown code.
     */
    public enum CLASE_TYPE {

        CLASE_1(1, bundle.getString("Clase1")),
        CLASE_3(3, bundle.getString("Clase3")),;
        private static final Map<Integer, CLASE_TYPE> lookup =
                new HashMap<Integer, CLASE_TYPE>();

        static {
            // The map is filled here rather than in the constructor because an enum constructor
            // may not refer to the enum's non-constant static fields, which are set only after all
            // constants exist. The map declaration also has to come before this block.
            for (CLASE_TYPE s : EnumSet.allOf(CLASE_TYPE.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        public String getDisplayName() {
            return displayName;
        }

        private CLASE_TYPE(int code, String dispname) {
            this.code = code;
            this.displayName = dispname;
        }
        private int code;
        private String displayName;

        public final int getCode() {
            return code;
        }
        public static CLASE_TYPE get(int code) {
            return lookup.get(code);
        }
    }
    /**
     * Codes 0 and 1 are the protocol codes read by getIdTipoProtocoloAuxiliar2 and written by its
     * setter.
     */
    public enum PROTOCOLO_TYPE_2 {

        Wiegand(0, bundle.getString("Wiegand") ),
        DataClock(1, bundle.getString("DataClock"));
        private static final Map<Integer, PROTOCOLO_TYPE_2> lookup =
                new HashMap<Integer, PROTOCOLO_TYPE_2>();

        static {
            for (PROTOCOLO_TYPE_2 s : EnumSet.allOf(PROTOCOLO_TYPE_2.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        public String getDisplayName() {
            return displayName;
        }

        private PROTOCOLO_TYPE_2(int code, String dispname) {
            this.code = code;
            this.displayName = dispname;
        }
        private int code;
        private String displayName;

        public int getCode() {
            return code;
        }

        public static PROTOCOLO_TYPE_2 get(int code) {
            return lookup.get(code);
        }
    }
    /**
     * A single constant, so get resolves only code 1 and returns null for anything else.
     */
    public enum PROTOCOLO_TYPE_1 {

        WIEGAND(1, bundle.getString("Wiegand"));
        private static final Map<Integer, PROTOCOLO_TYPE_1> lookup =
                new HashMap<Integer, PROTOCOLO_TYPE_1>();

        static {
            for (PROTOCOLO_TYPE_1 s : EnumSet.allOf(PROTOCOLO_TYPE_1.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        public String getDisplayName() {
            return displayName;
        }

        private PROTOCOLO_TYPE_1(int code, String dispname) {
            this.code = code;
            this.displayName = dispname;
        }
        private int code;
        private String displayName;

        public int getCode() {
            return code;
        }

        public static PROTOCOLO_TYPE_1 get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Codes 1 to 3, each with a display name from the bundle; get returns null outside them.
     */
    public enum SALIDA_TYPE_1 {

        ALARMA_PUERTA(1, bundle.getString("AlarmaDePuerta")),
        USUARIO_DESCONOCIDO(2, bundle.getString("UsuarioNoReconocido")),
        OTROS(3, bundle.getString("Unlock"));
        private static final Map<Integer, SALIDA_TYPE_1> lookup =
                new HashMap<Integer, SALIDA_TYPE_1>();

        static {
            for (SALIDA_TYPE_1 s : EnumSet.allOf(SALIDA_TYPE_1.class)) {
                lookup.put(s.getCode(), s);
            }
        }
        private int code;
        private String displayName;

        public String getDisplayName() {
            return displayName;
        }

        private SALIDA_TYPE_1(int code, String dispname) {
            this.code = code;
            this.displayName = dispname;
        }

        public int getCode() {
            return code;
        }

        public static SALIDA_TYPE_1 get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * The same codes 1 and 2 as SALIDA_TYPE_1, without the third entry.
     */
    public enum SALIDA_TYPE_2 {

        ALARMA_PUERTA(1, bundle.getString("AlarmaDePuerta")),
        USUARIO_DESCONOCIDO(2, bundle.getString("UsuarioNoReconocido"));

        private static final Map<Integer, SALIDA_TYPE_2> lookup =
                new HashMap<Integer, SALIDA_TYPE_2>();

        static {
            for (SALIDA_TYPE_2 s : EnumSet.allOf(SALIDA_TYPE_2.class)) {
                lookup.put(s.getCode(), s);
            }
        }
        private int code;
        private String displayName;

        public String getDisplayName() {
            return displayName;
        }

        private SALIDA_TYPE_2(int code, String dispname) {
            this.code = code;
            this.displayName = dispname;
        }

        public int getCode() {
            return code;
        }

        public static SALIDA_TYPE_2 get(int code) {
            return lookup.get(code);
        }
    }

    public enum AUX_TYPE {

        /**
         * NINGUNA uses a literal text, while the other two display names come from the bundle.
         */
        NINGUNA(1, "---"), PUERTA_ABIERTA_FORZADA(2, bundle.getString("AlarmaDePuerta")), CODIGO_NO_CONOCIDO(3, bundle.getString("USUARIO_NO_VÁLIDO"));
        private static final Map<Integer, AUX_TYPE> lookup =
                new HashMap<Integer, AUX_TYPE>();

        static {
            for (AUX_TYPE s : EnumSet.allOf(AUX_TYPE.class)) {
                lookup.put(s.getCode(), s);
            }
        }
        private int code;
        private String displayName;

        public String getDisplayName() {
            return displayName;
        }

        private AUX_TYPE(int code, String dispname) {
            this.code = code;
            this.displayName = dispname;
        }

        public int getCode() {
            return code;
        }

        public static AUX_TYPE get(int code) {
            return lookup.get(code);
        }

        /**
         * getIndices and getValores return parallel arrays in the same constant order, so index i
         * in one matches index i in the other. A new constant has to be added to both in the same
         * place.
         */
        public static int[] getIndices() {
            return new int[]{NINGUNA.code, PUERTA_ABIERTA_FORZADA.code, CODIGO_NO_CONOCIDO.code};
        }

        public static String[] getValores() {
            return new String[]{NINGUNA.displayName, PUERTA_ABIERTA_FORZADA.displayName, CODIGO_NO_CONOCIDO.displayName};
        }
    }

    public enum LONG_TECLADO {

        /**
         * Loads the same bundle path directly instead of through the shared field. Codes 4 and 6
         * are the only lengths setLongCodigoTeclado accepts.
         */
        CUATRO(4, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("CUATRO")), SEIS(6, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("SEIS"));
        private static final Map<Integer, LONG_TECLADO> lookup =
                new HashMap<Integer, LONG_TECLADO>();

        static {
            for (LONG_TECLADO s : EnumSet.allOf(LONG_TECLADO.class)) {
                lookup.put(s.getCode(), s);
            }
        }
        private int code;
        private String displayName;

        public String getDisplayName() {
            return displayName;
        }

        private LONG_TECLADO(int code, String dispname) {
            this.code = code;
            this.displayName = dispname;
        }

        public int getCode() {
            return code;
        }

        public static LONG_TECLADO get(int code) {
            return lookup.get(code);
        }

        public static int[] getIndices() {
            return new int[]{CUATRO.code, SEIS.code};
        }

        public static String[] getValores() {
            return new String[]{CUATRO.displayName, SEIS.displayName};
        }
    }

    /**
     * Asks the view service for the users of this reader by idLector, not getId, and counts them;
     * a null list counts as 0.
     */
    public int getNumUsr() {
        List<Usuario> listusr = srvVis.obtenerUsuariosLector(this.lect.getIdLector());

        if(listusr==null)
            return 0;

        return listusr.size();
    }
    /**
     * Starts from the same count and, only when the raw stored class code is 1, subtracts one for
     * a true trades flag and one for a true blocked flag. Example: 10 users with both flags true
     * give 8. The test uses the stored code, not getClase, so under versions other than 1 a stored
     * 1 reads as CLASS3 but still takes this path.
     */
    public int getNumUsrProp() {
        List<Usuario> listusr = null;

        listusr = srvVis.obtenerUsuariosLector(this.lect.getIdLector());

        if(listusr==null)
            return 0;

        int nUsuarios = listusr.size();
        if(lect.getClase()==1)
        {
            if(lect.getTrades())
                nUsuarios--;

            if(lect.getBlocked())
                nUsuarios--;
        }
        return nUsuarios;
    }

    /**
     * Clears the parametrosSincronizados flag, saves the entity and refreshes the sections view.
     * Callers invoke it after their own save, so the entity is written twice. The refresh sits
     * after the try block and runs even when this save fails.
     */
    private void marcarParametrosNoSincrYGuardar() {
        this.lect.setParametrosSincronizados(false);
        try {
            srvLec.edit(this.lect);
        } catch (NonexistentEntityException ex) {
            logger.error("[marcarParametrosNoSincrYGuardar]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[marcarParametrosNoSincrYGuardar]:: Error obtenido:", ex);
        }
        RedLectoresTopComponent.getDefault().refreshSecciones();
    }

    /**
     * Codes run from 0 to 10 in declaration order, so each code equals its constant's position in
     * the getIndices and getValores arrays.
     */
    public enum State {

        STATE_INIT_SYS(0, bundle.getString("STATE_INIT_SYS")),
        STATE_NOTSTARTED(1, bundle.getString("STATE_NOTSTARTED")),
        STATE_IDLE(2, bundle.getString("STATE_IDLE")),
        STATE_PROG(3, bundle.getString("STATE_PROG")),
        STATE_UNLOCK(4, bundle.getString("STATE_UNLOCK")),
        STATE_TRADES(5, bundle.getString("STATE_TRADES")),
        STATE_TEST(6, bundle.getString("STATE_TEST")),
        STATE_LOCKED(7,bundle.getString("STATE_LOCKED")),
        STATE_SECURITY(8, bundle.getString("STATE_SECURITY")),
        STATE_CLASSIII(9, bundle.getString("STATE_CLASSIII")),
        STATE_LAST(10, bundle.getString("STATE_LAST")),;

        private final int code;
        private final String displayName;

        // Static map for lookup by code
        private static final Map<Integer, State> lookup = new HashMap<Integer, State>();

        // Compile the map, only needs to be done once
        static {
            for (State s : EnumSet.allOf(State.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        public static State get(int code) {
            return lookup.get(code);
        }

        private State(int code, String disp) {
            this.code = code;
            this.displayName = disp;
        }

        public final int getCode() {
            return code;
        }

        public final String getDisplayName() {
            return displayName;
        }

        public static int[] getIndices() {
            return new int[]{STATE_INIT_SYS.code, STATE_NOTSTARTED.code, STATE_IDLE.code, STATE_PROG.code,
                        STATE_UNLOCK.code, STATE_TRADES.code, STATE_TEST.code, STATE_LOCKED.code, STATE_SECURITY.code,STATE_CLASSIII.code,STATE_LAST.code};
        }

        public static String[] getValores() {
            return new String[]{STATE_INIT_SYS.displayName, STATE_NOTSTARTED.displayName, STATE_IDLE.displayName,STATE_PROG.displayName,
                    STATE_UNLOCK.displayName, STATE_TRADES.displayName, STATE_TEST.displayName, STATE_LOCKED.displayName, STATE_SECURITY.displayName, STATE_CLASSIII.displayName,STATE_LAST.displayName};
        }
    }

    /**
     * Codes 0 and 1 are the values shown in the property UI; getClase and setClase translate them
     * to the stored codes, which are 1 and 3 under version 1.
     */
    public enum ClassType {

        CLASS1(0, bundle.getString("CLASE_I")),
        CLASS3(1, bundle.getString("CLASE_III"));
        private final int code;
        private final String displayName;
        private static final Map<Integer, ClassType> lookup = new HashMap<Integer, ClassType>();

        static {
            for (ClassType s : EnumSet.allOf(ClassType.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        /**
         * getClase only passes 0 or 1 here, so it always gets a constant back.
         */
        public static ClassType get(int code) {
            return lookup.get(code);
        }

        private ClassType(int code, String disp) {
            this.code = code;
            this.displayName = disp;
        }

        public final int getCode() {
            return code;
        }
        public static int[] getIndices() {
            return new int[]{CLASS1.code, CLASS3.code};
        }

        public static String[] getValores() {
            return new String[]{CLASS1.displayName, CLASS3.displayName};
        }
    }

    }
