/*
 * Talks to a fingerprint reader over a serial driver. It builds request frames with
 * FingerReaderFrame, writes them through the driver, and parses the reply from a byte queue.
 * DataEvent appends incoming bytes to queue, and waitResponse reads them one at a time through a
 * state machine that checks the destination address and an XOR checksum. format_system shows the
 * full sequence: fill a parameter block from a Lector, send it, wait, check the acknowledgement,
 * then close the driver.
 */
package com.bravoto.fingerprint.auxiliar;

import com.bravoto.core.FrmxDataListener;
import com.bravoto.core.FrmxDriver;
import com.bravoto.data.CharQueue;
import com.bravoto.data.UtilData;
import com.bravoto.driver.FrmxDriverSerial;
import com.bravoto.fingerprint.persistence.projects.Lector;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * This class represent a virtual bravoto reader
 */
public class FRProtocolBase implements FrmxDataListener {

    protected FrmxDriver driver;
    public synchronized FrmxDriver getDriver() {
        return driver;
    }
    /**
     * Parser states for waitResponse, one per field of a reply, in the order the bytes arrive:
     * header, length high, length low, destination, source, command, data, checksum.
     */
    protected final int STATUS_HEADER = 0;
    protected final int STATUS_LH = 1;
    protected final int STATUS_LL = 2;
    protected final int STATUS_DA = 3;
    protected final int STATUS_SA = 4;
    protected final int STATUS_CMD = 5;
    protected final int STATUS_DATA = 6;
    protected final int STATUS_CHK = 7;
    /**
     * The PC's bus address; a reply is accepted only when its destination byte equals this value.
     */
    protected final int PC_ADDRESS = 0x80;
    /**
     * Extra wait added to the driver's default response timeout in format_system.
     */
    protected static int OPTIMIST_TIME = 6000;

    // queue with the buffer for the reponses
    protected CharQueue queue = null;

    public FRProtocolBase() {
        queue = new CharQueue();

    }

    /**
     * Stores the driver and sets 19200 baud and parity 0 on it before any frame is written.
     */
    public void setDriver(FrmxDriver drv) {
        driver = drv;
        driver.setParam("baudrate", 19200);
        driver.setParam("parity", 0);
    }

    /**
     * Returns one reply frame from the 0xAA header through the checksum, or null if anything
     * fails, including a checksum mismatch. A timeout of 0 selects 400 as the queue's wait. Bytes
     * before the header are skipped, and bytes still queued after a complete frame are dropped by
     * the final clear.
     */
    protected byte[] waitResponse(int timeout) throws Exception {
        String ret_value = "";
        int currentStatus = STATUS_HEADER;
        int currentLengthData = -1;
        boolean end_trama = false;
        byte checksum_byte = 0;
        StringBuffer buffer = new StringBuffer();
        if (timeout != 0) {
            queue.SERIAL_TIMEOUT = timeout;
        } else {
            queue.SERIAL_TIMEOUT = 400;
        }
        // Counts bytes read after the header; the data state compares it with the length field to
        // know when the checksum byte comes next.
        int len_trama = 0;
        try {
            do {
                byte c = queue.get();
                switch (currentStatus) {
                    case STATUS_HEADER:
                        if ((c & 0xff) == 0xaa) {
                            currentStatus = STATUS_LH;

                            // The checksum is the XOR of every byte from the header through the
                            // last data byte, so each state folds its byte in before moving on.
                            checksum_byte = (byte) (checksum_byte & 0xff ^ c & 0xff);
                        } else {
                            // In a do-while, continue jumps to the loop test, so a stray byte is
                            // neither appended nor checksummed.
                            continue;
                        }
                        break;
                    case STATUS_LH:
                        currentLengthData = ((c & 0xff) << 8);
                        currentStatus = STATUS_LL;
                        len_trama++;
                        checksum_byte = (byte) (checksum_byte & 0xff ^ c & 0xff);
                        break;
                    case STATUS_LL:
                        currentLengthData = currentLengthData | (c & 0xff);
                        currentStatus = STATUS_DA;
                        len_trama++;
                        checksum_byte = (byte) (checksum_byte & 0xff ^ c & 0xff);
                        break;
                    case STATUS_DA:
                        if ((c & 0xff) == PC_ADDRESS) {
                            currentStatus = STATUS_SA;
                            len_trama++;
                            checksum_byte = (byte) (checksum_byte & 0xff ^ c & 0xff);
                        } else {
                            // For a frame addressed elsewhere, everything buffered is dropped and
                            // parsing restarts from the header with a fresh checksum and count.
                            queue.clear();
                            currentStatus = STATUS_HEADER;
                            buffer.setLength(0);
                            checksum_byte = 0;
                            len_trama = 0;
                            currentLengthData = -1;
                            continue;
                        }
                        break;
                    case STATUS_SA:
                        currentStatus = STATUS_CMD;
                        len_trama++;
                        checksum_byte = (byte) (checksum_byte & 0xff ^ c & 0xff);
                        break;
                    case STATUS_CMD:
                        currentStatus = STATUS_DATA;
                        checksum_byte ^= c;
                        len_trama++;
                        break;
                    case STATUS_DATA:
                        // The length field is the data size plus six. For a 32-byte payload it is
                        // 38: len_trama is 5 after the command and reaches 36 on the 32nd data
                        // byte, which switches to the checksum state.
                        if (len_trama == (currentLengthData & 0xffff) - 2) {
                            currentStatus = STATUS_CHK;
                        } else {
                            len_trama++;
                        }
                        checksum_byte = (byte) (checksum_byte & 0xff ^ c & 0xff);
                        break;
                    case STATUS_CHK:
                        end_trama = true;
                        // The exception is caught below, so a bad checksum ends with the queue
                        // cleared and null returned.
                        if ((checksum_byte & 0xff) != (c & 0xff)) {
                            queue.clear();
                            buffer.append((char) (c & 0xff));
                            throw new Exception("bad checksum");
                        }
                        break;
                }
                buffer.append((char) (c & 0xff));
            } while (!end_trama);
            ret_value = buffer.toString();
            queue.clear();
            // ISO-8859-1 maps each char from 0 to 255 back to the same byte, so the array matches
            // the received bytes.
            return ret_value.getBytes("ISO-8859-1");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns true only if an acknowledgement comes from the same address with a zero first data
     * byte; the driver is closed on every path after the write. Bytes 15 to 31 of the block stay
     * zero, and numeric settings keep only their low byte.
     */
    public boolean format_system(Lector fri) {
        byte[] data_param32b = new byte[32];
        boolean retvalue = false;
        // The two-byte field is 0xFF 0xFF when isDb_no_pc is true, otherwise 0x00 0x00.
        if (fri.isDb_no_pc()) {
            data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC] = (byte) 0xFF;
            data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC + 1] = (byte) 0xFF;
        } else {
            data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC] = (byte) 0x0;
            data_param32b[FingerReaderFrame.PARAM_DB_NO_INPC + 1] = (byte) 0x0;
        }
        // PARAM_USER_NUMBER NOT USED
        data_param32b[FingerReaderFrame.PARAM_USER_NUMBER] = (byte) 0x00;
        data_param32b[FingerReaderFrame.PARAM_USER_NUMBER + 1] = (byte) 0x00;

        // destination_address
        data_param32b[FingerReaderFrame.PARAM_NET_ADDRESS] = (byte) (fri.getId() & 0xff);
        // clase
        data_param32b[FingerReaderFrame.PARAM_CLASS_TYPE] = (byte) (fri.getClase() & 0xff);
        // master1
        data_param32b[FingerReaderFrame.PARAM_M1_GLOBAL] = (byte) ((fri.getMaster1() ? 1 : 0) & 0xff);
        // master2
        data_param32b[FingerReaderFrame.PARAM_M2_GLOBAL] = (byte) ((fri.getMaster2() ? 1 : 0) & 0xff);
        // trades
        data_param32b[FingerReaderFrame.PARAM_TR_GLOBAL] = (byte) ((fri.getTrades() ? 1 : 0) & 0xff);
        // blocked
        data_param32b[FingerReaderFrame.PARAM_UN_GLOBAL] = (byte) ((fri.getBlocked() ? 1 : 0) & 0xff);
        // PARAM_OPEN_TIME
        data_param32b[FingerReaderFrame.PARAM_OPEN_TIME] = (byte) (fri.getTaperturaPuerta() & 0xff);
        // PARAM_SENSOR_TIME
        data_param32b[FingerReaderFrame.PARAM_SENSOR_TIME] = (byte) (fri.getTsensorPuerta() & 0xff);
        //PARAM_AUX_TIME
        data_param32b[FingerReaderFrame.PARAM_AUX_TIME] = (byte) (fri.getTsalidaAux() & 0xff);
        // PARAM_FINGER_PER_USER
        data_param32b[FingerReaderFrame.PARAM_FINGER_PER_USER] = (byte) (fri.getNumHuellasUser() & 0xff);
        //PARAM_AUX_TYPE        
        data_param32b[FingerReaderFrame.PARAM_AUX_TYPE] = (byte) (fri.getIdTipoSalidaAuxiliar() & 0xff);
        byte[] frame_test = FingerReaderFrame.getFrame(FingerReaderFrame.CMD_FORMAT_SYSTEM,fri.getId().byteValue(), data_param32b);
        driver.write(frame_test);
        try {
            byte[] response = waitResponse(driver.getDefaultTimeOutResponse() + OPTIMIST_TIME);
            if (response != null) {
                if (response[FingerReaderFrame.POS_CMD] == FingerReaderFrame.CMD_FORMAT_SYSTEM_ACK
                        && response[FingerReaderFrame.POS_ADDR] == fri.getId().intValue()
                        && response[6] == 0) {
                    driver.close();
                    return true;
                }
                driver.close();
                return false;
            } else {
                System.out.println("response NULL");
                driver.close();
                return false;
            }
        } catch (Exception ex) {
            System.out.println("response EX "+ex);
            ex.printStackTrace();
            driver.close();
        }
        return retvalue;
    }
    
   
   /**
    * Copies length bytes from pos and converts them with UtilData.byteArrayToInt; a range past the
    * end of the array throws IndexOutOfBoundsException.
    */
   protected int getBytes(byte[] data,int pos,int length) {
        byte[] dest = new byte[length];
        System.arraycopy(data, pos, dest, 0, length);
        return UtilData.byteArrayToInt(dest);
    }

    protected byte[] extractBytes(byte[] data,int pos,int length) {
        byte[] dest = new byte[length];
        System.arraycopy(data, pos, dest, 0, length);
        return dest;
    }

    /**
     * Queues every received byte in order for waitResponse to consume.
     */
    @Override
    public void DataEvent(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            queue.put((byte) (data[i] & 0xff));
        }
    }
  
   /**
    * Builds a FrmxDriverSerial for each serial port in turn and returns the first whose unique
    * identifier equals cad, or null if none matches.
    */
   protected FrmxDriver getConnectorsByString(String cad){
       List<CommPortIdentifier> ports = enumeratePorts();
       
       System.out.println("CAD="+cad);
       Iterator<CommPortIdentifier> it;
       FrmxDriverSerial fds1;
       
       it = ports.iterator();
       while(it.hasNext()){
           CommPortIdentifier p1 = it.next();
           fds1 = new FrmxDriverSerial(p1);
           System.out.println("fds1.uid="+fds1.getUniqueIdentifier());
           if (fds1.getUniqueIdentifier().equals(cad))
            return fds1;
       }
       
       System.out.println("no se encontro el driver....");
       return null;
   }
    /**
     * Keeps only serial ports; parallel and unknown types are skipped.
     */
    protected List<CommPortIdentifier> enumeratePorts(){
        List<CommPortIdentifier> retvalue = new ArrayList<>();
       Enumeration ports = CommPortIdentifier.getPortIdentifiers();

        while (ports.hasMoreElements()) {
            CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
            String type;

            if (port.getPortType() == CommPortIdentifier.PORT_PARALLEL) {
                type = "Parallel";
            } else if (port.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                type = "Serial";
                retvalue.add(port);
            } else {
                type = "Unknown";
            }


        }
        return retvalue;
    }

}
