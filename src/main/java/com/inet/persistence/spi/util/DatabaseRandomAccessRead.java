package com.inet.persistence.spi.util;

import com.inet.cache.MemoryStoreMap;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * An abstract random access reader that loads its data in chunks.
 *
 * @param <T> the type of the chunck id
 */
public abstract class DatabaseRandomAccessRead<T> extends RandomAccessRead {

    @Nonnull
    private final MemoryStoreMap<Integer, byte[]> cache = new MemoryStoreMap<>( 60, true );

    private final T   chunkId;

    private final int chunkSize;

    private final long length;

    private long       pos;

    /**
     * A helper to provide a random access InputStream to a data blob in the DB
     *
     * @param chunkId The data blob Id
     * @param length The datablob length
     * @param initialChunkSize The initial chunk size
     */
    protected DatabaseRandomAccessRead( T chunkId, long length, int initialChunkSize ) {
        this.chunkId = chunkId;
        this.length = length;
        int chunkSize;
        try {
            // Chunk 0 is fetched in the constructor, before subclass fields are set, to learn the
            // real chunk size; every later offset is derived from it.
            chunkSize = getChunk( 0 ).length;
        } catch( IOException e ) {
            // fall back to the given chunk size
            chunkSize = initialChunkSize;
        }
        this.chunkSize = chunkSize;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void close() throws IOException {
        cache.clear();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public long length() throws IOException {
        return length;
    }

    /**
     * Query the chunk as byte array.
     *
     * @param nr The chunk index.
     * @return The chunk content.
     * @throws IOException If loading the chunk content fails in any way.
     */
    protected abstract byte[] getChunk( int nr ) throws IOException;

    @Nonnull
    protected MemoryStoreMap<Integer, byte[]> getCache() {
        return cache;
    }

    protected T getChunkId() {
        return chunkId;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        if( pos >= length ) {
            return -1;
        }
        int chunkIdx = (int)(pos / chunkSize);
        byte[] chunk = getChunk( chunkIdx );
        // The long cast keeps chunkIdx * chunkSize from overflowing int for data beyond 2 GB, e.g.
        // chunk 3 of 1,000,000-byte chunks at pos 3,000,100 gives offset 100.
        int chunkOff = (int)(pos - chunkIdx * (long)chunkSize);
        // Reads never cross a chunk boundary, so one call may return fewer bytes than len; callers
        // must loop.
        int chunkLen = Math.min( len, chunk.length - chunkOff );
        System.arraycopy( chunk, chunkOff, b, off, chunkLen );
        pos += chunkLen;
        return chunkLen;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int read() throws IOException {
        if( pos >= length ) {
            return -1;
        }
        int chunkIdx = (int)(pos / chunkSize);
        byte[] chunk = getChunk( chunkIdx );
        int chunkOff = (int)(pos - chunkIdx * (long)chunkSize);
        pos++;
        return chunk[chunkOff] & 0xFF;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void seek( long pos ) throws IOException {
        if( pos < 0 ) {
            throw new IOException( "Negative seek offset" );
        }
        // Seeking past length is allowed; the next read then reports end of data.
        this.pos = pos;
    }

}
