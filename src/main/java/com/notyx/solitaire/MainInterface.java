/*
 * Services GameView obtains from its host context: the Gson instance, game-over and undo-state
 * callbacks, skin bitmaps and their random flags, orientation, sounds and dp-to-pixel conversion.
 */
package com.notyx.solitaire;

import android.graphics.Bitmap;

import com.google.gson.Gson;

public interface MainInterface {
    Gson getJson();

    void onGameOver();

    void onUndoChange();

    boolean isRandomRevers();

    Bitmap getReversBitmap();

    void nextRevers();

    boolean isRandomBackground();

    Bitmap getBackgroundBitmap();

    void nextBackground();

    Bitmap getFrontalBitmap(int num, int pal);

    Bitmap getCartaFocused();

    boolean isLandscape();

    void playSound(int soundIndex);

    int getPixels(int dps);
}
