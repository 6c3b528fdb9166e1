// Stand-in for the host program's com.inet.search.command.SearchCondition (outside code): one
// condition of a search: tag, operator and value.
package com.inet.search.command;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A condition on one search tag.
 */
public class SearchCondition
{
    /**
     * The comparison of a condition. BETWEEN and NOT_BETWEEN take an Object[2] {low, high} (bounds included), IN a
     * Collection.
     */
    public enum SearchTermOperator
    {
        Equals, Unequals, StartsWith, Contains, GT, GE, LT, LE, BETWEEN, NOT_BETWEEN, IN
    }

    private final String tag;

    private final SearchTermOperator operator;

    private final Object value;

    /**
     * @param tag the tag name
     * @param operator the comparison
     * @param value the value to compare with
     */
    public SearchCondition( @Nonnull String tag, @Nonnull SearchTermOperator operator, @Nullable Object value )
    {
        this.tag = tag;
        this.operator = operator;
        this.value = value;
    }

    /**
     * Creates a copy of a condition with another operator.
     *
     * @param base the condition to copy
     * @param operator the new comparison
     */
    public SearchCondition( @Nonnull SearchCondition base, @Nonnull SearchTermOperator operator )
    {
        this( base.tag, operator, base.value );
    }

    /**
     * @return the comparison
     */
    @Nonnull
    public SearchTermOperator getOperator()
    {
        return operator;
    }
}
