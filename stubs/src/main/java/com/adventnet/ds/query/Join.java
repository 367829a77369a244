// Stand-in for the persistence library's query model: an inner join (type 2) on column pairs.
package com.adventnet.ds.query;

public class Join {

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        if (joinType != 2) {
            throw new IllegalArgumentException("Only inner joins (2) are supported");
        }
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
    }

    String toSQL() {
        StringBuilder sql = new StringBuilder(" INNER JOIN " + referencedTable + " ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
                    .append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
