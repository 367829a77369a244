// Stand-in for the persistence library's data object: rows grouped by table.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public interface DataObject extends Serializable {

    void addRow(Row row);

    /** Adds the other object's rows that this one does not hold yet. */
    void append(DataObject other);

    boolean containsTable(String tableName);

    Iterator<Row> getRows(String tableName);

    /** Removes the table's rows; only a null criteria (every row) is supported. */
    void deleteRows(String tableName, Criteria criteria);

    void deleteRowsIgnoreFK(String tableName, Criteria criteria);

    List<String> getTableNames();
}
