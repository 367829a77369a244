// Stand-in for the persistence library's query model: a select over a table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    /** The selected columns as {table, COLUMN} pairs, "*" expanded to every column of its table. */
    List<String[]> getSelectedColumns();

    /** The query as SQL with placeholders; the values to bind are added to params. */
    String toSQL(List<Object> params);
}
