/*
 * Contract for a protocol that reports its name and version, is bound to an FrmxDriver as its
 * transport and can switch incidence reporting on or off.
 */
package com.bravoto.core;

public interface FrmxProtocol {

    String getVersion();

    String getName();

    void setDriver(FrmxDriver driver) ;

    FrmxDriver getDriver();

    void setIncidences(boolean active);
}
