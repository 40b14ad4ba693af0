/*
 * Plain mutable holder for one user record: an its string, a mohalla number and a name, each read
 * and written through its own getter and setter.
 */
package com.cyronor.itsscanner.model;

public class UserDTO {

    private String its;
    private int mohalla;
    private String name;

    public String getIts() {
        return its;
    }

    public void setIts(String its) {
        this.its = its;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMohalla() {
        return mohalla;
    }

    public void setMohalla(int mohalla) {
        this.mohalla = mohalla;
    }
}
