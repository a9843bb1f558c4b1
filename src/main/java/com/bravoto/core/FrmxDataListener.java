/*
 * Callback that the drivers call with each chunk of bytes they receive, passed as the array given
 * to DataEvent.
 */
package com.bravoto.core;

public interface FrmxDataListener {

    void DataEvent(byte[] data);

}
