// Stand-in for the host program's com.inet.search.index.SearchResultListener (outside code): is
// told when the result of a search may have changed.
package com.inet.search.index;

/**
 * Watches the result of a search.
 *
 * @param <ID> the id type of the index
 */
public interface SearchResultListener<ID>
{
    /**
     * Notes that an index change may affect the result; cheap, called for every matching change.
     */
    void markPossibleChanged();

    /**
     * Checks the result again if it was marked as possibly changed.
     */
    void check();
}
