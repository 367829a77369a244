// Stand-in for the persistence library's row: the values of one table row by column name (upper
// case). A new row of a table with generated keys takes fresh key values from the database.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Row implements Serializable {

    private final String tableName;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String[] column : RelationalAPI.getInstance().getColumns(tableName)) {
                if (column[1] != null && column[1].startsWith("nextval(")) {
                    ResultSet rs = st.executeQuery("SELECT " + column[1]);
                    rs.next();
                    values.put(column[0], rs.getLong(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot generate the keys of " + tableName, e);
        }
    }

    Row(String tableName, Map<String, Object> values) {
        this.tableName = tableName;
        this.values.putAll(values);
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    /** Every column of the table, or the columns set when the table is not in this database. */
    public List<String> getColumns() {
        List<String> names = new ArrayList<>();
        for (String[] column : RelationalAPI.getInstance().getColumns(tableName)) {
            names.add(column[0]);
        }
        return names.isEmpty() ? new ArrayList<>(values.keySet()) : names;
    }

    Map<String, Object> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Row && ((Row) o).tableName.equalsIgnoreCase(tableName) && ((Row) o).values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName.toLowerCase(), values);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
