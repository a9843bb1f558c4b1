/*
 * Callback given each decoded message whose destination byte equals the protocol's PC address.
 */
package com.bravoto.protocol.firm;

public interface FrmxMessageListener {
    
    public void messageReceived(FrmxMessage frame);
}
