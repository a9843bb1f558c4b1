/*
 * Declares one callback, newNodesEvent, which takes no arguments and returns nothing, for
 * implementers to be notified through.
 */
package com.bravoto.core;

public interface ChangeNodesListener {

    void newNodesEvent();

}
