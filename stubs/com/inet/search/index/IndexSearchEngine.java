// Stand-in for the host program's com.inet.search.index.IndexSearchEngine (outside code): only the
// logger and the id type of an index; there is no query engine here.
package com.inet.search.index;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The search engine of an index, reduced to what the tag indexes read from it.
 *
 * @param <ID> the id type of the index
 */
public class IndexSearchEngine<ID>
{
    /**
     * The logger of the search.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Search" );

    private final IdType<ID> idType;

    /**
     * @param idClass the class of the ids, e.g. GUID or String; ids must be JSON-serializable
     */
    public IndexSearchEngine( @Nonnull Class<ID> idClass )
    {
        this.idType = new IdType<>( idClass );
    }

    /**
     * @return the id type of the index
     */
    @Nonnull
    public IdType<ID> getIdType()
    {
        return idType;
    }

    /**
     * Describes the type of the ids.
     *
     * @param <ID> the id type
     */
    public static class IdType<ID>
    {
        private final Class<ID> type;

        private IdType( Class<ID> type )
        {
            this.type = type;
        }

        /**
         * @return the class of the ids
         */
        @Nonnull
        public Class<ID> getType()
        {
            return type;
        }
    }
}
