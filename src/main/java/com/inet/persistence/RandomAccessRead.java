package com.inet.persistence;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads a value at any position.
 */
public abstract class RandomAccessRead implements Closeable
{
    /**
     * A reader over data in memory.
     *
     * @param data the data
     * @return the reader
     */
    public static RandomAccessRead wrap( byte[] data )
    {
        // The reader uses the given array directly without copying it, so later changes to the
        // array show through.
        return new RandomAccessRead()
        {
            private int pos;

            @Override
            public void close()
            {
                // nothing to release
            }

            @Override
            public long length()
            {
                return data.length;
            }

            @Override
            public int read( byte[] b, int off, int len )
            {
                if( pos >= data.length )
                {
                    return -1;
                }
                // Clipped to the bytes left: with 10 bytes, pos 8 and len 5, two bytes are copied
                // and 2 is returned. A len of 0 before the end returns 0, not -1.
                len = Math.min( len, data.length - pos );
                System.arraycopy( data, pos, b, off, len );
                pos += len;
                return len;
            }

            @Override
            public int read()
            {
                // The mask turns a stored 0xFF into 255, so -1 only ever means the end.
                return pos < data.length ? data[pos++] & 0xFF : -1;
            }

            @Override
            public void seek( long pos ) throws IOException
            {
                if( pos < 0 )
                {
                    throw new IOException( "Negative seek offset" );
                }
                // Positions past the end clamp to the length, so the next read returns -1; the min
                // also keeps the int cast from overflowing.
                this.pos = (int)Math.min( pos, data.length );
            }
        };
    }

    @Override
    public abstract void close() throws IOException;

    /**
     * The length of the value.
     *
     * @return the length in bytes
     * @throws IOException if the reader is closed or the read fails
     */
    public abstract long length() throws IOException;

    /**
     * Read bytes at the current position; may return fewer than len.
     *
     * @param b the buffer
     * @param off the offset in the buffer
     * @param len the maximum count
     * @return the count of read bytes or -1 at the end
     * @throws IOException if the read fails
     */
    public abstract int read( byte[] b, int off, int len ) throws IOException;

    /**
     * Read one byte at the current position.
     *
     * @return the byte or -1 at the end
     * @throws IOException if the read fails
     */
    public abstract int read() throws IOException;

    /**
     * Set the current position.
     *
     * @param pos the position
     * @throws IOException if the position is negative or the reader is closed
     */
    public abstract void seek( long pos ) throws IOException;
}
