/*
 * Holds one stored entry as plain fields with getters and setters, and is Serializable so that a
 * whole entry can travel as an intent extra between screens. The tests read name and passkey back
 * in clear text from it after storage. The picture stays null until one is attached.
 */
package com.dorvedex.keepitsafe.bean;

import java.io.Serializable;

/**
 * One stored entry: a name, its passkey, when it was last modified and an optional picture.
 */
public class PassSafe implements Serializable {

    /**
     * The database row id, used when an entry's picture is updated in place.
     */
    private int id;
    private String name;
    private String passkey;
    /**
     * -1 means no modification date.
     */
    private long dateModified = -1;
    /**
     * Raw picture bytes as stored; null means the entry has no picture.
     */
    private byte[] passSafeImageScreenshot;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPasskey() {
        return passkey;
    }

    public void setPasskey(String passkey) {
        this.passkey = passkey;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public byte[] getPassSafeImageScreenshot() {
        return passSafeImageScreenshot;
    }

    public void setPassSafeImageScreenshot(byte[] passSafeImageScreenshot) {
        this.passSafeImageScreenshot = passSafeImageScreenshot;
    }
}
