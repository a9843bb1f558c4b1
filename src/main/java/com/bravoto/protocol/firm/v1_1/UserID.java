package com.bravoto.protocol.firm.v1_1;

/**
 * Encapsulates the finger and global ID
 * Use getFingerID and getGlobalID depending on what it's needed
 * 
 * Bravoto v1.1
 * 
 */
public class UserID {
  
  private int fingerID;
  private int globalID;
  
  public UserID(int fingerID, int globalID) {
    this.fingerID = fingerID;
    this.globalID = globalID;
  }
  
  public int getFingerID() {
    return fingerID;
  }
  
  public void setFingerID(int fingerID) {
    this.fingerID = fingerID;
  }
  
  public int getGlobalID() {
    return globalID;
  }
  
  public void setGlobalID(int globalID) {
    this.globalID = globalID;
  }
}
