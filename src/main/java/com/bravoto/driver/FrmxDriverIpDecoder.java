/*
 * TCP client driver that logs in to a remote device and then streams the device's bytes to the
 * data listener. connect opens the socket with a 4-second connect timeout and runs logon under a
 * read timeout of getTimeOut() ms. It then clears that timeout and starts a reader thread in run,
 * which blocks on the socket and forwards each chunk it reads. After a successful login, a Swing
 * timer sends a two-byte echo every 30 s while the driver is connected. disconnect tears down the
 * reader, the timer and the socket; changes to connected and ip are announced to
 * PropertyChangeListeners.
 */
package com.bravoto.driver;

import com.bravoto.core.FrmxDriver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Timer;

public class FrmxDriverIpDecoder extends FrmxDriver implements Runnable {

    private Socket socket = null;
    private String ip, user, pass;
    private int port;
    /**
     * Every element must be a PropertyChangeListener, because fire copies the list into an array
     * of that type.
     */
    private List listeners = Collections.synchronizedList(new LinkedList());
    private DataInputStream in = null;
    private DataOutputStream out = null;
    /**
     * Set to true by disconnect to end the reader loop, and cleared by connect before a new reader
     * starts.
     */
    private boolean pauseRead;
    private Thread hilo;
    private Timer timerEcho;
    private boolean connected = false;
    private boolean ok_login = false;
    /**
     * Milliseconds; used only as the socket read timeout during logon, through getTimeOut.
     */
    private int defaultTimeOutResponse = 1000;
    private boolean relayActive = false;

    public FrmxDriverIpDecoder(String ip, int port, String user, String pass) {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.pass = pass;
    }

    public boolean connect() {
        // A non-null socket is taken as a live session, and connect returns true without checking
        // it; disconnect and a failed logon set the socket to null, so the next call does a full
        // reconnect.
        if (socket != null) {
            if (socket.isConnected()) {
            }
            return true;
        }

        try
        {
            socket = null;
            socket = new Socket();
            socket.bind(null);
            SocketAddress remoteServerAddress = new InetSocketAddress(getIp(), getPort());
            socket.connect(remoteServerAddress, 4000);
            socket.setKeepAlive(true);

            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());

            pauseRead = false;

            // The read timeout lets logon give up on a silent peer instead of blocking forever.
            socket.setSoTimeout(getTimeOut());
            if(!logon()){ socket.close(); socket = null; return false; }
            // A timeout of 0 makes reads block indefinitely, which suits the reader thread waiting
            // for unsolicited data.
            socket.setSoTimeout(0);

            startReadThread();
            setConnected(true);
            pauseRead = false;
            
        }catch (UnknownHostException ex){
            return false;
        } catch (IOException ex){
            return false;
        }
        return true;
    }

    private void startReadThread(){

        // A new Thread is never alive, so it is always started. run exits when hilo points to
        // another thread, so an older reader stops after its current read once it has been
        // replaced.
        hilo = new Thread(this);

        if (!hilo.isAlive()){
            hilo.start();
        }
    }

    private boolean logon(){
        int data, cnt_wait;
        String data_response = "";

        try {
            out.flush();
            // The credentials go out as a single ISO-8859-1 write of "user:<user>\r\npass:<pass>",
            // with no trailing line break.
            String log_str = "user:" + getUser() + "\r\npass:" + getPass();
            out.write(log_str.getBytes("ISO-8859-1"));
            out.flush();

            ok_login = false;
            data_response = "";
            cnt_wait = 0;
            // Runs at most 5 rounds, each reading one byte (a timeout counts as no byte) and then
            // sleeping 1 s. The reply only counts if the bytes so far spell exactly "OK", so those
            // must be the first two bytes. With the default 1000 ms timeout, logon waits about 10
            // s at most.
            while(ok_login == false){
                try { data = in.read(); } catch (SocketTimeoutException ex) { data = -1; }
                if(data != -1){
                    data_response += (char)data + "";
                    if(data_response.equals("OK")) ok_login = true;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {}
                }
                
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {}

                cnt_wait++;
                if(cnt_wait == 5){
                    break;
                }

            }
            if(ok_login == true){
                // Every 30 s the timer, running on the Swing event thread, writes "??" while the
                // driver is connected, and it stops itself once the driver is disconnected or a
                // write fails.
                int delay = 30000; //milliseconds
                ActionListener taskPerformer = new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        try {
                            if(isConnected()){
                                //mandar el echo al socket
                                out.write(new byte[]{(byte) '?', (byte) '?'});
                                out.flush();
                            }else{
                                timerEcho.stop();
                            }
                        } catch (IOException ex) {
                            timerEcho.stop();
                            close();
                        }
                       
                    }
                };
                timerEcho = new Timer(delay, taskPerformer);
                timerEcho.start();
                return true;
            }

        } catch (IOException ex) {
            return false;
        }
        // Reached when no "OK" arrived within the 5 rounds; connect then closes the socket and
        // returns false.
        return false;
    }

    public String getUniqueIdentifier() {
        return getIp() + ":" +getPort();
    }

    /**
     * Sends a 3-byte command: 'A' to activate or 'D' to deactivate, followed by idRele as two
     * big-endian bytes, so idRele 258 gives 'A', 0x01, 0x02. Only the low 16 bits are sent, and
     * nothing is sent while disconnected, though relayActive is still updated.
     */
    public void RelayActive(boolean setactive, int idRele)
    {
        relayActive = setactive;
        byte[] tiempo ;
        tiempo = new byte[2];
        tiempo[0] = (byte) ((idRele >>> 8) & 0xFF);      tiempo[1] = (byte) (idRele & 0xFF);
        if(isConnected()){
            if(setactive) write(new byte []{(byte) 'A', tiempo[0], tiempo[1]});
            else write(new byte []{(byte) 'D', tiempo[0], tiempo[1]});

            try { out.flush();
            } catch (IOException ex) { }
        }
    }

    /**
     * Data is dropped without notice while disconnected. An IOException triggers disconnect and
     * then a full connect with a new logon; the data that failed is not sent again.
     */
    public void write(byte[] data) {
        if (isConnected()) {
            try {
                out.flush();
                out.write(data);
                out.flush();
            } catch (IOException ex) {
                disconnect();
                connect();
            }
        }
    }

    /**
     * The order matters: connected goes false and pauseRead true so the reader loop ends, shutting
     * down input unblocks its pending read, and join then waits for the reader. The join is
     * skipped when the reader thread itself calls this, because joining itself would never return.
     */
    public void disconnect(){
        try {
            setConnected(false);
            pauseRead = true;
            if(socket != null){
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
                socket = null;
            }
            if (timerEcho != null) timerEcho.stop();
            if (hilo != null && hilo != Thread.currentThread()) { try { hilo.join(); } catch (InterruptedException ex) { } }
        } catch (IOException ex) {

        }
    }

    @Override
    public String[] getParamList() {
        // No parameters are exposed; callers receive null, not an empty array.
        return null;
    }

    @Override
    public String toString() {
        return getIp() + ":" + getPort();
    }

    public boolean isConnected() {
        return connected;
    }

    public void setParam(String name, Object value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getDefaultTimeOutResponse() {
        return defaultTimeOutResponse;
    }

    public void close() {
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        String oldip = this.ip;
        this.ip = ip;
        // Only ip and connected changes are announced; the other setters change their fields
        // silently.
        fire("ip", oldip, ip);
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Takes effect at the next logon, where the value becomes the socket read timeout.
     */
    public void setTimeOut(int tout){
        defaultTimeOutResponse = tout;
    }

    
    public int getTimeOut(){
        return defaultTimeOutResponse;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setConnected(boolean connected) {
        boolean oldconn = this.connected;
        this.connected = connected;
        // The booleans are boxed into the event, and listeners are called even when the value has
        // not changed.
        fire("connected", oldconn, connected);
    }

    /**
     * Delivery works on an array snapshot, so listeners added or removed during a round do not
     * affect that round.
     */
    private void fire(String propertyName, Object old, Object nue) {

        //Cogemos todas en un array
        PropertyChangeListener[] pcls = (PropertyChangeListener[]) listeners.toArray(new PropertyChangeListener[0]);
        //Recorrer todas las clases
        for (int i = 0; i < pcls.length; i++) {
            //Disparar todas las clases
            pcls[i].propertyChange(new PropertyChangeEvent(this, propertyName, old, nue));
        }
    }

    /**
    * Inicia los procesos de lectura sobre el socket donde se ha conectado
    * el objeto.
    */
    public void run() {
        // Reads up to 1000 bytes at a time and passes an exact-size copy to dataListener. End of
        // stream (-1) or any exception calls disconnect, which sets pauseRead and ends the loop.
        int c_data=0;
        int numbytes;
        byte[] data_read_dest, data_read = new byte[1000];
 
        //Mientras no pida que se detenga la lectura, iré leyendo sin cesar :)
        while (!pauseRead && hilo == Thread.currentThread()) {
            try {
                if(in != null){

                    numbytes = in.read(data_read);
                    if (numbytes < 0) disconnect();
                    if(numbytes > 0){
                        data_read_dest = new byte[numbytes];
                        System.arraycopy(data_read, 0, data_read_dest, 0, numbytes);
                        // The bytes are decoded with the platform default charset only to test for
                        // "OK"; such a chunk, in any letter case, is not forwarded.
                        String response = new String(data_read_dest);

                        if(!response.equalsIgnoreCase("OK")){
                            if (dataListener != null) dataListener.DataEvent(data_read_dest);
                        }
                    }
                    c_data++;
                }
            } catch (Exception ex){
                disconnect();
            }

        }
    }
}
