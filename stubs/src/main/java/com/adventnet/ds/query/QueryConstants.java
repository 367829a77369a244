// Stand-in for the persistence library's query model: the comparators of a Criteria.
package com.adventnet.ds.query;

public class QueryConstants {

    public static final int EQUAL = 0;
    public static final int IN = 8;
}
