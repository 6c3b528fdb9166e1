// Stand-in for the host program's com.inet.lib.util.IOFunctions (outside code): reading and
// copying streams.
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Stream helpers. The streams are not closed.
 */
public class IOFunctions
{
    /**
     * Reads the stream to its end.
     *
     * @param input the stream
     * @return all remaining bytes
     * @throws IOException if reading fails
     */
    @Nonnull
    public static byte[] readBytes( @Nonnull InputStream input ) throws IOException
    {
        return input.readAllBytes();
    }

    /**
     * Copies the stream to its end into the output.
     *
     * @param input the source
     * @param output the target
     * @return the number of bytes copied
     * @throws IOException if reading or writing fails
     */
    public static long copyData( @Nonnull InputStream input, @Nonnull OutputStream output ) throws IOException
    {
        return input.transferTo( output );
    }
}
