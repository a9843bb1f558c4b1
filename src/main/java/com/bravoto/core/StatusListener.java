/*
 * Listener interface that receives StatusEvent objects, each with an id and a text value, through
 * statusRec.
 */
package com.bravoto.core;

import java.util.EventListener;

public interface StatusListener extends EventListener {
    void statusRec(StatusEvent se);
}
