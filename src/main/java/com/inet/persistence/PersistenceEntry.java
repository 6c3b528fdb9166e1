package com.inet.persistence;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An entry of the persistence tree. The root is "/"; an entry can hold a value and children at
 * the same time.
 */
public abstract class PersistenceEntry
{
    /**
     * The full path of this entry, starting with '/'.
     *
     * @return the path
     */
    public abstract String getPath();

    /**
     * Get a child or any other entry relative to this one.
     *
     * @param child a relative or absolute path
     * @return the entry
     * @throws NullPointerException if child is null
     * @throws IllegalArgumentException if the path is not valid
     */
    public abstract PersistenceEntry resolve( String child ) throws NullPointerException, IllegalArgumentException;

    /**
     * The parent entry.
     *
     * @return the parent or null for the root
     */
    public abstract @Nullable PersistenceEntry getParent();

    /**
     * Whether this entry has a value or children.
     *
     * @return true if it exists
     */
    public abstract boolean exists();

    /**
     * The direct children of this entry.
     *
     * @return the children
     */
    public abstract List<PersistenceEntry> getChildren();

    /**
     * Count the entries below this entry whose path relative to it matches a pattern.
     *
     * @param pattern a pattern with the wildcards '*' and '?'
     * @return the count of matching entries
     */
    public long searchCount( @Nonnull String pattern )
    {
        // Counting walks the whole result of search, so its cost grows with the number of matches;
        // a subclass can override this with a cheaper count. A long keeps counts past
        // Integer.MAX_VALUE from wrapping.
        long count = 0;
        // Only the number of iterations matters, hence the unused variable. An empty result gives
        // 0, and the pattern goes to search unchanged.
        for( @SuppressWarnings( "unused" ) PersistenceEntry entry : search( pattern ) )
        {
            // One step per entry that search yields; an entry yielded twice is counted twice.
            count++;
        }
        return count;
    }

    /**
     * Find the entries below this entry whose path relative to it matches a pattern.
     *
     * @param pattern a pattern with the wildcards '*' and '?'
     * @return the matching entries
     */
    public abstract Iterable<PersistenceEntry> search( String pattern );

    /**
     * The value as UTF-8 string.
     *
     * @return the value or null
     */
    public abstract @Nullable String getString();

    /**
     * Set the value from a string, stored as UTF-8.
     *
     * @param value the value
     * @throws NullPointerException if value is null
     */
    public abstract void setString( String value ) throws NullPointerException;

    /**
     * The value.
     *
     * @return the value or null
     */
    public abstract byte @Nullable [] getBytes();

    /**
     * Set the value.
     *
     * @param value the value
     * @throws NullPointerException if value is null
     */
    public abstract void setBytes( byte[] value ) throws NullPointerException;

    /**
     * Read the value.
     *
     * @return a stream or null if there is no value
     */
    public abstract @Nullable InputStream getInputStream();

    /**
     * Set the value from a stream.
     *
     * @param value the stream
     * @throws NullPointerException if value is null
     */
    public abstract void setInputStream( InputStream value ) throws NullPointerException;

    /**
     * Write the value; it is saved when the stream is closed.
     *
     * @return the stream
     */
    public abstract OutputStream getOutputStream();

    /**
     * The size of the value in bytes.
     *
     * @return the size
     */
    public abstract long size();

    /**
     * Delete this entry with all children.
     */
    public abstract void deleteTree();

    /**
     * Delete the value of this entry; the children stay.
     */
    public abstract void deleteValue();

    /**
     * The time of the last change.
     *
     * @return the time in milliseconds
     */
    public abstract long lastModified();

    /**
     * Move this entry with all children to another path.
     *
     * @param newPath the absolute target path
     * @throws IllegalStateException if this is the root or the target exists
     * @throws IllegalArgumentException if the target is the root or below this entry
     */
    public abstract void moveTo( String newPath ) throws IllegalStateException, IllegalArgumentException;

    /**
     * Read the value with random access.
     *
     * @return the reader or null if there is no value
     * @throws UnsupportedOperationException if the backend can't do it
     */
    public abstract @Nullable RandomAccessRead getRandomAccessRead() throws UnsupportedOperationException;
}
