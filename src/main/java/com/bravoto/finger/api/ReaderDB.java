/*
 * Plain holder for a reader's id, a flag, a description and an optional port, which stays null
 * with the three-argument constructor.
 */
package com.bravoto.finger.api;

public class ReaderDB {

    public Integer Id;
    public boolean isReader;
    public String desc;
    public String port;
    
    public ReaderDB(Integer Id, boolean isReader, String description) {

        this.Id = Id;
        this.isReader = isReader;
        this.desc = description;

    }

    public ReaderDB(Integer Id, boolean isReader, String description, String port) {

        this.Id = Id;
        this.isReader = isReader;
        this.desc = description;
        this.port = port;

    }

    @Override
    public String toString() {
        // E.g. Id 3 and desc "Door" give "3 - Door"; a null Id prints as "null".
        return this.Id + " - " + this.desc;

    }
}
