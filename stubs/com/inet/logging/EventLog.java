// Stand-in for the host program's com.inet.logging.EventLog (outside code): only the data of one
// event log record.
package com.inet.logging;

import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nullable;

/**
 * The event log of the program.
 */
public class EventLog
{
    /**
     * One record of the event log.
     */
    public static class EventData
    {
        private final long timeMillis;

        private final UserAccount account;

        private final String event;

        private final String message;

        private final String data;

        private final Object[] extraColumns;

        /**
         * @param timeMillis the time of the event in milliseconds since 1970
         * @param account the user that caused the event, or null
         * @param event the event name
         * @param message the message
         * @param data additional data
         * @param extraColumns values of extra columns, or null
         */
        public EventData( long timeMillis, @Nullable UserAccount account, String event, String message, String data,
                          @Nullable Object[] extraColumns )
        {
            this.timeMillis = timeMillis;
            this.account = account;
            this.event = event;
            this.message = message;
            this.data = data;
            this.extraColumns = extraColumns;
        }

        /**
         * @return the values of extra columns; the array and its elements can be null
         */
        @Nullable
        public Object[] getExtraColumns()
        {
            return extraColumns;
        }

        /**
         * @return the time of the event in milliseconds since 1970
         */
        public long getTimeMillis()
        {
            return timeMillis;
        }

        /**
         * @return the user that caused the event, or null
         */
        @Nullable
        public UserAccount getAccount()
        {
            return account;
        }

        /**
         * @return the event name
         */
        public String getEvent()
        {
            return event;
        }

        /**
         * @return the message
         */
        public String getMessage()
        {
            return message;
        }

        /**
         * @return additional data
         */
        public String getData()
        {
            return data;
        }
    }
}
