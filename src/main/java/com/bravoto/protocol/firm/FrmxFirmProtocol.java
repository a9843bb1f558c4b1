/*
 * Protocol endpoint contract: link control, sending, a single receive listener, and a map from
 * command bytes to message classes.
 */
package com.bravoto.protocol.firm;

public interface FrmxFirmProtocol {
    
    public void connect();
    
    public void close();
    
    public void sendMessage(FrmxMessage msg);
            
    public void setListener(FrmxMessageListener listener);
    
    public void registerMessage(Byte cmd, Class msgClass);
}
