/*
 * Base for message classes: each getter reads the protected frame field directly, so every
 * subclass constructor must assign frame first, and getBytes hands out FrmxFrame's own array
 * rather than a copy.
 */
package com.bravoto.protocol.firm;

public abstract class FrmxAbstractMessage implements FrmxMessage {

    protected FrmxFrame frame;
    
    public byte getDA(){
        return frame.getDestinationAddress();
    }
    
    public byte getSA(){
        return frame.getSourceAddress();
    }
    
    public byte getCmd(){
        return frame.getCommand();
    }

    public byte[] getData(){
        return frame.getData();
    }
    
    public byte[] getBytes(){
        return frame.getFrameBytes();
    }
    
    public String toString() {
        return frame.toString();
    }
}
