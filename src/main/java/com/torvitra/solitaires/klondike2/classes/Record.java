/*
 * One entry of a records list, mapped by Gson through its @Expose fields; setters exist only for
 * nom and idUser, so punts and posicio keep the values they were built or read with.
 */
package com.torvitra.solitaires.klondike2.classes;

import com.google.gson.annotations.Expose;

public class Record {
    @Expose
    private String nom;
    @Expose
    private int punts;
    @Expose
    private int posicio;
    @Expose
    private String idUser;

    /**
     * Leaves every field at its default until Gson or the setters fill it.
     */
    public Record() {
    }

    public Record(String nom, int punts, int posicio, String idUser) {
        this.nom = nom;
        this.punts = punts;
        this.posicio = posicio;
        this.idUser = idUser;
    }

    public String getNom() {
        return this.nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public int getPunts() {
        return this.punts;
    }

    public int getPosicio() {
        return this.posicio;
    }

    public String getIdUser() {
        return this.idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }
}
