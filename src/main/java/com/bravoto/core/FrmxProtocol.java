package com.bravoto.core;

public interface FrmxProtocol {

    String getVersion();

    String getName();

    void setDriver(FrmxDriver driver) ;
}
