package com.inet.persistence.spi.searchlistener;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.search.command.SearchCondition;

/**
 * Sent over persistence. The token travels as a string and is converted back with the tag's type
 * on the receiver.
 */
@JsonData
class RegisterSearchListenerMatcherEvent extends RegisterSearchListenerTokenEvent
{
    /**
     * Combined with the converted token to rebuild an equal ListenerTokenMatcher on the remote
     * side. Equality is needed so that removal finds the entry.
     */
    SearchCondition.SearchTermOperator operator;

    private RegisterSearchListenerMatcherEvent()
    {
        // used for deserialization
    }

    /**
     * @param indexTagID the index tag ID
     * @param listenerID the listener ID
     * @param token the token of the matcher
     * @param operator the operator of the matcher
     * @param add true to add the listener or false to remove the listener
     */
    public RegisterSearchListenerMatcherEvent( String indexTagID, GUID listenerID, Object token, SearchCondition.SearchTermOperator operator, boolean add )
    {
        super( indexTagID, listenerID, token, add );
        this.operator = operator;
    }

}
