// Stand-in for the persistence library's query model: a condition on a column (comparator 0
// equal, 8 in a list), or two conditions joined with and().
package com.adventnet.ds.query;

import java.util.List;

public class Criteria {

    private Column column;
    private Object value;
    private int comparator;
    private Criteria left;
    private Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != QueryConstants.EQUAL && comparator != QueryConstants.IN) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria left, Criteria right) {
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, other);
    }

    /** The table the condition's first column belongs to. */
    public String getTableName() {
        return left != null ? left.getTableName() : column.getTableName();
    }

    /** The condition as SQL with placeholders; the values to bind are added to params. */
    public String toSQL(List<Object> params) {
        if (left != null) {
            return "(" + left.toSQL(params) + " AND " + right.toSQL(params) + ")";
        }
        String name = column.getTableName() + "." + column.getColumnName();
        if (comparator == QueryConstants.EQUAL) {
            params.add(value);
            return name + " = ?";
        }
        Object[] values = (Object[]) value;
        StringBuilder sql = new StringBuilder(name + " IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i > 0 ? ",?" : "?");
            params.add(values[i]);
        }
        return sql.append(")").toString();
    }
}
