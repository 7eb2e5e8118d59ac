/*
 * Option flags read directly by GameView and PartidaKlondike; a new instance has every option on
 * except leftHanded and showHint.
 */
package com.notyx.solitaire.classes;

import com.google.gson.annotations.Expose;

public class GameConfig {
    @Expose public boolean showScore = true;
    @Expose public boolean _1card = true;
    @Expose public boolean infinityCycles = true;
    @Expose public boolean clickMove = true;
    @Expose public boolean clickUndo = true;
    @Expose public boolean leftHanded = false;
    @Expose public boolean showHint = false;
}
