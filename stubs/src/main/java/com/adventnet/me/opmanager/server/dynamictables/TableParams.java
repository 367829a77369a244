// Stand-in for the host server's dynamic (archived) table parameters.
package com.adventnet.me.opmanager.server.dynamictables;

public class TableParams {

    public final String tableName;
    public long upperBound;
    public long period;
    public int swapTime;
    public int tableType;
    /** Set by DynamicTableHandler.register: the archive table rows go to now. */
    public String currentTable;

    public TableParams(String tableName) {
        this.tableName = tableName;
    }
}
