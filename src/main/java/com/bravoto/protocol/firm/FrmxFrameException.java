/*
 * Checked error raised when raw bytes fail FrmxFrame's length, start-byte or checksum checks.
 */
package com.bravoto.protocol.firm;

public class FrmxFrameException extends Exception {    
    
    public FrmxFrameException() {
    }
    
    public FrmxFrameException(String msg) {
        super(msg);
    }
}
