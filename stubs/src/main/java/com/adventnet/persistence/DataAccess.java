// Stand-in for the persistence library's data access: inserts a data object's rows, reads the
// rows of each table a select query names, deletes the rows a criteria matches.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataAccess {

    public static DataObject add(DataObject dobj) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (String table : dobj.getTableNames()) {
                Iterator<Row> rows = dobj.getRows(table);
                while (rows.hasNext()) {
                    Map<String, Object> values = rows.next().getValues();
                    List<Object> params = new ArrayList<>(values.values());
                    String sql = "INSERT INTO " + table + " (" + String.join(",", values.keySet()) + ") VALUES ("
                            + "?,".repeat(params.size()).replaceAll(",$", "") + ")";
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        RelationalAPI.bind(ps, params);
                        ps.executeUpdate();
                    }
                }
            }
        }
        return dobj;
    }

    /** The rows of every selected table, a joined result split back into its tables. */
    public static DataObject get(SelectQuery sq) throws Exception {
        DataObject dobj = new WritableDataObject();
        List<String[]> selected = sq.getSelectedColumns();
        List<Object> params = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(sq.toSQL(params))) {
            RelationalAPI.bind(ps, params);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, Map<String, Object>> rowValues = new LinkedHashMap<>();
                for (int i = 0; i < selected.size(); i++) {
                    rowValues.computeIfAbsent(selected.get(i)[0], t -> new LinkedHashMap<>()).put(selected.get(i)[1], rs.getObject(i + 1));
                }
                WritableDataObject one = new WritableDataObject();
                rowValues.forEach((table, values) -> one.addRow(new Row(table, values)));
                dobj.append(one);
            }
        }
        return dobj;
    }

    public static void delete(Criteria criteria) throws Exception {
        List<Object> params = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM " + criteria.getTableName() + " WHERE " + criteria.toSQL(params))) {
            RelationalAPI.bind(ps, params);
            ps.executeUpdate();
        }
    }
}
