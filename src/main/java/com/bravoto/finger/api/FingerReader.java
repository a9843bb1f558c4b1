/*
 * Models one reader device: its settings (times, address, class, global flags, fingers per user),
 * firmware and boot strings, a sync flag parsed from metadata, and the Finger records it holds.
 * Device actions such as buzz, reset and mode change go through the attached FingerReaderProtocol,
 * set with setProtocolo. Range-checked setters reject bad input with a NetBeans message dialog and
 * otherwise report the change through fire. Name and reader-flag changes are also pushed to the
 * main open project.
 */
package com.bravoto.finger.api;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.protocol.FingerReaderProtocol;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public class FingerReader {

    /**
     * Equal only when obj is exactly a FingerReader (not a subclass), the ids match and both
     * protocols' driver unique identifiers match ignoring case. For example, two readers with id 5
     * whose identifiers are "AB" and "ab" are equal. Both protocols must be set whenever the ids
     * match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == FingerReader.class) {
            FingerReader toCompare = (FingerReader) obj;

            if (toCompare.getId() == this.getId()) {
                if (toCompare.protocolo.getDriver().getUniqueIdentifier().equalsIgnoreCase(protocolo.getDriver().getUniqueIdentifier())) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Returning id keeps hashCode consistent with equals, since equal readers always share an id.
     */
    @Override
    public int hashCode() {
        return id;
    }

    private String name;
    private String boot_compile;
    private String boot_download;
    private String serv_version;
    private String serv_compile;
    private String serv_download;
    /**
     * Public and also set by setMetadata; stays true unless metadata carries a SINCRO entry whose
     * value is not "true".
     */
    public boolean sincronizable;

    private String metadata;
    private boolean selected;
    /**
     * Used only by setChosen; unlike fire, it drops events whose old and new values are equal.
     */
    private PropertyChangeSupport propertyChangeSupport;

    public String getName() {
        return name;
    }

    /**
     * Stores the name first so the project update reads the new value. When a main project is open
     * it must be a FingerReaderProject and protocolo must be set, or the cast or getDriver call
     * throws. No event is fired for a rename.
     */
    public void setName(String name) {

        this.name = name;
        if (OpenProjects.getDefault().getMainProject() != null) {
            FingerReaderProject project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();
            project.updateReader(this, this.protocolo.getDriver(), this.isReader(), this.getName(), false);
        }
    }

    /**
     * Rebuilds the string from the sync flag alone, not from the stored metadata text; passing the
     * result back to setMetadata restores the same flag.
     */
    public String getMetadata() {

        String ret_value = "";
        ret_value = "SINCRO=" + sincronizable;
        return ret_value;
    }

    /**
     * Splits on ";" and reads every entry starting with "SINCRO"; the last one wins. Example:
     * "A=1;SINCRO=false" gives false, while "A=1" gives true because no entry was found. A SINCRO
     * entry without "=" and a value makes datav[1] throw ArrayIndexOutOfBoundsException, and a
     * null md throws at split.
     */
    public void setMetadata(String md) {
        metadata = md;
        boolean found_sincro = false;
        String[] aMetad = metadata.split(";");
        for (int i = 0; i < aMetad.length; i++) {
            if (aMetad[i].startsWith("SINCRO")) {
                found_sincro = true;
                String[] datav = aMetad[i].split("=");
                // Any value other than true, in any letter case, counts as false.
                if (datav[1].toUpperCase().equalsIgnoreCase("TRUE")) {
                    sincronizable = true;
                } else {
                    sincronizable = false;
                }
            }
        }
        if (!found_sincro) {
            sincronizable = true;
        }
    }

    public boolean isSincronizable() {
        return this.sincronizable;
    }

    @Override
    public String toString() {

        return this.getName();
    }

    public void setServVersion(String serv_version) {
        this.serv_version = serv_version;
    }

    public String getServVersion() {
        return serv_version;
    }

    public void setServCompile(String serv_compile) {
        this.serv_compile = serv_compile;
    }

    public String getServCompile() {
        return serv_compile;
    }

    /**
     * Returns 951 when the reader stores one finger per user and 634 for any other setting.
     */
    public int getMaxUsernumber() {
        if (getFinger_per_user() == 1) {
            return 951;
        } else {
            return 634;
        }

    }

    public void setServDownload(String serv_download) {
        this.serv_download = serv_download;
    }

    public String getServDownload() {
        return serv_download;
    }

    /**
     * Linear scan comparing each record's nGlobalID with the user's NID; true on the first match.
     */
    public boolean existUser(FingerUser fru1) {

        for (Finger fi : this.fingers) {
            if (fi.getnGlobalID() == fru1.getNID()) {
                return true;

            }
        }
        return false;
    }

    /**
     * Same scan as existUser, but returns the first matching record, or null when the user has
     * none on this reader.
     */
    public Finger getFingerforUser(FingerUser fru1) {

        for (Finger fi : this.fingers) {
            if (fi.getnGlobalID() == fru1.getNID()) {
                return fi;

            }
        }
        return null;
    }

    public void ReMoveFinger(Finger f) {
        this.fingers.remove(f);
    }

    public void AddFinger(Finger fgri) {
        this.fingers.add(fgri);
    }

    public void FingersClear() {
        this.fingers.clear();
    }

    public int FingerSize() {
        return this.fingers.size();
    }

    public Finger FingerGet(int i) {
        return this.fingers.get(i);
    }

    /**
     * Only true is forwarded to the protocol, which must then be set; false does nothing.
     */
    public void ChangeMode(boolean b) {

        if (b) {
            protocolo.ChangeMode(this, b);
        }
    }

    /**
     * Auxiliary output types, each with a device code and a display name read from the Bundle when
     * the enum first loads.
     */
    public enum AUX_TYPE {

        OTHER(0, "---"),
        OPEN_DOOR(1, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("PUERTA_ABIERTA")),
        ALARM_INTIM(2, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ALARMA_INTIMIDACIÓN")),
        USER_NO_VALID(3, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIO_NO_VÁLIDO"));

        private int code;
        private String displayName;

        public String getDisplayName() {
            return this.displayName;
        }
        /**
         * Filled once all constants exist; get returns null for any code outside 0 to 3, e.g.
         * get(7).
         */
        private static final Map<Integer, AUX_TYPE> lookup = new HashMap<Integer, AUX_TYPE>();

        static {
            for (AUX_TYPE s : EnumSet.allOf(AUX_TYPE.class)) {
                lookup.put(s.getCode(), s);
            }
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
    }

    public void setBootDownload(String boot_download) {
        this.boot_download = boot_download;
    }

    public String getBootDownload() {
        return boot_download;
    }

    public String getBootCompile() {
        return boot_compile;
    }

    public void setBootCompile(String boot_compile) {
        this.boot_compile = boot_compile;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    /**
     * Package-private: code in this package can change these fields directly, bypassing the
     * setters' range checks and events.
     */
    int id;
    int position;
    boolean db_no_pc;
    int user_number;
    int net_address;
    int class_type;
    int M1_global;
    int M2_global;
    int TR_global;
    int UN_global;
    int open_time;
    int sensor_time;
    int aux_time;
    int finger_per_user;
    /**
     * Starts as OTHER; the full constructor overwrites it with its argument.
     */
    AUX_TYPE aux_type = AUX_TYPE.OTHER;
    boolean reader = false;

    /**
     * Listeners reached by fire; synchronized so that registration does not race with fire's
     * snapshot.
     */
    private List listeners = Collections.synchronizedList(new LinkedList());
    String firmversion = "x.x";

    public String getFirmversion() {
        return firmversion;
    }

    public void setFirmversion(String firmversion) {
        this.firmversion = firmversion;
    }

    public boolean isReader() {
        return reader;
    }

    /**
     * Registers in both lists, so a listener gets events from fire and "chosen" events. Both
     * constructors create propertyChangeSupport, so it is never null here.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        listeners.add(pcl);
        propertyChangeSupport.addPropertyChangeListener(pcl);

    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        listeners.remove(pcl);
        propertyChangeSupport.removePropertyChangeListener(pcl);
    }

    /**
     * Stores the flag before updating the project so updateReader sees the new isReader value,
     * then fires "reader" even when the value did not change. Same project and protocolo
     * preconditions as setName.
     */
    public void setReader(boolean reader) {
        boolean oldreader = this.reader;
        this.reader = reader;
        if (OpenProjects.getDefault().getMainProject() != null) {
            FingerReaderProject project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();
            project.updateReader(this, this.protocolo.getDriver(), this.isReader(), this.getMetadata(), false);
        }
        fire("reader", oldreader, reader);
    }
    /**
     * Finger records in insertion order; AddFinger does not check for duplicates.
     */
    private List<Finger> fingers = new ArrayList<Finger>();
    /**
     * ResetParams and Buzz check this for null; setName, setReader, equals and ChangeMode call
     * through it directly.
     */
    public FingerReaderProtocol protocolo;

    /**
     * @return the trade_open
     */
    public boolean isTrade_open() {
        return trade_open;
    }

    /**
     * @param trade_open the trade_open to set
     */
    public void setTrade_open(boolean trade_open) {
        this.trade_open = trade_open;
    }
    private boolean trade_open = false;
    private boolean blocked = false;

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * Assigns every value as given, without the setters' range checks or events.
     */
    public FingerReader(int id, boolean db_no_pc, int user_number, int net_address, int class_type, int M1_global, int M2_global, int TR_global, int UN_global, int open_time, int sensor_time, int aux_time, int finger_per_user, AUX_TYPE aux_type) {
        this.id = id;
        this.db_no_pc = db_no_pc;
        this.user_number = user_number;
        this.net_address = net_address;
        this.class_type = class_type;
        this.M1_global = M1_global;
        this.M2_global = M2_global;
        this.TR_global = TR_global;
        this.UN_global = UN_global;
        this.open_time = open_time;
        this.sensor_time = sensor_time;
        this.aux_time = aux_time;
        this.finger_per_user = finger_per_user;
        this.aux_type = aux_type;
        this.propertyChangeSupport = new PropertyChangeSupport(this);

    }

    /**
     * Other settings keep Java defaults (0 or false), aux_type stays OTHER and firmversion stays
     * "x.x".
     */
    public FingerReader(int id) {

        this.id = id;
        this.propertyChangeSupport = new PropertyChangeSupport(this);
    }

    /**
     * Global flags are stored as ints; only 1 reads as true, so 0, 2 or -1 all read false.
     */
    public boolean getM1_global() {
        return M1_global == 1;
    }

    public boolean getM2_global() {
        return M2_global == 1;
    }

    public boolean getTR_global() {
        return TR_global == 1;
    }

    public boolean getUN_global() {
        return UN_global == 1;
    }

    public int getAux_time() {
        return aux_time;
    }

    /**
     * Accepts 0 to 99. A value of 100, for example, shows a dialog and leaves the field unchanged
     * with no event.
     */
    public void setAux_time(int aux_time) {
        int old_value = this.aux_time;
        if (aux_time >= 0 & aux_time < 100) {
            this.aux_time = aux_time;
            this.fire("Aux_time", old_value, aux_time);
        } else {
            NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("VALOR_NO_COMPRENDIDO_ENTRE_0_Y_995"));
            DialogDisplayer.getDefault().notify(d);
        }

    }

    public AUX_TYPE getAux_type() {
        return aux_type;
    }

    public void setAux_type(AUX_TYPE aux_type) {
        AUX_TYPE old_value = this.aux_type;
        if (aux_time >= 0 & aux_time < 100) {
            this.aux_type = aux_type;
            this.fire("Aux_type", old_value, aux_type);
        } else {
            NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("VALOR_NO_COMPRENDIDO_ENTRE_0_Y_3"));
            DialogDisplayer.getDefault().notify(d);
        }

    }

    public int getClass_type() {
        return class_type;
    }

    public void setClass_type(int class_type) {
        this.class_type = class_type;
    }

    public boolean isDb_no_pc() {
        return db_no_pc;
    }

    public void setDb_no_pc(boolean db_no_pc) {
        this.db_no_pc = db_no_pc;
    }

    public int getFinger_per_user() {
        return finger_per_user;
    }

    /**
     * Accepts only 1 or 2, which also selects the result of getMaxUsernumber; 0 or 3 shows a
     * dialog and changes nothing.
     */
    public void setFinger_per_user(int finger_per_user) {
        int old_value = this.finger_per_user;
        if (finger_per_user > 0 & finger_per_user < 3) {
            this.finger_per_user = finger_per_user;
            this.fire("Finger_per_user", old_value, finger_per_user);
        } else {
            NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("VALOR_NO_COMPRENDIDO_ENTRE_1_Y_2"));
            DialogDisplayer.getDefault().notify(d);
        }
    }

    public int getNet_address() {
        return net_address;
    }

    public void setNet_address(int net_address) {
        this.net_address = net_address;
    }

    public int getOpen_time() {
        return open_time;
    }

    /**
     * Accepts 1 to 99, so unlike aux_time and sensor_time a zero value is rejected.
     */
    public void setOpen_time(int open_time) {
        int old_value = this.open_time;
        int number = open_time;
        if (number > 0 & number < 100) {
            this.open_time = open_time;
            this.fire("Open_time", old_value, open_time);
        } else {
            NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("VALOR_NO_COMPRENDIDO_ENTRE_1_Y_995"));
            DialogDisplayer.getDefault().notify(d);
        }
    }

    public int getSensor_time() {
        return sensor_time;
    }

    public void setSensor_time(int sensor_time) {
        int old_value = this.sensor_time;
        if (sensor_time >= 0 & sensor_time < 100) {
            this.sensor_time = sensor_time;
            this.fire("Sensor_time", old_value, sensor_time);
        } else {
            NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("VALOR_NO_COMPRENDIDO_ENTRE_0_Y_995"));
            DialogDisplayer.getDefault().notify(d);
        }
    }

    public int getUser_number() {
        return user_number;
    }

    /**
     * No range check; listeners must match the event name "num_users_reader", which differs from
     * the field name.
     */
    public void setUser_number(int user_number) {
        int old_value = this.user_number;
        this.user_number = user_number;
        this.fire("num_users_reader", old_value, user_number);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProtocolo(FingerReaderProtocol protocolo) {
        this.protocolo = protocolo;
    }

    public void Trade(boolean b) {
    }

    /**
     * Snapshots the list so handlers may unregister during delivery and skips null entries. Events
     * are sent even when old equals new.
     */
    private void fire(String propertyName, Object old, Object nue) {
        PropertyChangeListener[] pcls = (PropertyChangeListener[]) (PropertyChangeListener[]) listeners.toArray(new PropertyChangeListener[0]);
        for (int i = 0; i < pcls.length; i++) {
            if (pcls[i] != null) {
                pcls[i].propertyChange(new PropertyChangeEvent(this, propertyName, old, nue));
            }
        }
    }

    /**
     * Returns false when no protocol is attached; otherwise returns the protocol's result for
     * deleting users and resetting parameters.
     */
    public boolean ResetParams() {
        if (this.protocolo != null) {
            return this.protocolo.DeleteUsersandResetReaderParam(this, false);
        } else {
            return false;
        }
    }

    /**
     * Does nothing when no protocol is attached.
     */
    public void Buzz() {
        if (this.protocolo != null) {
            this.protocolo.Buzz(this);
        }

    }

    /**
     * @return the selected
     */
    public boolean isChosen() {
        return selected;
    }

    /**
     * @param selected the selected to set
     */
    public void setChosen(boolean selected) {
        boolean oldValue = this.selected;
        this.selected = selected;
        propertyChangeSupport.firePropertyChange("chosen", oldValue, selected);
    }
}
