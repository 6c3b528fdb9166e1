// Stand-in for the host program's com.inet.search.SearchTag (outside code): the name and value type
// of an indexed field.
package com.inet.search;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A searchable field: its tag name and value type. Equal by both.
 */
public class SearchTag
{
    private final String tag;

    private final SearchDataType dataType;

    /**
     * @param tag the tag name
     * @param dataType the type of its values
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType )
    {
        this.tag = tag;
        this.dataType = dataType;
    }

    /**
     * @return the tag name
     */
    @Nonnull
    public String getTag()
    {
        return tag;
    }

    /**
     * @return the type of the values
     */
    @Nonnull
    public SearchDataType getDataType()
    {
        return dataType;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof SearchTag && ((SearchTag)obj).tag.equals( tag ) && ((SearchTag)obj).dataType == dataType;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( tag, dataType );
    }

    @Override
    public String toString()
    {
        return tag + ':' + dataType;
    }
}
