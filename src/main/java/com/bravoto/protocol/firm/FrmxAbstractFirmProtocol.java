package com.bravoto.protocol.firm;

import com.bravoto.core.FrmxDataListener;
import com.bravoto.core.FrmxDriver;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Turns the driver's byte stream into frames and typed messages, and sends messages through the
 * same driver. Parsing state lives in instance fields, so one instance handles exactly one stream.
 */
public abstract class FrmxAbstractFirmProtocol implements FrmxFirmProtocol, FrmxDataListener {

    private final Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Mapa con todos los tipos de mensaje disponibles.
     */
    protected Map<Byte, Class> messageTypes;
    
    /**
     * Driver en el que vamos a tener registrado el listener.
     */
    protected FrmxDriver driver;
    
    /**
     * Listener donde quien use esta librería se debe registrar para obtener los mensajes
     */
    protected FrmxMessageListener listener;
    /**
     * Estado en que está tratando la trama. Vamos a ir analizando la trama
     * a medida que va entrando datos. Después miraremos si existen más datos.
     */
    private int currentStatus = 0; 
    
     /**
     * Byte que irá acumulando el calculo del checksum.
     */
    private byte checksumByte = 0; 
    
    /**
     * Byte que indica el comando que hay que tramitar
     */ 
    private byte cmdByte = 0; 
    
    /**
     * Longitud de la trama indicada en los bytes LH y LL.
     */
    private int frameDataLength = -1; 
    
    /**
     * Longitud a ir rellenando según se va leyendo.
     */
    private int frameLength = 0; 
    
    /**
     * Indica que la trama ha terminado.
     */
    private boolean endFrame = false;
    /**
     * Holds the raw bytes of the current frame as chars 0-255. It is reset only when a start byte
     * 0xAA is seen.
     */
    private StringBuffer buffer = new StringBuffer();

    /**
     * Parser states follow the order of the fields in a frame: AA, LH, LL, DA, SA, CMD, data,
     * checksum.
     */
    private static final int STATUS_HEADER = 0;
    private static final int STATUS_LH = 1;
    private static final int STATUS_LL = 2;
    private static final int STATUS_DA = 3;
    private static final int STATUS_SA = 4;
    private static final int STATUS_CMD = 5;
    private static final int STATUS_DATA = 6;
    private static final int STATUS_CHK = 7;   
    /**
     * Only received messages with this destination address reach the listener.
     */
    protected static final int PC_ADDRESS = 0x80;
    
    public FrmxAbstractFirmProtocol(FrmxDriver driver) { 
        this.messageTypes = new HashMap<Byte, Class>();
        this.driver = driver;
        // Listens from construction on. Frames whose command has no registered class yet are
        // logged and dropped.
        this.driver.addDataListener(this);
    }

    public void registerMessage(Byte cmd, Class msgClass) {
        // One class per command byte, and registering the same byte again replaces the earlier
        // class. The class needs a public constructor taking FrmxFrame.
        messageTypes.put(cmd, msgClass);
    }

    public void sendMessage(FrmxMessage msg){
    	// Connects lazily on the first send.
    	if (!driver.isConnected())driver.connect();
        driver.write(msg.getBytes());
    }
    
    /**
     * Feeds each byte through the state machine. A frame may span several calls, and one call may
     * end a frame and begin the next.
     */
    public void DataEvent(byte[] bytes) {        
    	for (byte c:bytes){
	        switch (currentStatus){
		        case STATUS_HEADER:
		            logger.debug("DataEvent - Detección inicio de trama.");
		        	// Hemos detectado el inicio del frame.
		            if ((c & 0xFF) == 0xAA){
		                currentStatus = STATUS_LH;
		                buffer = new StringBuffer();
		                checksumByte = (byte)(c&0xFF);
		            }
		            break;            
		        case STATUS_LH:
		            // LH is the high byte of the length. For example, LH 0x03 and LL 0x13 give
		            // 787.
		            frameDataLength = (int)((c&0xFF) << 8);
		            currentStatus = STATUS_LL;
		            frameLength++;
		            checksumByte = (byte)(checksumByte^(c&0xff));
		            break;              
		            
		        case STATUS_LL:
		            frameDataLength |= (int)(c&0xFF); 
		            currentStatus = STATUS_DA;
		            frameLength++;
		            checksumByte = (byte)(checksumByte^(c&0xff));
		            break;              
		            
		        case STATUS_DA:
		            currentStatus = STATUS_SA;
		            frameLength++;
		            checksumByte = (byte)(checksumByte^(c&0xff));
		            break;              
		        case STATUS_SA:
		            currentStatus = STATUS_CMD;
		            frameLength++;
		            checksumByte = (byte)(checksumByte^(c&0xff));
		            break;              
		        case STATUS_CMD:
		            currentStatus = STATUS_DATA;
		            checksumByte = (byte)(checksumByte^(c&0xff));
		            frameLength++;
		            cmdByte = c;
		            break;              
		        case STATUS_DATA:
		            // leemos /frameDataLength-2 bytes (corresponden a los bytes de información.
		        	// Restamos el checksum y el último byte
		        	// (el inicio ya lo hemos leído en el estado anterior).
		            if (frameLength >= (frameDataLength&0xFFFF)-2) currentStatus = STATUS_CHK;
		            else frameLength++;
		            checksumByte = (byte)(checksumByte^(c&0xff));
		            break;
		        case STATUS_CHK:
		            endFrame = true;        
		            logger.debug("DataEvent - endFrame");
		            // On a mismatch the frame is dropped and the parser waits for the next start
		            // byte.
		            if ((checksumByte&0xFF) != (c&0xFF)){
		                logger.debug("Atencion, checksum erroneo. Deberia ser "+
		                    checksumByte+" pero es "+c);
		                endFrame = false;
		                currentStatus = STATUS_HEADER;
		                frameDataLength = 0;
		                frameLength = 0;
		            }
		            break;
	        }
	        
	        // This runs after the switch, so a start byte lands first in the freshly reset buffer
	        // and the checksum byte lands last.
	        buffer.append((char)(c&0xFF));
	                
	        if (endFrame){
	            try {
	                // ISO-8859-1 maps chars 0-255 back to the same byte values, which restores the
	                // raw frame.
	                FrmxFrame frame = new FrmxFrame(buffer.toString().getBytes("ISO-8859-1"));	                    
	                buildMessage(frame);
	            } catch (FrmxFrameException ex) {
	                logger.error("Error obtenido: ", ex);
	            } catch (UnsupportedEncodingException ex) {
	                logger.error("Error obtenido: ", ex);
	            }
	            // Reseteamos los valores.
	            currentStatus = STATUS_HEADER;
	            frameDataLength = 0;
	            frameLength = 0;
	            endFrame = false;
	        }
	    }
    }

    private void buildMessage(FrmxFrame frame) {
        logger.debug("buildMessage" ); 
        try {
            Class clazz = messageTypes.get(frame.getCommand());
            if (clazz != null) {
                logger.debug("Valor de frame:" + frame.toString());
                Constructor constructor = clazz.getConstructor(new Class[]{FrmxFrame.class});               
                // Reflection failures and constructor exceptions, such as a command mismatch,
                // reach the catch below and are only logged.
                FrmxMessage msg = (FrmxMessage) constructor.newInstance(frame);
                if (listener != null) {
                	try {
    					// Delays delivery by 60 ms on the thread that called DataEvent, so later
    					// bytes of the same chunk wait too.
    					Thread.sleep(60);
    				} catch (InterruptedException e) {
    					logger.error("Error obtenido:", e);
    				}
                    if((int)(msg.getDA()&0xFF) == PC_ADDRESS)
                	{
                		logger.debug("Si es para nosotros");
                		listener.messageReceived(msg);
                	}
                    else
                    	logger.debug("No es para nosotros");
                }
            }
            else
            	logger.debug("Valor de clazz nulo" );
        } catch (Exception ex) {
            logger.error("Error obtenido:" , ex);
        }
    }

    public void connect() {
        driver.connect();
    }

    public void close() {
        driver.close();
    }

    public void setListener(FrmxMessageListener listener) {
        this.listener = listener;
    }
    
}
