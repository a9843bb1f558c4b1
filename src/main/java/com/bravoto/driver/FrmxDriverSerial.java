/*
 * Serial-port driver built on the RXTX library. connect opens the port, applies the line settings
 * and registers this object for port events, after which serialEvent pushes every received chunk
 * to the data listener. write sends bytes in pieces of at most 100, and close releases the streams
 * and the port. The line settings live in fields that setParam changes by reflection and connect
 * applies, so they must be set before connecting.
 */
package com.bravoto.driver;

import com.bravoto.core.FrmxDriver;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

public class FrmxDriverSerial extends FrmxDriver implements SerialPortEventListener {

    private CommPortIdentifier portIdentifier;
    private SerialPort serialPort;
    /**
     * The defaults are 115200 baud, 8 data bits, even parity and 1 stop bit.
     */
    private int baudrate = 115200, databits = SerialPort.DATABITS_8, parity = SerialPort.PARITY_EVEN,
            stopbits = SerialPort.STOPBITS_1;
    private boolean connected = false;
    private final static ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/core/Bundle");

    private InputStream in = null;
    private OutputStream out = null;

    //Parametros de control de la cola....
    private static int SERIAL_BUFFER_SIZE = 1024 * 16;
    private static boolean DEBUG_QUEUE = false;
    /**
     * Milliseconds; used both as the receive timeout set on the port and as the value of
     * getDefaultTimeOutResponse.
     */
    private static int SERIAL_TIMEOUT = 200;


    public FrmxDriverSerial(CommPortIdentifier portIdentifier) {
        this.portIdentifier = portIdentifier;
    }

    /**
     * Keeps the first port whose name matches exactly; if none matches, portIdentifier stays null,
     * which toString and getType allow for.
     */
    public FrmxDriverSerial(String portName) {
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        while (ports.hasMoreElements()) {
            CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
            if (port.getName().equals(portName)) {
                this.portIdentifier = port;
                break;
            }
        }

    }

    public synchronized boolean connect() {
        RXTXPort serialPortTEMP = null;

            // A port owned by anyone, including this driver after an earlier connect, makes
            // connect return false, so a second call without close fails.
            if (portIdentifier.isCurrentlyOwned()){
                return false;
            }
            else {
                try {
                    if(in != null && out != null){
                        //Estaba conectado, de manera que no reifro los streams
                    }else{
                        in = null;
                        out = null;
                    }
                    
                    // Opens the port with its own name as the owner and waits up to 1000 ms for it
                    // to become free; connected is set right after and cleared again on the
                    // failure paths below.
                    serialPortTEMP = (RXTXPort) portIdentifier.open(portIdentifier.getName(), 1000);
                    connected = true;

                    if (serialPortTEMP instanceof SerialPort) {
                        serialPort = (SerialPort) serialPortTEMP;
                        // Reads the fields as they are at this moment, so values set through
                        // setParam after connecting apply only at the next connect.
                        serialPort.setSerialPortParams(baudrate, databits, stopbits, parity);
                        serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                        serialPort.enableReceiveTimeout(SERIAL_TIMEOUT);

                        in = serialPort.getInputStream();
                        out = serialPort.getOutputStream();

                        // Registering this object routes port events to serialEvent, and only
                        // data-available notifications are switched on. A second listener on the
                        // same port raises TooManyListenersException.
                        serialPort.addEventListener(this);
                        serialPort.notifyOnDataAvailable(true);
                    }
                    return true;
                } catch (TooManyListenersException ex) {
                    if (serialPortTEMP != null) serialPortTEMP.close();
                    connected = false;
                    return false;
                } catch (IOException ex) {
                    if (serialPortTEMP != null) serialPortTEMP.close();
                    connected = false;
                    return false;
                } catch (UnsupportedCommOperationException ex) {
                    if (serialPortTEMP != null) serialPortTEMP.close();
                    connected = false;
                    return false;
                } catch (PortInUseException ex) {
                    // open threw before connected was set and no port was opened, so the method
                    // only returns false.
                    return false;
                }
            }
    }

    public String getUniqueIdentifier() {
        return portIdentifier.getName();
    }

    /**
     * Data longer than 100 bytes is sent in flushed 100-byte pieces followed by the rest: 250
     * bytes go out as 100, 100 and 50, while 200 bytes end with an empty write. Each piece goes
     * through write again and takes the direct path because it is exactly 100 bytes. IOExceptions
     * are swallowed.
     */
    public void write(byte[] data) {
        int cnt;
        byte[] data100 = new byte[100];
        try {
            if(data.length > 100){
                cnt = 0;
                for(int i = 0; i < data.length/100; i++){
                    System.arraycopy(data, i*100, data100, 0, 100);
                    write(data100);
                    out.flush();
                    cnt++;
                }

                data100 = new byte[data.length - cnt*100];
                System.arraycopy(data, cnt*100, data100, 0, data.length - cnt*100);
                out.write(data100);
                out.flush();
            }else{
                out.write(data);
                out.flush();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * These names match the fields that setParam looks up by reflection.
     */
    public String[] getParamList() {
        return new String[]{"baudrate", "databits", "parity", "stopbits"};
    }

    public int getbaudrate(){
        return baudrate;
    }

    public String toString(){
        String port = "";
        if (portIdentifier != null) port = portIdentifier.getName();
        else port = ResourceBundle.getBundle("com/bravoto/comm/serial/Bundle").getString("SERIAL_PORT");
        return port;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Assigns valor to the field of the runtime class with that name; for the int settings valor
     * must be an Integer, as in setParam("baudrate", 9600). An unknown name or a wrong type is
     * ignored without notice.
     */
    public void setParam(String campo, Object valor){
        try {
            Field field = getClass().getDeclaredField(campo);
            try {
                field.set(this, valor);
            } catch (IllegalArgumentException ex) {
            } catch (IllegalAccessException ex) {
            }
        } catch (NoSuchFieldException ex) {
        } catch (SecurityException ex) {
        }
    }

    public int getDefaultTimeOutResponse(){
        return FrmxDriverSerial.SERIAL_TIMEOUT;
    }

    /**
     * Clears connected first, then closes the input, flushes and closes the output, and finally
     * closes the port, which releases ownership so connect can run again.
     */
    public void close()
    {
        connected = false;
        try {
            if(in != null)in.close();
            if(out != null){
                out.flush();
                out.close();
            }
            if(serialPort != null)serialPort.close();
        } catch (IOException ex) {
            
        }
    }

    ///SECCION DE PUERTO SERIAL

    public void serialEvent(SerialPortEvent spe) {
        // Runs on the RXTX event thread and acts only on DATA_AVAILABLE: it reads up to 1024 bytes
        // and passes an exact-size copy to dataListener, and ignores all other event types.
        byte[]   trama_dest, trama_rec = new byte[1024];
        int numbytes;

        if (spe != null) {
            switch (spe.getEventType()) {
                case SerialPortEvent.BI:
                    break;
                case SerialPortEvent.OE:
                    break;
                case SerialPortEvent.FE:
                    break;
                case SerialPortEvent.PE:
                    break;
                case SerialPortEvent.CD:
                    break;
                case SerialPortEvent.CTS:
                    break;
                case SerialPortEvent.DSR:
                    break;
                case SerialPortEvent.RI:
                    break;
                case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                    break;
                case SerialPortEvent.DATA_AVAILABLE:
                    try {
                        numbytes = in.read(trama_rec);
                        if (numbytes > 0) {
                            trama_dest = new byte[numbytes];
                            //Si hubiera algún listener, mando todos los datos recibidos...
                            if (dataListener != null) {
                                System.arraycopy(trama_rec, 0, trama_dest, 0, numbytes);
                                dataListener.DataEvent(trama_dest);
                            }
                        }
                    } catch (IOException ex) {
                    }
                    break;
            }
        }
    }

    /**
     * Names the port kind and appends the numeric type in brackets; unknown kinds use a localized
     * text, and a null identifier gives an empty string.
     */
    public String getType() {
        String port;
        if (portIdentifier != null) {
            if(portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL){
                port = "RS-232 (" + portIdentifier.getPortType() + ")";
            }else if(portIdentifier.getPortType() == CommPortIdentifier.PORT_PARALLEL){
                port = "IEEE 1284 (" + portIdentifier.getPortType() + ")";
            }else { port = ResourceBundle.getBundle("com/bravoto/comm/serial/Bundle").getString("TIPO_DE_PUERTO_DESCONOCIDO");
            }
        } else {
            port = "";
        }
        return port;
    }

    public String getOwner(){
        String owner;
        // For a port this driver opened, the owner shown is the port name that connect passed to
        // open.
        if(portIdentifier.isCurrentlyOwned()) owner = bundle.getString("OCUPADO_POR") + ": " + portIdentifier.getCurrentOwner();
        else owner = bundle.getString("LIBRE");
        return owner;
    }

    public boolean isCurrentlyOwned(){
        return portIdentifier.isCurrentlyOwned();
    }

    public CommPortIdentifier getPortIdentifier(){return portIdentifier;}
}
