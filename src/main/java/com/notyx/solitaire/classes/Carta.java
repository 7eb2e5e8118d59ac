/*
 * A card as num, pal and a face-up flag; PartidaKlondike creates num 1–13 and pal 1–4.
 */
package com.notyx.solitaire.classes;

import com.google.gson.annotations.Expose;

public class Carta {
    @Expose public int num;
    @Expose public int pal;
    @Expose public boolean visible;

    private Carta() {
    }

    public Carta(int num, int pal) {
        this.num = num;
        this.pal = pal;
    }

    /**
     * pal 1 and 2 count as red; canMove compares this for tableau placement.
     */
    public boolean isRed() {
        return this.pal <= 2;
    }
}
