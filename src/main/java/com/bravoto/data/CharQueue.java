/*
 * Circular byte buffer between a producer that appends bytes with put and a consumer that takes
 * them with get, waiting when none are ready. bufferStart is the next byte to read and bufferEnd
 * the next slot to write; both wrap to 0 at SERIAL_BUFFER_SIZE, and equal indices mean the queue
 * is empty. Methods that touch the indices are synchronized on the queue, and put wakes waiting
 * readers with notifyAll.
 */
package com.bravoto.data;

import java.util.concurrent.TimeoutException;

/**
 * Buffer de char donde se obtienen los datos de forma temporal antes de
 * ser volcados al puerto.
 */

public class CharQueue {
    
    byte[] buffer;
    /**
     * The array is sized from this value when it is first allocated, but indices wrap against its
     * current value, so it must not change once a queue has been used.
     */
    public static int SERIAL_BUFFER_SIZE = 1024 * 16;
    /**
     * Maximum number of milliseconds that get waits for a byte; set per instance.
     */
    public int SERIAL_TIMEOUT = 3000;
    int bufferStart;
    int bufferEnd;
        
    public CharQueue() {
        buffer = null;
        bufferStart = 0;
        bufferEnd = 0;
    }
        
    /**
     * Step 1...   This method is called lots of times, once for each byte that
     * arrives...   The synchronized keyword is very important!
     */
    public synchronized void put(byte c) {
        if (this.buffer == null) {
            this.buffer = new byte[SERIAL_BUFFER_SIZE];
        }
        this.buffer[this.bufferEnd] = (byte) (c & 0xFF);
        this.bufferEnd++;
        // There is no capacity check: after SERIAL_BUFFER_SIZE unread bytes, bufferEnd meets
        // bufferStart again and the queue reads as empty.
        if (this.bufferEnd == SERIAL_BUFFER_SIZE) {
            this.bufferEnd = 0;
        }

        notifyAll();
    }
    
    public synchronized void put(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == 0xAC) {
            }
            // Only the low 8 bits of each char are stored, so a char 0x20AC is queued as the byte
            // 0xAC.
            put((byte) (s.charAt(i) & 0xFF));
        }
    }
    
    /**
     * Step 2...   Wait for data, wake up, return data, and reset pointer.
     */
    public synchronized byte get() throws TimeoutException, InterruptedException {
        if (this.buffer == null) {
            this.buffer = new byte[SERIAL_BUFFER_SIZE];
        }
        while (true) {
            try {
                // Waits only once: the wait ends on a notifyAll from put or when SERIAL_TIMEOUT
                // elapses, and the check that follows decides whether to throw.
                if (this.bufferStart == this.bufferEnd) {
                    //------------------------------------
                    //SERIAL_TIMEOUT is the maximum time (in milliseconds)
                    //which the program will wait for a character to arrive.
                    this.wait(SERIAL_TIMEOUT);
                    //------------------------------------
                }
                if (this.bufferStart == this.bufferEnd) {
                    throw new TimeoutException("No response from device.");
                }
                byte c = this.buffer[this.bufferStart];
                this.bufferStart++;
                if (this.bufferStart == SERIAL_BUFFER_SIZE) {
                    this.bufferStart = 0;
                }
                return c;
            } catch (InterruptedException e){
            }
        }
    }
    
    public synchronized byte peek() throws InterruptedException {
        if (this.buffer == null) {
            this.buffer = new byte[SERIAL_BUFFER_SIZE];
        }
        if (this.bufferStart == this.bufferEnd) {
            return -1;
        }
        return this.buffer[this.bufferStart];
    }

    /**
     * Copies bytes without consuming them and skips LF and CR: with "AB\r\nC" queued, peek(3)
     * returns "ABC". Copying stops early at bufferEnd.
     */
    public synchronized String peek(int sizeToRead) {

        if (this.buffer == null) {
            this.buffer = new byte[SERIAL_BUFFER_SIZE];
        }

        int size = sizeToRead;

        if (this.bufferStart == this.bufferEnd) {
            return "";
        }

        StringBuffer result = new StringBuffer(size);
        int i = this.bufferStart;
        while (size > 0) {

            //Obviar los retornos de linea.
            if (this.buffer[i] != 0x0A && this.buffer[i] != 0x0D) {
                result.append((char) this.buffer[i]);
                size--;
            }
                
            i++;
               
            if (i == SERIAL_BUFFER_SIZE) {
                i = 0;
            }
            if (i == this.bufferEnd) {
                break;
            }
        }
        return result.toString();
    }
    
    /**
     * Resets only the indices, which empties the queue; the old bytes stay in the array and are
     * overwritten later.
     */
    public synchronized void clear() {
        this.bufferStart = 0;
        this.bufferEnd = 0;
    }

    public void dump() {
        for (int i = bufferStart; i < bufferEnd; i++) {
        }
    }

}
