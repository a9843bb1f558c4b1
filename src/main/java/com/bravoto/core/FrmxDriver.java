/*
 * Abstract transport for exchanging raw bytes with equipment: subclasses open the link in connect,
 * send with write, report state through isConnected and release the link in close. Received bytes
 * flow the other way, pushed by the subclass to the single FrmxDataListener stored here. Each
 * subclass decides the meaning of the parameters it names in getParamList and accepts in setParam,
 * and also of its unique identifier and response timeout.
 */
package com.bravoto.core;

public abstract class FrmxDriver {

    public abstract boolean connect();
    public abstract String getUniqueIdentifier();

    public abstract void write(byte[] data);
    public abstract String[] getParamList();
    public abstract String toString();
    public abstract boolean isConnected();
    public abstract void setParam(String name, Object value);

    public FrmxDataListener dataListener;

    /**
     * Only one listener is kept, so each call replaces the previous one; the drivers check for
     * null before delivering, so passing null stops delivery.
     */
    public void addDataListener(FrmxDataListener lis) {
        dataListener = lis;
    }

    /** Número de ms que el protocolo tarda como máximo en obtener respuesta.
     * Se utilzia para evitar bucles infinitos durante la comunicación. Por
     * defecto, el protocolo se bloquea esperando respuesta durante infinitas
     * iteraciones; una llamada a este método ofrece la posiblidad de indicar
     * que se ha sobrepasado el tiempo máximo de respuesta. Debe implementarse
     * en las clases heredadas.
     * @return Int que indica el número de milisegundos que debe esperar para
     * considerar que se ha superado el tiempo de respuesta.
     */
    public abstract int getDefaultTimeOutResponse();

    public abstract void close();


}
