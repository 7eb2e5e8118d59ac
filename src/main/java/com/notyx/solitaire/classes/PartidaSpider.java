/*
 * Holds only a three-entry CODI_RECORD table of record codes.
 */
package com.notyx.solitaire.classes;

public class PartidaSpider {
    public static final String[] CODI_RECORD = {"SOLITARIO_SPIDER_1PAL", "SOLITARIO_SPIDER_2PALS", "SOLITARIO_SPIDER_4PALS"};
}
