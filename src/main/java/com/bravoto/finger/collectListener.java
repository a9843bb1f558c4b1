/*
 * Callback contract with a single method that receives a template's bytes together with a Finger
 * argument.
 */
package com.bravoto.finger;

import com.bravoto.finger.api.Finger;

/**
 * Receives each fingerprint template read from a reader (null when the reading failed).
 */
public interface collectListener {

    void newFingerPrintEvent(byte[] data, Finger f);
}
