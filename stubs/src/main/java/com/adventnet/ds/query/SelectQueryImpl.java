// Stand-in for the persistence library's query model: a select over a table and its joins.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public List<String[]> getSelectedColumns() {
        List<String[]> selected = new ArrayList<>();
        for (Column column : columns) {
            if (column.getColumnName().equals("*")) {
                for (String[] col : RelationalAPI.getInstance().getColumns(column.getTableName())) {
                    selected.add(new String[]{column.getTableName(), col[0]});
                }
            } else {
                selected.add(new String[]{column.getTableName(), column.getColumnName()});
            }
        }
        return selected;
    }

    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<String[]> selected = getSelectedColumns();
        for (int i = 0; i < selected.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(selected.get(i)[0]).append('.').append(selected.get(i)[1]);
        }
        sql.append(" FROM ").append(table.getTableName());
        for (Join join : joins) {
            sql.append(join.toSQL());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }
}
