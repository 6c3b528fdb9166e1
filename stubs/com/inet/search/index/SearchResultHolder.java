// Stand-in for the host program's com.inet.search.index.SearchResultHolder (outside code): collects
// the ids that a tag index search finds.
package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Collects search hits: each id with whether any hit was an exact match of the searched value.
 *
 * @param <ID> the id type of the index
 */
public class SearchResultHolder<ID>
{
    private final Map<ID, Boolean> results = new LinkedHashMap<>();

    /**
     * Adds a hit.
     *
     * @param id the found id
     * @param equals whether the stored value matches the searched value exactly
     * @param tag the tag name
     * @param token the user token of the search
     * @param condition the condition that found it
     */
    public synchronized void add( ID id, boolean equals, String tag, String token, SearchCondition condition )
    {
        results.merge( id, equals, Boolean::logicalOr );
    }

    /**
     * @return a copy of the hits: id to exact-match flag, in the order first found
     */
    @Nonnull
    public synchronized Map<ID, Boolean> getResults()
    {
        return new LinkedHashMap<>( results );
    }
}
