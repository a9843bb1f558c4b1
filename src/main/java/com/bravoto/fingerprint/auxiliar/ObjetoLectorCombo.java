/*
 * Holds a reader's id and connection string for a selection list, where toString shows "Lector "
 * followed by the id.
 */
package com.bravoto.fingerprint.auxiliar;

public class ObjetoLectorCombo {
    
    private int idLector;
    private String nombreAMostrar;
    private String connString;

    /**
     * The label is built once here, so later setIdLector calls leave toString unchanged.
     */
    public ObjetoLectorCombo(int idLect, String conn) {
        this.idLector = idLect;
        this.connString = conn;
        this.nombreAMostrar = "Lector " + idLector;
    }

    public String getConnString() {
        return connString;
    }

    public void setConnString(String connString) {
        this.connString = connString;
    }

    

    public int getIdLector() {
        return idLector;
    }

    public void setIdLector(int idLector) {
        this.idLector = idLector;
    }

    @Override
    public String toString() {
        return this.nombreAMostrar;
    }
    
    
    
    /**
     * Two entries match when their ids and connection strings are equal; null gives false.
     */
    public boolean equals (ObjetoLectorCombo otro){
        if (otro==null) return false;
        if (otro.getIdLector() == this.idLector && otro.getConnString().equals(this.connString) ) return true;
        return false;
    }
    
}
