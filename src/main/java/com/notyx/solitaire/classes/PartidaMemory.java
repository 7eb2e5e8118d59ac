/*
 * Holds only a three-entry CODI_RECORD table of record codes.
 */
package com.notyx.solitaire.classes;

public class PartidaMemory {
    public static final String[] CODI_RECORD = {"SOLITARIO_MEMORY_EASY", "SOLITARIO_MEMORY_NORMAL", "SOLITARIO_MEMORY_DIFFICULT"};
}
