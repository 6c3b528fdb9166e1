// Stand-in for the host program's com.inet.lib.io.FastByteArrayOutputStream (outside code): an
// in-memory output stream whose methods throw no IOException.
package com.inet.lib.io;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Collects the written bytes in memory. Not synchronized.
 */
public class FastByteArrayOutputStream extends OutputStream
{
    private byte[] buf = new byte[256];

    private int count;

    @Override
    public void write( int datum )
    {
        ensure( 1 );
        buf[count++] = (byte)datum;
    }

    @Override
    public void write( byte[] data, int offset, int length )
    {
        Objects.checkFromIndexSize( offset, length, data.length );
        ensure( length );
        System.arraycopy( data, offset, buf, count, length );
        count += length;
    }

    /**
     * @return a copy of the bytes written so far
     */
    @Nonnull
    public byte[] toByteArray()
    {
        return Arrays.copyOf( buf, count );
    }

    /**
     * Does nothing; the content stays readable.
     */
    @Override
    public void close()
    {
        // nothing to release
    }

    private void ensure( int more )
    {
        if( count + more > buf.length )
        {
            buf = Arrays.copyOf( buf, Math.max( buf.length * 2, count + more ) );
        }
    }
}
