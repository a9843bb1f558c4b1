/*
 * Holds the counts from one reader's synchronisation and renders them as an HTML list fragment for
 * a report. Each constructor first sets every counter to zero, the reader name to empty and the
 * error flag to false. Values are then supplied through the full constructor or the setters before
 * getResumen reads them.
 */
package com.bravoto.fingerprint.workers;

import com.bravoto.utils.l10n.BaseL10nUtils;

import java.util.ResourceBundle;

/**
 * Almacena los datos de la sincronización de un lector, para poder mostrar un informe de la sincronización
 * 
 */
public class SyncronizationResult{

    private String Lector;
    private int numImportados;
    private int numReencontrados;
    private int numBorrados;
    private int numEnviados;
    private int numBorradosLocal;
    private int numUsrActualizados;
    private boolean errores;
    /**
     * Loaded once per instance. getResumen takes every label from this bundle, so a missing key
     * there makes it throw MissingResourceException.
     */
    private java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/bravoto/fingerprint/auxiliar/Bundle");

    public SyncronizationResult(){
        this.Lector = "";
        this.numImportados = 0;
        this.numReencontrados = 0;
        this.numBorrados = 0;
        this.numEnviados = 0;
        this.numUsrActualizados = 0;
        this.numBorradosLocal = 0;
        this.errores = false;
    }

    public SyncronizationResult(String Lector){
        // Chaining to this() keeps the counters at their zero defaults, so only the name needs
        // setting.
        this();
        this.Lector = Lector;
    }

    /**
     * After this() sets the defaults, the arguments overwrite the counters in field order:
     * imported, re-found, deleted, sent, deleted locally, updated, then the error flag.
     */
    public SyncronizationResult(String Lector, int importados, int reencontrados, int borrados, int enviados, int borradoslocal, int usactualizados, boolean errores){
        this();
        this.Lector = Lector;
        this.numImportados = importados;
        this.numReencontrados = reencontrados;
        this.numBorrados = borrados;
        this.numEnviados = enviados;
        this.numBorradosLocal = borradoslocal;
        this.numUsrActualizados = usactualizados;
        this.errores = errores;
    }

    public int getNumReencontrados() {
        return numReencontrados;
    }

    public void setNumReencontrados(int numReencontrados) {
        this.numReencontrados = numReencontrados;
    }

    public int getNumBorradosLocal() {
        return numBorradosLocal;
    }

    public void setNumBorradosLocal(int numBorradosLocal) {
        this.numBorradosLocal = numBorradosLocal;
    }

    public String getLector() {
        return Lector;
    }

    public void setLector(String Lector) {
        this.Lector = Lector;
    }

    public int getNumBorrados() {
        return numBorrados;
    }

    public void setNumBorrados(int numBorrados) {
        this.numBorrados = numBorrados;
    }

    public int getNumEnviados() {
        return numEnviados;
    }

    public void setNumEnviados(int numEnviados) {
        this.numEnviados = numEnviados;
    }

    public boolean getErrores() {
        return errores;
    }

    public void setErrores(boolean errores) {
        this.errores = errores;
    }

    public int getNumImportados() {
        return numImportados;
    }

    public void setNumImportados(int numImportados) {
        this.numImportados = numImportados;
    }

    public int getNumUsrActualizados() {
        return numUsrActualizados;
    }

    public void setNumUsrActualizados(int numUsrActualizados) {
        this.numUsrActualizados = numUsrActualizados;
    }

    /**
     * Builds one LI element holding the reader name and a nested UL without bullets, with one line
     * per counter and the error flag shown as a localised yes or no. For a reader named Puerta
     * with 3 imported users, the output starts with <LI>, the lector label and ": Puerta", then
     * <UL style='list-style-type:none'><LI>, the imported label and ": 3</LI>", and ends with
     * </UL></LI>. Each fragment closes its own LI, so several results can be concatenated in
     * sequence.
     */
    public String getResumen(){
        String resumen = "";
            resumen+="<LI>"+bundle.getString("lector")+": "+Lector;
            resumen+="<UL style='list-style-type:none'>";
            resumen+="<LI> "+bundle.getString("UsuariosImportados")+": "+numImportados+"</LI>";
            resumen+="<LI> "+bundle.getString("UsuariosReencontrados")+": "+numReencontrados+"</LI>";
            resumen+="<LI> "+bundle.getString("UsuariosBorrados")+": "+numBorrados+"</LI>";
            resumen+="<LI> "+bundle.getString("UsuariosEnviados")+": "+numEnviados+"</LI>";
            resumen+="<LI> "+bundle.getString("UsuariosBorradosApp")+": "+numBorradosLocal+"</LI>";
            resumen+="<LI> "+bundle.getString("UsuariosActualizadosLec")+": "+numUsrActualizados+"</LI>";
            resumen+="<LI> "+bundle.getString("Errores")+": "+BaseL10nUtils.booleanToL10nYesNo(errores)+"</LI>";
            resumen+="</UL></LI>";
        return resumen;
    }
}
