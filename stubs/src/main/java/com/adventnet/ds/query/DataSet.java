// Stand-in for the persistence library's query result: the rows of a select, read by position
// or by column name (upper case).
package com.adventnet.ds.query;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet implements AutoCloseable {

    private final PreparedStatement statement;
    private final ResultSet resultSet;

    public DataSet(PreparedStatement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int index) throws SQLException {
        return resultSet.getMetaData().getColumnLabel(index).toUpperCase();
    }

    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    public String getAsString(String columnName) throws SQLException {
        return resultSet.getString(columnName);
    }

    public Long getAsLong(String columnName) throws SQLException {
        long value = resultSet.getLong(columnName);
        return resultSet.wasNull() ? null : value;
    }

    public void close() throws SQLException {
        resultSet.close();
        statement.close();
    }
}
