/*
 * Common view of a message: header bytes, payload copy and full wire bytes.
 */
package com.bravoto.protocol.firm;

public interface FrmxMessage {

    byte getDA();
    
    byte getSA();
    
    byte getCmd();
    
    byte[] getData();
    
    byte[] getBytes();
}
