package com.inet.persistence.spi;

import com.inet.cache.MemoryStoreMap;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Abstract class to implement a {@link com.inet.persistence.RandomAccessRead} that reads its data in chunks from a database.
 *
 */
public abstract class DatabaseRandomAccessRead extends RandomAccessRead {

    @Nonnull
    private final MemoryStoreMap<Integer, byte[]> cache = new MemoryStoreMap<>();

    private final Object chunkId;

    private final int chunkSize;

    private final long length;

    private long pos;

    /**
     * Create a new {@link RandomAccessRead}.
     *
     * @param chunkId the chunkId of the chunk in the database.
     * @param length is the length of this whole resource.
     * @param initialChunkSize is the chunk size if it can't be determined during read / first read method.
     */
    protected DatabaseRandomAccessRead( Object chunkId, long length, int initialChunkSize ) {
        // Cached chunks expire after the timeout.
        cache.setTimeout( 60, true );
        this.chunkId = chunkId;
        this.length = length;
        int chunkSize;
        try {
            // The size of chunk 0 defines the chunk size for all offset math, so every chunk
            // except the last must have this same length.
            chunkSize = getChunk( 0 ).length;
        } catch( IOException e ) {
            // If chunk 0 cannot be read here, the caller-supplied size is used instead and the
            // error only surfaces again on a later read.
            chunkSize = initialChunkSize;
        }
        this.chunkSize = chunkSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        cache.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length() throws IOException {
        return length;
    }

    /**
     * @return the cache
     */
    @Nonnull
    protected MemoryStoreMap<Integer, byte[]> getCache() {
        return cache;
    }

    /**
     * @return the chunkId
     */
    protected Object getChunkId() {
        return chunkId;
    }

    /**
     * Get a new chunk from the database
     *
     * @param chunkIndex is the number of the chunk
     * @return the resulting chunk
     * @throws IOException if the chunk can't be read.
     */
    protected abstract byte[] getChunk( int chunkIndex ) throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        if( pos >= length ) {
            return -1;
        }
        // Chunks are fixed-size, so the index is pos / chunkSize; e.g. pos 10000 with chunkSize
        // 4096 gives chunk 2 at offset 1808. The cast assumes fewer than 2^31 chunks.
        int chunkIdx = (int)( pos / chunkSize );
        byte[] chunk = getChunk( chunkIdx );
        int chunkOff = (int)( pos - (long)chunkIdx * chunkSize );
        // Copies at most to the end of the current chunk, so a read may return fewer bytes than
        // requested even when more data follows; callers must loop.
        int chunkLen = Math.min( len, chunk.length - chunkOff );
        System.arraycopy( chunk, chunkOff, b, off, chunkLen );
        pos += chunkLen;
        return chunkLen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        if( pos >= length ) {
            return -1;
        }
        int chunkIdx = (int)( pos / chunkSize );
        byte[] chunk = getChunk( chunkIdx );
        int chunkOff = (int)( pos - (long)chunkIdx * chunkSize );
        pos++;
        // Masks to 0..255 so a byte value is never confused with the -1 end marker.
        return chunk[chunkOff] & 0xFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void seek( long pos ) throws IOException {
        if( pos < 0 ) {
            throw new IOException( "Negative seek offset" );
        }
        // Seeking past length is allowed; reads then return -1.
        this.pos = pos;
    }
}
