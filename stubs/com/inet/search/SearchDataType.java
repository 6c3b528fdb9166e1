// Stand-in for the host program's com.inet.search.SearchDataType (outside code): the value types
// of a search tag.
package com.inet.search;

/**
 * The type of the values of a search tag. Date values are milliseconds (Long); map types index their entries' values.
 */
public enum SearchDataType
{
    ID, String, Integer, Long, Double, Date, StringMap, IntegerMap
}
