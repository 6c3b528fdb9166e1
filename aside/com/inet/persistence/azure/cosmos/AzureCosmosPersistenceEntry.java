/*
 * Stores a tree of path-named entries in one Cosmos DB container, one main document per path plus
 * extra chunk documents for large values. A main document carries the metadata and either the
 * value inline or a chunkId that links it to chunk documents sharing its filename. Each instance
 * loads its main document lazily through getState and caches it in entryState. A weak map from
 * path to the instance last given state lets deletes and moves clear stale cached state. Writes go
 * through the async container and are waited for, and a delayed task later removes chunk sets the
 * main document no longer references.
 */
package com.inet.persistence.azure.cosmos;

import com.azure.cosmos.CosmosAsyncContainer;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.CosmosItemRequestOptions;
import com.azure.cosmos.models.ExcludedPath;
import com.azure.cosmos.models.IncludedPath;
import com.azure.cosmos.models.IndexingPolicy;
import com.azure.cosmos.models.SqlParameter;
import com.azure.cosmos.models.SqlQuerySpec;
import com.azure.cosmos.util.CosmosPagedIterable;
import com.inet.annotations.JsonData;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.spi.PersistenceHelper;
import com.inet.persistence.spi.util.DatabaseRandomAccessRead;
import com.inet.shared.utils.WeakValueMap;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A {@link PersistenceEntry} realization for azure cosmos db.<br>
 * <br>
 * The document layout is very simple:
 *
 * <pre>
 * {
 * 	filename: path,
 * 	parent: parent path,
 * 	lastModified: timestamp,
 * 	length: size_in_bytes,
 *  data: byte[]
 * }
 * </pre>
 *
 * @see AzureCosmosPersistence
 */
@SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Not security relevant")
public class AzureCosmosPersistenceEntry extends PersistenceEntry {

  /**
   * Draws a fresh chunkId for each chunked write, so a new chunk set never shares its id with the
   * set it replaces and the later cleanup can delete by chunkId.
   */
  private static final Random random = new Random();

  /**
   * Maps each path to the instance that last received state for it; only one instance per path is
   * tracked. Values are weak, so instances no longer in use drop out. Deletes and moves use it to
   * clear that instance's cached state.
   */
  private static final WeakValueMap<String, AzureCosmosPersistenceEntry> REFS_FOR_DELETE = new WeakValueMap<>(new ConcurrentHashMap<>());

  /**
   * Bytes per chunk document. Values shorter than 2 * CHUNK_SIZE (500,000 bytes) stay inline; a
   * 600,000 byte value becomes three chunks of 250,000, 250,000 and 100,000 bytes.
   */
  private static final int CHUNK_SIZE = 250_000;

  @Nonnull
  private String path;

  /**
   * Cached main document, or null when not yet loaded or not found; absence is not cached, so
   * every getState call on a missing entry queries again.
   */
  private EntryPOJO entryState;

  /**
   * Only normalizes the name; no database access happens until state is needed.
   */
  AzureCosmosPersistenceEntry(String path) {
    this.path = PersistenceHelper.checkName(path);
  }

  /**
   * Used for query results: the document is already known, so it is cached and registered, which
   * clears the state of any instance registered earlier for the same path.
   */
  private AzureCosmosPersistenceEntry(EntryPOJO state) {
    this(state.filename);
    entryState = state;
    putReference();
  }

  @Override
  @Nonnull
  public String getPath() {
    return path;
  }

  @Override
  @Nonnull
  public AzureCosmosPersistenceEntry resolve(@Nonnull String child) throws NullPointerException, IllegalArgumentException {
    String childPath = PersistenceHelper.resolve(path, child);
    return new AzureCosmosPersistenceEntry(childPath);
  }

  @Override
  @Nullable
  public AzureCosmosPersistenceEntry getParent() {
    String parentPath = PersistenceHelper.getParentPath(path);
    if (parentPath == null) {
      return null;
    }
    return new AzureCosmosPersistenceEntry(parentPath);
  }

  @Override
  public boolean exists() {
    // Queries the container when no state is cached yet.
    return getState() != null;
  }

  @Override
  @Nonnull
  public List<PersistenceEntry> getChildren() {
    CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
    SqlQuerySpec sql = new SqlQuerySpec("SELECT * FROM c WHERE c.parent = @path", getPathParam());
    CosmosPagedIterable<EntryPOJO> items = fs.queryItems(sql, null, EntryPOJO.class);

    ArrayList<PersistenceEntry> entries = new ArrayList<>();
    for (EntryPOJO entry : items) {
      entries.add(new AzureCosmosPersistenceEntry(entry));
    }
    return entries;
  }

  /**
   * Builds the LIKE parameter for search and searchCount. For the one-character root path, "*"
   * becomes path plus '_' so at least one more character is needed and the root itself is not
   * matched. Below the root, the escaped path plus '/' is the prefix, so "b*" under "/a" gives
   * "/a/b%". Since '%' also matches '/', "*" reaches entries at any depth.
   */
  private List<SqlParameter> searchFilter(@Nonnull String pattern) {
    String base;
    if (path.length() == 1) {
      base = "*".equals(pattern) ? path + '_' : path;
    } else {
      base = AzureCosmosPersistence.escapeLikePattern(path) + '/';
    }
    // Glob wildcards are turned into SQL LIKE wildcards: '*' becomes '%' and '?' becomes '_'. The
    // pattern's own '_', '%' and '[' are escaped first, so only '*' and '?' are wildcards.
    pattern = AzureCosmosPersistence.escapeLikePattern(pattern).replace('*', '%').replace('?', '_');
    return Arrays.asList(new SqlParameter("@pattern", base + pattern));
  }

  @Override
  public long searchCount(@Nonnull String pattern) {
    SqlQuerySpec sql = new SqlQuerySpec("SELECT VALUE COUNT(1) FROM c WHERE c.filename like @pattern AND IS_NULL(c.chunkNumber)",
                                        searchFilter(pattern));
    CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
    return fs.queryItems(sql, null, Long.class).iterator().next();
  }

  @Override
  @Nonnull
  public Iterable<PersistenceEntry> search(@Nonnull String pattern) {
    CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
    SqlQuerySpec sql = new SqlQuerySpec("SELECT * FROM c WHERE c.filename like @pattern AND IS_NULL(c.chunkNumber)", searchFilter(pattern));
    return () -> {
      Iterator<EntryPOJO> it = fs.queryItems(sql, null, EntryPOJO.class).iterator();
      return new Iterator<PersistenceEntry>() {

        @Override
        public PersistenceEntry next() {
          return new AzureCosmosPersistenceEntry(it.next());
        }

        @Override
        public boolean hasNext() {
          return it.hasNext();
        }
      };
    };
  }

  @Override
  @Nullable
  public String getString() {
    byte[] bytes = getBytes();
    if (bytes == null) {
      return null;
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  @Override
  public void setString(@Nonnull String value) throws NullPointerException {
    setBytes(value.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  @Nullable
  public byte[] getBytes() {
    EntryPOJO state = getState();
    if (state == null) {
      return null;
    }
    if (state.data != null) {
      return state.data;
    }

    InputStream inputStream = getInputStream();
    if (inputStream == null) {
      return null;
    }
    try {
      return IOFunctions.readBytes(inputStream);
    } catch (IOException ex) {
      // Rethrows the IOException unchecked, so the return below is not reached on error.
      ErrorCode.throwAny(ex);
    }
    return null;
  }

  @Override
  public void setBytes(@Nonnull byte[] value) throws NullPointerException {
    Objects.nonNull(value);
    EntryPOJO entry = getState();

    // For a new entry, missing ancestors are created first as empty folder documents, from the
    // nearest parent upward until an existing one is found.
    if (entry == null) {
      AzureCosmosPersistenceEntry parent = getParent();
      while (parent != null && !parent.exists()) {
        parent.save(null, null);
        parent = parent.getParent();
      }
    }

    save(entry, value);
  }

  /**
   * A null entry means a new main document with a fresh id. Otherwise the given object, normally
   * the cached state, is changed and upserted under its own id, so the cache reflects the write. A
   * null value stores a folder: length 0, no data and no chunkId.
   */
  private void save(@Nullable EntryPOJO entry, @Nullable byte[] value) {
    try {
      CosmosAsyncContainer fs = AzureCosmosPersistence.getAsyncFileSystem();
      boolean isNew;
      if (entry == null) {
        entry = new EntryPOJO();
        entry.id = GUID.generateNew().toString();
        entry.filename = path;
        entry.parent = PersistenceHelper.getParentPath(path);
        isNew = true;
      } else {
        isNew = false;
      }

      MonoQueue queue = new MonoQueue(2);
      // Set on every save, for folders as well as values.
      entry.lastModified = System.currentTimeMillis();
      int length = value != null ? value.length : 0;
      entry.length = length;
      if (length >= 2 * CHUNK_SIZE) {
        // Each chunk document repeats the filename, the shared chunkId and its position, but gets
        // no parent, so it is never listed as a child.
        Long chunkId = entry.chunkId = random.nextLong();
        // Ceiling division, so a partial last chunk is counted.
        int chunks = (length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        for (int i = 0; i < chunks; i++) {
          EntryPOJO chunk = new EntryPOJO();
          chunk.id = GUID.generateNew().toString();
          chunk.filename = path;
          int from = CHUNK_SIZE * i;
          // Only the last chunk may be shorter, taking whatever remains.
          int to = i == chunks - 1 ? length : from + CHUNK_SIZE;
          chunk.data = Arrays.copyOfRange(value, from, to);
          chunk.chunkId = chunkId;
          chunk.chunkNumber = i;
          queue.add(fs.createItem(chunk));
        }
        // A chunked main document carries only metadata; readers find the bytes through chunkId.
        entry.data = null;
      } else {
        entry.data = value;
        // An inline value or a folder has no chunks, so no old chunk id may stay.
        entry.chunkId = null;
      }
      queue.add(fs.upsertItem(entry));
      // The writes are done before the cleanup is scheduled: after a failed upsert the stored
      // document still refers to its old chunks, which must stay.
      queue.block();
      // A new document has no older chunk sets, so cleanup is needed only when an existing
      // document was rewritten.
      if (!isNew) {
        DefaultTimerTask cleanup = new DefaultTimerTask() {

          @Override
          public void runImpl() throws Throwable {
            ForkJoinPool.commonPool().execute(() -> {
              EntryPOJO state = getState();
              if (state != null) {
                // The cleanup reloads the state and keeps only documents whose chunkId equals the
                // current one; all other documents under this path are deleted, including leftover
                // chunk sets. Without a current chunkId every document with one is old (a comparison
                // with null would match nothing).
                SqlQuerySpec sql = new SqlQuerySpec("SELECT c.id, c.filename FROM c WHERE c.filename = @path AND "
                                                    + (state.chunkId == null ? "NOT IS_NULL(c.chunkId)" : "c.chunkId != " + state.chunkId),
                                                    getPathParam());
                deleteItems(sql);
              }
            });
          }
        };
        // The delayed task only hands the query and deletes to the common pool, keeping the timer
        // thread free.
        DefaultTimer.getInstance().schedule(cleanup, 100);
      }
    } catch (CosmosException ex) {
      throw AzureCosmosPersistence.userFriendlyException(ex);
    }
  }

  @Override
  @Nullable
  public InputStream getInputStream() {
    EntryPOJO state = getState();
    if (state != null) {
      if (state.data != null) {
        return new FastByteArrayInputStream(state.data);
      }
      Long chunkId = state.chunkId;
      if (chunkId != null) {
        long length = state.length;
        try {
          SqlQuerySpec sql =
                           new SqlQuerySpec("SELECT * FROM c WHERE c.filename = @path AND c.chunkId = " + chunkId
                                            + " AND NOT IS_NULL(c.chunkNumber) ORDER BY c.chunkNumber",
                                            getPathParam());
          CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
          CosmosPagedIterable<EntryPOJO> items = fs.queryItems(sql, null, EntryPOJO.class);
          Iterator<EntryPOJO> it = items.iterator();
          return new ChunkedInputStream() {

            // Running byte total, checked against the recorded length once the chunks run out.
            private long size;

            @Override
            protected byte[] nextChunk() {
              try {
                if (it.hasNext()) {
                  EntryPOJO next = it.next();
                  byte[] bytes = next.data;
                  size += bytes.length;
                  return bytes;
                }
              } catch (CosmosException ex) {
                throw AzureCosmosPersistence.userFriendlyException(ex);
              }
              // Fewer bytes than the main document records means chunks are missing, for example
              // after a concurrent rewrite removed the old set; this surfaces as an EOFException.
              if(size != length) {
                ErrorCode.throwAny(new EOFException("Unexpected end of stream. (" + size + "/" + length + ")"));
              }
              return null;
            }
          };
        } catch (CosmosException ex) {
          throw AzureCosmosPersistence.userFriendlyException(ex);
        }
      }
    }
    return null;
  }

  @Override
  public void setInputStream(@Nonnull InputStream value) throws NullPointerException {
    try (OutputStream output = getOutputStream()) {
      IOFunctions.copyData(value, output);
    } catch (IOException ex) {
      ErrorCode.throwAny(ex);
    }
  }

  @Override
  @Nonnull
  public OutputStream getOutputStream() {
    return new FastByteArrayOutputStream() {

      private boolean isClosed;

      @Override
      public void write(int datum) {
        if (isClosed) {
          ErrorCode.throwAny(new IOException("Stream closed"));
        }
        super.write(datum);
      }

      @Override
      public void write(byte[] data, int offset, int length) {
        if (isClosed) {
          ErrorCode.throwAny(new IOException("Stream closed"));
        }
        super.write(data, offset, length);
      };

      @Override
      public void close() {
        if (!isClosed) {
          isClosed = true;
          setBytes(toByteArray());
        }
      };
    };
  }

  @Override
  public long size() {
    // The recorded length; 0 for missing entries and folders.
    EntryPOJO state = getState();
    return state == null ? 0L : state.length;
  }

  @Override
  public void deleteTree() {
    SqlQuerySpec sql;
    if (path.length() == 1) {
      sql = new SqlQuerySpec("SELECT c.id, c.filename FROM c");
    } else {
      sql = new SqlQuerySpec("SELECT c.id, c.filename FROM c WHERE c.filename = @path OR STARTSWITH( c.filename, @path || '/')", getPathParam());
    }
    deleteItems(sql);
    deleteParentIfEmpty();
  }

  @Override
  public void deleteValue() {
    if (hasChildren()) {
      EntryPOJO entry = getState();
      save(entry, null);
    } else {
      SqlQuerySpec sql = new SqlQuerySpec("SELECT c.id, c.filename FROM c WHERE c.filename = @path", getPathParam());
      deleteItems(sql);
      entryState = null;
      deleteParentIfEmpty();
    }
  }

  /**
   * Clears the cached state of any tracked instance before each delete, so it reloads next time.
   * Deletes run asynchronously and are awaited by block. A 404 is ignored because the document may
   * already be gone, for example through a concurrent delete; other failures are rethrown.
   */
  private static void deleteItems(SqlQuerySpec sql) {
    try {
      CosmosPagedIterable<EntryPOJO> items = AzureCosmosPersistence.getFileSystem().queryItems(sql, null, EntryPOJO.class);
      CosmosItemRequestOptions options = new CosmosItemRequestOptions();
      MonoQueue queue = new MonoQueue(10);
      CosmosAsyncContainer fs = AzureCosmosPersistence.getAsyncFileSystem();
      for (EntryPOJO item : items) {
        AzureCosmosPersistenceEntry entry = REFS_FOR_DELETE.get(item.filename);
        if (entry != null) {
          entry.entryState = null;
        }

        queue.add(fs.deleteItem(item, options), th -> {
          if (th instanceof CosmosException) {
            CosmosException ex = (CosmosException)th;
            if (ex.getStatusCode() != 404) {
              throw AzureCosmosPersistence.userFriendlyException(ex);
            }
          } else {
            ErrorCode.throwAny(th);
          }
        });
      }
      queue.block();
    } catch (CosmosException ex) {
      throw AzureCosmosPersistence.userFriendlyException(ex);
    }
  }

  /**
   * Walks upward, deleting each ancestor that has no children and stores no value. It stops at the
   * first ancestor with children or with a length above 0.
   */
  private void deleteParentIfEmpty() {
    CosmosContainer fs = AzureCosmosPersistence.getFileSystem();

    AzureCosmosPersistenceEntry parent = this;
    while ((parent = parent.getParent()) != null) {
      if (parent.hasChildren()) {
        break;
      }
      // Only the main document: the chunk documents of a chunked value have length 0 and stay.
      SqlQuerySpec sql = new SqlQuerySpec("SELECT c.id, c.filename, c.length FROM c WHERE c.filename = @path AND IS_NULL(c.chunkNumber)",
                                          parent.getPathParam());
      for (EntryPOJO item : fs.queryItems(sql, null, EntryPOJO.class)) {
        if (item.length > 0) {
          return;
        }
        // Deleted synchronously, so the next ancestor's hasChildren check no longer counts this
        // document.
        fs.deleteItem(item, null);

        AzureCosmosPersistenceEntry entry = REFS_FOR_DELETE.get(item.filename);
        if (entry != null) {
          entry.entryState = null;
        }
      }
    }
  }

  /**
   * Counts documents whose parent is this path; chunk documents have no parent and are never
   * counted.
   */
  private boolean hasChildren() {
    CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
    SqlQuerySpec sql = new SqlQuerySpec("SELECT VALUE COUNT(1) FROM c WHERE c.parent = @path", getPathParam());
    return fs.queryItems(sql, null, Integer.class).iterator().next() > 0;
  }

  @Override
  public long lastModified() {
    // 0 when the entry does not exist.
    EntryPOJO state = getState();
    return state == null ? 0L : state.lastModified;
  }

  @Override
  public void moveTo(String newPath) throws IllegalStateException, IllegalArgumentException {
    if (path.length() <= 1) {
      throw new IllegalStateException("Persistence root can't moved");
    }
    newPath = PersistenceHelper.checkName(PersistenceHelper.resolve(path, newPath));
    if (newPath.length() <= 1) {
      throw new IllegalArgumentException("can not moved to the root");
    }

    AzureCosmosPersistenceEntry newEntry = resolve(newPath);
    if (newEntry.exists()) {
      throw new IllegalStateException("target already exists");
    }

    if (newPath.startsWith(path + '/')) {
      throw new IllegalArgumentException("You can't move to a sub folder");
    }

    AzureCosmosPersistenceEntry parent = newEntry.getParent();
    while (parent != null && !parent.exists()) {
      parent.save(null, null);
      parent = parent.getParent();
    }

    // Matches the entry itself and everything below it, including chunk documents, since they
    // share the filename. The path is escaped, so its '_' and '%' are no wildcards.
    SqlQuerySpec sql = new SqlQuerySpec("SELECT * FROM c WHERE c.filename like @pattern OR c.filename = @path",
                                        Arrays.asList(new SqlParameter("@pattern", AzureCosmosPersistence.escapeLikePattern(path) + "/%"),
                                                      new SqlParameter("@path", path)));
    CosmosPagedIterable<EntryPOJO> items = AzureCosmosPersistence.getFileSystem().queryItems(sql, null, EntryPOJO.class);
    MonoQueue queue = new MonoQueue(10);
    CosmosAsyncContainer fs = AzureCosmosPersistence.getAsyncFileSystem();
    CosmosItemRequestOptions options = new CosmosItemRequestOptions();
    for (EntryPOJO item : items) {
      String oldFilename = item.filename;
      // Swaps the old prefix for the new one: moving "/a/b" to "/c" turns "/a/b/x" into "/c/x".
      String newFilename = newPath + oldFilename.substring(path.length());

      // The delete needs only the id and the filename, which is the partition key; the original
      // object is reused for the copy.
      EntryPOJO deleteItem = new EntryPOJO();
      deleteItem.id = item.id;
      deleteItem.filename = item.filename;

      // A fresh id is needed because the copy lands in a different partition under its new
      // filename.
      item.id = GUID.generateNew().toString();
      item.filename = newFilename;
      // Chunk documents keep no parent, so they are never listed as children.
      item.parent = item.chunkNumber == null ? PersistenceHelper.getParentPath(newFilename) : null;
      queue.add(fs.upsertItem(item));
      queue.add(fs.deleteItem(deleteItem, options), th -> {
        if (th instanceof CosmosException) {
          CosmosException ex = (CosmosException)th;
          if (ex.getStatusCode() != 404) {
            throw ErrorCode.throwAny(th);
          }
        } else {
          throw ErrorCode.throwAny(th);
        }
      });
      AzureCosmosPersistenceEntry entry = REFS_FOR_DELETE.get(oldFilename);
      if (entry != null) {
        entry.entryState = null;
      }
    }
    queue.block();
    // Both this instance and the target reload on next use, since the documents now carry new ids
    // and names.
    entryState = null;
    newEntry.entryState = null;

  }

  @Nullable
  private EntryPOJO getState() {
    EntryPOJO state = entryState;
    if (state == null) {
      try {
        CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
        SqlQuerySpec sql = new SqlQuerySpec("SELECT * FROM c WHERE c.filename = @path AND IS_NULL(c.chunkNumber)", getPathParam());
        CosmosPagedIterable<EntryPOJO> items = fs.queryItems(sql, null, EntryPOJO.class);
        Iterator<EntryPOJO> it = items.iterator();
        if (it.hasNext()) {
          entryState = state = it.next();
          putReference();
        }
      } catch (CosmosException ex) {
        throw AzureCosmosPersistence.userFriendlyException(ex);
      }
    }
    return state;
  }

  /**
   * Registers this instance for its path and clears the state of any other instance registered
   * before it, so at most one tracked instance per path holds cached state.
   */
  private void putReference() {
    AzureCosmosPersistenceEntry entry = REFS_FOR_DELETE.put(path, this);
    if (entry != null && entry != this) {
      entry.entryState = null;
    }
  }

  @Nonnull
  private List<SqlParameter> getPathParam() {
    return Arrays.asList(new SqlParameter("@path", path));
  }

  @Nonnull
  static CosmosContainerProperties getCosmosContainerProperties() {
    CosmosContainerProperties props = new CosmosContainerProperties("files", "/filename");
    IndexingPolicy indexing = new IndexingPolicy();
    indexing.setExcludedPaths(Arrays.asList(new ExcludedPath("/*")));
    indexing.setIncludedPaths(Arrays.asList(new IncludedPath("/filename/?"), new IncludedPath("/parent/?"), new IncludedPath("/chunkId/?"),
                                            new IncludedPath("/chunkNumber/?")));
    props.setIndexingPolicy(indexing);
    return props;
  }

  @Override
  public RandomAccessRead getRandomAccessRead() throws UnsupportedOperationException {
    EntryPOJO state = getState();
    if (state == null) {
      return null;
    }

    if (state.data != null) {
      return RandomAccessRead.wrap(state.data);
    }

    return new AzureCosmosRandomAccessRead(state);
  }

  @JsonData
  private static class EntryPOJO {

    /**
     * A random GUID; a move replaces it.
     */
    public String id;

    public String filename;

    public String parent;

    public long lastModified;

    /**
     * Total value size in bytes on main documents, including chunked ones.
     */
    public long length;

    public byte[] data;

    /**
     * Shared by a main document and all chunks of its current value; null for inline values and
     * folders.
     */
    public Long chunkId;

    public Integer chunkNumber;
  }

  /**
   * Not static, so chunk queries can use the entry's path for the filename filter.
   */
  private class AzureCosmosRandomAccessRead extends DatabaseRandomAccessRead<Long> {

    /**
     * Constructor that takes the chunkId to load and the length.
     *
     * @param state the entry state
     */
    AzureCosmosRandomAccessRead(@Nonnull EntryPOJO state) {
      // The same CHUNK_SIZE used for writing is passed in, so chunk indexes match the stored
      // chunkNumber values.
      super(state.chunkId, state.length, CHUNK_SIZE);
    }

    @Override
    protected byte[] getChunk(int chunkIdx) throws EOFException {
      byte[] chunk = getCache().get(chunkIdx);
      if (chunk == null) {
        try {
          SqlQuerySpec sql = new SqlQuerySpec("SELECT * FROM c WHERE c.filename = @path AND c.chunkId = " + getChunkId() + " AND c.chunkNumber = "
                                              + chunkIdx, getPathParam());
          CosmosContainer fs = AzureCosmosPersistence.getFileSystem();
          CosmosPagedIterable<EntryPOJO> items = fs.queryItems(sql, null, EntryPOJO.class);
          Iterator<EntryPOJO> it = items.iterator();
          if (it.hasNext()) {
            EntryPOJO next = it.next();
            chunk = next.data;
            getCache().put(chunkIdx, chunk);
          } else {
            throw new EOFException("Missing Chunk: " + chunkIdx);
          }

        } catch (CosmosException ex) {
          throw AzureCosmosPersistence.userFriendlyException(ex);
        }
      }
      return chunk;
    }

  }

}
