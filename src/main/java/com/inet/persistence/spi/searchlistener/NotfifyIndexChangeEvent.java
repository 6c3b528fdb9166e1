package com.inet.persistence.spi.searchlistener;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Broadcast to all nodes. It carries the GUIDs of listeners whose results may have changed.
 */
@JsonData
class NotfifyIndexChangeEvent
{
    private Set<GUID> ids;

    private NotfifyIndexChangeEvent()
    {
        // used for deserialization
    }

    /**
     * @param ids the IDs of the possibly changed listeners
     */
    NotfifyIndexChangeEvent( @Nonnull Set<GUID> ids )
    {
        super();
        // The set is kept by reference, not copied.
        this.ids = ids;
    }

    /**
     * @return the listener IDs
     */
    Set<GUID> getIds()
    {
        return ids;
    }

}
