package com.inet.persistence;

import com.inet.logging.EventLog;

import java.util.Iterator;

/**
 * Storage of one event log. A row is [ISO time, account id, account name, event, message, data,
 * extra columns..., node].
 */
public interface EventLogPersistence
{
    /**
     * Append an event.
     *
     * @param eventData the event
     */
    void write( EventLog.EventData eventData );

    /**
     * Get all stored events in the order of their time.
     *
     * @return the rows
     */
    Iterator<String[]> getEvents();

    /**
     * Release the resources of this log; the stored events are kept.
     */
    void close();

    /**
     * Delete the log with all its events.
     */
    void delete();
}
