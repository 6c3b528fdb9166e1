// Stand-in for the host program's com.inet.lib.io.ChunkedInputStream (outside code): an input
// stream whose data comes from a sequence of byte array chunks.
package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * An input stream over chunks that subclasses deliver one after the other.
 */
public abstract class ChunkedInputStream extends InputStream
{
    private byte[] chunk = new byte[0];

    private int pos;

    private boolean end;

    /**
     * Returns the next chunk of data.
     *
     * @return the next chunk, or null at the end of the data
     * @throws IOException if reading fails
     */
    protected abstract byte[] nextChunk() throws IOException;

    @Override
    public int read() throws IOException
    {
        return fill() ? chunk[pos++] & 0xFF : -1;
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException
    {
        Objects.checkFromIndexSize( off, len, b.length );
        if( len == 0 )
        {
            return 0;
        }
        if( !fill() )
        {
            return -1;
        }
        int count = Math.min( len, chunk.length - pos );
        System.arraycopy( chunk, pos, b, off, count );
        pos += count;
        return count;
    }

    /**
     * Makes sure there is unread data in the current chunk.
     *
     * @return false at the end of the data
     * @throws IOException if reading fails
     */
    private boolean fill() throws IOException
    {
        while( !end && pos >= chunk.length )
        {
            byte[] next = nextChunk();
            if( next == null )
            {
                end = true;
            }
            else
            {
                chunk = next;
                pos = 0;
            }
        }
        return !end;
    }
}
