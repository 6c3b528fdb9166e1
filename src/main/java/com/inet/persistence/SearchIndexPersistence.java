package com.inet.persistence;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.TagIndex;

import java.io.IOException;
import java.util.Map;

/**
 * The stored data of one search index: a tag index per search tag, the index attributes and the
 * reindex mark.
 *
 * @param <ID> the type of the indexed ids
 */
public interface SearchIndexPersistence<ID>
{
    /**
     * Create or open the index of a tag.
     *
     * @param searchTag the tag
     * @return the tag index
     * @throws IOException if the storage fails
     */
    TagIndex<ID> createTag( SearchTag searchTag ) throws IOException;

    /**
     * Delete the index of a tag.
     *
     * @param tag the name of the tag
     * @throws IOException if the storage fails
     */
    void deleteTag( String tag ) throws IOException;

    /**
     * Set the search engine that uses this index.
     *
     * @param engine the engine
     */
    void setEngine( IndexSearchEngine<ID> engine );

    /**
     * Whether the index was marked for a full reindex.
     *
     * @return true if a reindex is needed
     */
    boolean needReindex();

    /**
     * Mark the index for a full reindex.
     *
     * @throws IOException if the storage fails
     */
    void markForReindex() throws IOException;

    /**
     * Load the stored attributes of the index.
     *
     * @return the attributes
     */
    Map<String, String> loadIndexAttributes();

    /**
     * Store the attributes of the index.
     *
     * @param attributes the attributes
     * @throws IOException if the storage fails
     */
    void saveIndexAttributes( Map<String, String> attributes ) throws IOException;

    /**
     * The name of the index.
     *
     * @return the name
     */
    String getName();

    /**
     * Write all pending changes.
     */
    void saveOutstanding();

    /**
     * Called after a set of changes is complete.
     */
    default void changesCompleted()
    {
        // nothing to do if the changes are written at once
    }

    /**
     * Create an empty copy of this index, to be filled and then swapped in with replaceWith.
     *
     * @return the copy
     * @throws IOException if the storage fails
     */
    SearchIndexPersistence<ID> copy() throws IOException;

    /**
     * Replace the data of this index with the data of a copy.
     *
     * @param copy the filled copy
     * @param searchTags the tag indexes that are in use
     * @throws IOException if the storage fails
     */
    void replaceWith( SearchIndexPersistence<ID> copy, Map<SearchTag, TagIndex<ID>> searchTags ) throws IOException;

    /**
     * Delete the index with all its data.
     */
    void delete();
}
