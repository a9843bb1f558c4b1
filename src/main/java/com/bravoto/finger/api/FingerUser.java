/*
 * Holds one user's personal fields and two fingerprint blobs for a FingerReaderProject, and keeps
 * them in step with the database and the UI. Most setters first write the whole user through
 * project.updateUser, unless setBBDDUpdate(false) has turned that off. They then fire a
 * property-change event to the registered listeners and refresh every installed reader entry whose
 * global id equals NID. The fingerprint getters never hand back a null field; they substitute an
 * empty SerialBlob, and the has… checks read lengths from it. isCAC looks the user up again
 * through UsuarioService to decide which project check applies.
 */
package com.bravoto.finger.api;

import com.bravoto.core.FrmxUser;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialException;

import org.openide.util.Exceptions;

public class FingerUser extends FrmxUser {

    /**
     * Matched against each reader entry's getnGlobalID in fire and used as the lookup key in
     * isCAC.
     */
    private int NID; // id global interno del usuario en base de datos

    private String SNAME = "";
    private String APELLIDOS = "";

    private String STEL = "";
    private int SIDENTIFIER = 0;
    private String SMEMO = "";

    /**
     * A null blob means no data is stored; the getters replace it with an empty SerialBlob rather
     * than returning null.
     */
    private Blob BFINGER1 = null;
    private Blob BFINGER2 = null;
    /**
     * Synchronized list, so add, remove and the single toArray call in fire each run atomically.
     */
    private List listeners = Collections.synchronizedList(new LinkedList());
    /**
     * When this collection holds any reader, getsLectores lists it and ignores lectoresDB.
     */
    public Collection<FingerReader> lectores = new ArrayList<FingerReader>();
    public Collection<String> lectoresDB = new ArrayList<String>();
    public FingerReaderProject project;

    /**
     * Gates the database write in UpdateUser; setBBDDUpdate changes it.
     */
    private boolean updatable = true;


    public boolean isUpdatable() {
        return updatable;
    }

    private boolean createnextuser = false;

    public boolean isCreatenextuser() {
        return createnextuser;
    }

    public void setCreatenextuser(boolean createnextuser) {
        this.createnextuser = createnextuser;
    }


    public FingerUser(FingerReaderProject project) {

        this.project = project;
    }

    /**
     * Devulve Blob con lot datos de la huella 1.
     * Si no hay datos, este metodo devuelve un Blob con un vector de bytes
     * vacio, o null si no se puede crear el objeto SerialBlob
     *
     * @return
     */
    public Blob getBFINGER1() {

        // A new empty SerialBlob is built on each call while the field is null, so callers get
        // null only if that construction throws.
        if (BFINGER1 == null) {
            try {
                return new SerialBlob(new byte[0]);
            } catch (SerialException ex) {
                return null;
            } catch (SQLException ex) {
                return null;
            }
        }
        return BFINGER1;
    }

    public boolean hasFinger1defined() {
        
        // True only when the blob is exactly 776 bytes long; an empty or differently sized blob,
        // or a null from the getter, gives false.
        SerialBlob blobtemp = (SerialBlob) getBFINGER1();
        if (blobtemp != null) {

            try {
                if (blobtemp.length() == 776) {
                    return true;
                } else {
                    return false;
                }
            } catch (SerialException ex) {
                Exceptions.printStackTrace(ex);
                return false;
            }
        }
        return false;
    }

    public boolean hasFinger2defined() {
        
        // Same test as hasFinger1defined, but the second fingerprint must be exactly 388 bytes.
        SerialBlob blobtemp = (SerialBlob) getBFINGER2();
        if (blobtemp != null) {

            try {
                if (blobtemp.length() == 388) {
                    return true;
                } else {
                    return false;
                }
            } catch (SerialException ex) {
                Exceptions.printStackTrace(ex);
                return false;
            }
        }
        return false;
    }


   
    
    public boolean isCAC() {
        
            // para considerar cambios si es proximidad o teclado
            // se toma el numero de usuario
            //se buscan los datos en estas dos tablas  y se compara
        if (!project.errormysql) {
            // Reached only while project.errormysql is false; otherwise isCAC answers false with
            // no lookup.
            boolean existe = false;
            UsuarioService srvUsu = CentralLookup.getDefault().lookup(UsuarioService.class);
            Usuario usuario = srvUsu.findUserbyId(this.getNID());
            // Precedence: a non-empty proximity code is checked with flag true, else a non-empty
            // keypad code with flag false, else the numeric identifier as text, e.g. 42 becomes
            // "42", through the finger-only check.
            if (usuario.getCodigoProximidad() != null && !usuario.getCodigoProximidad().equals("")) 
                existe = project.existsUserCAC_light(usuario.getCodigoProximidad(), true);
            else if (usuario.getCodigoTeclado() != null && !usuario.getCodigoTeclado().equals("")) 
                existe = project.existsUserCAC_light(usuario.getCodigoTeclado(), false);
            else existe = project.existsOnlyFingerUserCAC_light(String.valueOf(usuario.getIdentificador()));            
            
            return existe;
        }

        return false;

    }

    public boolean hasBFINGER1() {
        
        Blob b = getBFINGER1();
        if (b != null) {
            try {
                // Any non-empty blob counts here, unlike hasFinger1defined, which also demands an
                // exact length.
                if (((SerialBlob) b).length() <= 0) {
                    return false;
                } else {
                    return true;
                }
            } catch (SQLException ex) {
                Exceptions.printStackTrace(ex);
                return false;
            }
        }
        return false;
    }

    public boolean hasBFINGER2() {
        
        Blob b = getBFINGER2();
        if (b != null) {
            try {
                if (((SerialBlob) b).length() <= 0) {
                    return false;
                } else {
                    return true;
                }
            } catch (SQLException ex) {
                Exceptions.printStackTrace(ex);
                return false;
            }
        }
        return false;
    }

    public void setBFINGER1(Blob BFINGER1) {
        this.BFINGER1 = BFINGER1;
    }

    public Blob getBFINGER2() {

        if (BFINGER2 == null) {
            try {
                return new SerialBlob(new byte[0]);
            } catch (SerialException ex) {
                return null;
            } catch (SQLException ex) {
                return null;
            }
        }

        return BFINGER2;
    }



    public void setBFINGER2(Blob BFINGER2) {
        this.BFINGER2 = BFINGER2;
    }

    /**
     * Assigns fields directly, so building a user this way writes nothing to the database and
     * fires no events.
     */
    public FingerUser(FingerReaderProject project, int NID, String SNAME, String apellidos, String STEL, int SIDENTIFIER, String SMEMO, Blob BFINGER1, Blob BFINGER2) {
        this.project=project;
        this.NID = NID;
        this.SNAME = SNAME;
        this.APELLIDOS = apellidos;
        this.STEL = STEL;
        this.SIDENTIFIER = SIDENTIFIER;
        this.SMEMO = SMEMO;
        this.BFINGER1 = BFINGER1;
        this.BFINGER2 = BFINGER2;
    }

    public int getNID() {
        return NID;
    }

    /**
     * Joins entries with commas and no trailing comma: readers whose toString gives "R1" and "R2"
     * produce "R1,R2". Live readers win; lectoresDB is used only when lectores is empty, and both
     * empty give an empty string.
     */
    public String getsLectores() {
        String ret_value = "";
        int count = 0;

        if (lectores.size() > 0) {
            for (FingerReader reader : lectores) {
                if (count == (lectores.size() - 1)) {
                    ret_value += reader.toString();
                } else {
                    ret_value += reader.toString() + ",";

                }
                count++;
            }
        } else {

            for (String lectorDb : lectoresDB) {
                if (count == (lectoresDB.size() - 1)) {
                    ret_value += lectorDb;
                } else {
                    ret_value += lectorDb + ",";

                }
                count++;
            }

        }

        return ret_value;
    }

    /**
     * The new NID is already in place when UpdateUser runs, and fire then refreshes reader entries
     * matching the new id, not the old one.
     */
    public void setNID(int NID) {
        int oldnid = this.NID;
        this.NID = NID;
        UpdateUser();
        fire("NID", oldnid, NID);
    }

    public boolean isSpecial() {
        
        // Special identifiers are exactly 1001, 1002, 1003 and 1004.
        if (SIDENTIFIER == 1001) {
            return true;
        }
        if (SIDENTIFIER == 1002) {
            return true;
        }
        if (SIDENTIFIER == 1003) {
            return true;
        }
        if (SIDENTIFIER == 1004) {
            return true;
        }
        return false;
    }

    public boolean isNotUser() {
        
        boolean ret_value = false;

        // True for any identifier above 951 that is not special: 952 gives true, 951 gives false,
        // 1001 gives false.
        if (!isSpecial()) {
            if (SIDENTIFIER > 951) {
                ret_value = true;
            }
        }
        return ret_value;
    }

    public boolean isTradeorUnBlock() {
        
        // Only 1003 and 1004, a subset of the special identifiers.
        if (SIDENTIFIER == 1003) {
            return true;
        }
        if (SIDENTIFIER == 1004) {
            return true;
        }

        return false;
    }

    public int getSIDENTIFIER() {
        return SIDENTIFIER;
    }

    public void setSIDENTIFIER(int SIDENTIFIER) {
        int oldval = this.SIDENTIFIER;
        this.SIDENTIFIER = SIDENTIFIER;
        UpdateUser();
        fire("SIDENTIFIER", oldval, SIDENTIFIER);
    }

    public String getSMEMO() {
        return SMEMO;
    }

    /**
     * Persists the memo but, unlike the other personal-field setters, fires no change event.
     */
    public void setSMEMO(String SMEMO) {
        this.SMEMO = SMEMO;
        UpdateUser();
    }

    public String getSNAME() {
        return SNAME;
    }

    public void setSNAME(String SNAME) {
        String oldname = this.SNAME;
        this.SNAME = SNAME;
        UpdateUser();
        fire("SNAME", oldname, SNAME);
    }
    
    public String getAPELLIDOS() {
        return APELLIDOS;
    }
    
    public void setAPELLIDOS(String APELLIDOS) {
        String old = this.APELLIDOS;
        this.APELLIDOS = APELLIDOS;
        UpdateUser();
        fire("APELLIDOS", old, APELLIDOS);
    }

    

    public String getSTEL() {
        return STEL;
    }

    public void setSTEL(String STEL) {
        String oldtel = this.STEL;
        this.STEL = STEL;
        // Here listeners are notified before the database write, the reverse of the order in the
        // other setters.
        fire("STEL", oldtel, STEL);
        UpdateUser();
    }

    private void UpdateUser() {
        // An SQLException from the project is printed and swallowed, so the in-memory field keeps
        // its new value even when the write fails.
        if (updatable) {
            try {

                project.updateUser(this, true);
            } catch (SQLException ex) {
                Exceptions.printStackTrace(ex);
            }
        }

    }

    @Override
    public String toString() {
        // Uses the raw first name and id, e.g. name "A" and NID 7 give "A - 7"; surnames are left
        // out.
        return this.getSNAME() + " - " + this.getNID();
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        listeners.add(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        listeners.remove(pcl);
    }

    private void fire(String propertyName, Object old, Object nue) {
        //Passing 0 below on purpose, so you only synchronize for one atomic call:
        PropertyChangeListener[] pcls = (PropertyChangeListener[]) (PropertyChangeListener[]) listeners.toArray(new PropertyChangeListener[0]);
        for (int i = 0; i < listeners.size(); i++) {
            pcls[i].propertyChange(new PropertyChangeEvent(this, propertyName, old, nue));
        }

        // After the listeners, every finger entry on every installed reader whose global id equals
        // the current NID gets updateName, for every property fired.
        Collection<FingerReader> fingerReaders = this.project.getInstallReaders();

        for (FingerReader reader : fingerReaders) {
            for (int i = 0; i < reader.FingerSize(); i++) {

                if (reader.FingerGet(i).getnGlobalID() == this.getNID()) {

                    reader.FingerGet(i).updateName();
                }

            }
        }

    }
    /**
     * Only stored and returned by this class; nothing in it reads the value.
     */
    private boolean directinsertion = true;

    public void setBBDDUpdate(boolean b) {
        updatable = b;
    }

    public void setDirectInsertion(boolean directinsertion) {
        this.directinsertion = directinsertion;
    }

    public boolean getDirectInsertion() {
        return this.directinsertion;
    }

    /**
     * Devuelve el usuario formado por el nombre y los apellidos
     * @return
     */
    public String getFullName() {
        // Appends the surname untrimmed after one space when it has any non-blank text: "A" with "
        // B" gives "A  B"; a null or blank surname leaves just the name.
        String apellidos = getAPELLIDOS();
        String fullName = getSNAME();        
        if(apellidos!=null && !"".equals(apellidos.trim())){
            fullName = fullName + " " + apellidos;
        }
        return fullName;

    }
}
