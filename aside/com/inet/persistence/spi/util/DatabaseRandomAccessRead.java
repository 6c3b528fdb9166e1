package com.inet.persistence.spi.util;

import com.inet.cache.MemoryStoreMap;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Abstract base class for all database random access reads
 */
public abstract class DatabaseRandomAccessRead<T>  extends RandomAccessRead {

    /** A cache that can be used for random access reads. */
    @Nonnull
    private final MemoryStoreMap<Integer, byte[]> cache = new MemoryStoreMap<>( 60, true );

    /** ID of the chunk * */
    private final T chunkId;

    /** Size of the used chunks */
    private final int chunkSize;
    
    /** Size of the complete file */
    private final long length;

    /** Current position for read() * */
    private long pos;

    /**
     * @param chunkId ID of the chunk
     * @param length Size of the complete file
     * @param initialChunkSize Initial size of the used chunks (is overwritten by the size of the first chunk if it can be read)
     */
    protected DatabaseRandomAccessRead( T chunkId, long length, int initialChunkSize ) {
        // The size of chunk 0 replaces initialChunkSize; if reading it fails, the given size is
        // kept. getChunk is called from the constructor, before any subclass field is set.
        this.chunkId = chunkId;
        this.length = length;
        int chunkSize = initialChunkSize;
        try {
            byte[] chunk = getChunk( 0 );
            chunkSize = chunk.length;
        } catch( IOException ex ) {
            // ignore in this case
        }
        this.chunkSize = chunkSize;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.persistence.RandomAccessRead#close()
     */
    @Override
    public void close() throws IOException {
        cache.clear();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.persistence.RandomAccessRead#length()
     */
    @Override
    public long length() throws IOException {
        return length;
    }

    /**
     * @return the chunk cache
     */
    @Nonnull
    protected MemoryStoreMap<Integer, byte[]> getCache() {
        return cache;
    }

    /**
     * @return chunk id
     */
    protected T getChunkId() {
        return chunkId;
    }

    /**
     * Get chunk content from database or from some cache
     * 
     * @param idx Chunk number (0-based)
     * @return chunk content
     * @throws IOException In case of IO issues
     */
    protected abstract byte[] getChunk( int idx ) throws IOException;

    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        // implement the seek based read here
        if( pos >= length ) {
            return -1;
        }

        // Chunks are assumed to be chunkSize long except the last, e.g. pos 10000 with chunkSize
        // 4096 gives chunk 2 and offset 1808.
        int chunkIdx = (int)( pos / chunkSize );

        byte[] chunk = getChunk( chunkIdx );

        int chunkOff = (int)( pos - ( (long)chunkIdx * chunkSize ) );
        // A read never crosses a chunk boundary, so it may return fewer bytes than len; callers
        // must loop.
        int chunkLen = Math.min( len, chunk.length - chunkOff );
        System.arraycopy( chunk, chunkOff, b, off, chunkLen );
        pos += chunkLen;
        return chunkLen;
    }

    /**
     * Get the next byte of the input stream. When the end of the stream has been reached, the value -1 is returned.
     * 
     * @return the next byte of data, or -1 if the end of the stream is reached.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public int read() throws IOException {
        // implement the seek based read here
        if( pos >= length ) {
            return -1;
        }

        int chunkIdx = (int)( pos / chunkSize );

        byte[] chunk = getChunk( chunkIdx );

        int chunkOff = (int)( pos - ( (long)chunkIdx * chunkSize ) );

        pos++;

        // The mask maps the signed byte to 0..255, so -1 stays reserved for end of stream.
        return chunk[chunkOff] & 0xFF;
    }

    /**
     * Set the current read position
     * 
     * @param pos New absolute position for read() operations
     * @throws IOException
     *             if the stream is closed or if some other I/O error occurs.
     */
    @Override
    public void seek( long pos ) throws IOException {
        // Positions past length are accepted; the next read then returns -1.
        if( pos < 0 ) {
            throw new IOException( "Negative seek offset" );
        }

        this.pos = pos;
    }

}
