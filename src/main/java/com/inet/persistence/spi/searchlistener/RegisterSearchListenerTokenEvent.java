package com.inet.persistence.spi.searchlistener;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Registration message for a single token. When add is false it is a deregistration.
 */
@JsonData
class RegisterSearchListenerTokenEvent
{
    String indexTagID;

    GUID listenerID;

    String token;

    boolean add;

    RegisterSearchListenerTokenEvent()
    {
        // used for deserialization
    }


    /**
     * @param indexTagID the index tag ID
     * @param listenerID the listener ID
     * @param token the token value
     * @param add true to add the listener or false to remove the listener
     */
    public RegisterSearchListenerTokenEvent( String indexTagID, GUID listenerID, Object token, boolean add )
    {
        super();
        this.indexTagID = indexTagID;
        this.listenerID = listenerID;
        // Stored as a string for serialization. The receiver parses it back via
        // TagIndex.convertToken. A null token throws here.
        this.token = token.toString();
        this.add = add;
    }

}
