/*
 * Gson-mapped holder for a records reply, which carries either a list of Record entries or a
 * single one.
 */
package com.torvitra.solitaires.klondike2.classes;

import com.google.gson.annotations.Expose;

public class ApiTransport {
    @Expose
    private Record[] records;
    @Expose
    private Record record;

    public Record[] getRecords() {
        return this.records;
    }

    public Record getRecord() {
        return this.record;
    }
}
