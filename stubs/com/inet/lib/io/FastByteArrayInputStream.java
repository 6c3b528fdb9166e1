// Stand-in for the host program's com.inet.lib.io.FastByteArrayInputStream (outside code): an
// input stream over a byte array, which is used without a copy.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

import javax.annotation.Nonnull;

/**
 * Reads a byte array. The array is not copied.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream
{
    /**
     * @param data the bytes to read
     */
    public FastByteArrayInputStream( @Nonnull byte[] data )
    {
        super( data );
    }
}
