// Stand-in for the persistence library's data object: rows grouped by table, in insertion order.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class WritableDataObject implements DataObject {

    private final LinkedHashMap<String, ArrayList<Row>> tables = new LinkedHashMap<>();

    public void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
    }

    public void append(DataObject other) {
        for (String table : other.getTableNames()) {
            Iterator<Row> rows = other.getRows(table);
            while (rows.hasNext()) {
                Row row = rows.next();
                if (!tables.containsKey(table) || !tables.get(table).contains(row)) {
                    addRow(row);
                }
            }
        }
    }

    public boolean containsTable(String tableName) {
        return tables.containsKey(tableName);
    }

    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(tables.getOrDefault(tableName, new ArrayList<>())).iterator();
    }

    public void deleteRows(String tableName, Criteria criteria) {
        if (criteria != null) {
            throw new UnsupportedOperationException("Only every row of a table can be deleted");
        }
        tables.remove(tableName);
    }

    public void deleteRowsIgnoreFK(String tableName, Criteria criteria) {
        deleteRows(tableName, criteria);
    }

    public List<String> getTableNames() {
        return new ArrayList<>(tables.keySet());
    }

    @Override
    public String toString() {
        return tables.toString();
    }
}
