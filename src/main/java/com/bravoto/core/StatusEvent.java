/*
 * Event carrying a numeric id and a text value; the id, boxed to an Integer, also serves as the
 * event source.
 */
package com.bravoto.core;

import java.util.EventObject;

public class StatusEvent extends EventObject {

    private String com ;
    private int id;

    public StatusEvent(int id, String com) {
        super(id);
        this.com = com;
        this.id = id;
    }

    public String getCom() {
        return com;
    }

    public int getId() {
        return id;
    }

}
