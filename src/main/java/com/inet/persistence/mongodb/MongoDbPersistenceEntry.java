/*
 * Stores a tree of persistence entries in one MongoDB collection, one main document per path,
 * keyed by "filename" and carrying the parent path under metadata.parent. Values under 500000
 * bytes are stored inline as binary. Larger values are split into chunk documents of 250000 bytes
 * that share the main document's chunkId and are ordered by chunkNumber; main documents are the
 * ones without chunkNumber. Each entry caches its main document lazily, and a static map from path
 * to the latest registered entry lets writes, deletes and moves reset another object's cache for
 * the same path. Writing creates missing ancestors as data-less documents, deleting prunes
 * ancestors left empty, and documents with a chunkSize field are read through GridFS and rewritten
 * in the current format.
 */
package com.inet.persistence.mongodb;

import com.inet.error.ErrorCode;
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
import com.mongodb.BasicDBObject;
import com.mongodb.MongoGridFSException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Binary;
import org.bson.types.ObjectId;

/**
 * MongoDB implementation of {@link PersistenceEntry}.
 */
class MongoDbPersistenceEntry extends PersistenceEntry {

    /**
     * Maps each path to the entry object last registered for it by putReference, so deleting and
     * moving code can reset that object's cached document.
     */
    private static final WeakValueMap<String, MongoDbPersistenceEntry> REFS_FOR_DELETE = new WeakValueMap<>(new ConcurrentHashMap<>());

    private static final String FILENAME = "filename";
    private static final String PARENT = "parent";

    private static final String METADATA = "metadata";
    /**
     * Dotted field path used to query children by their parent path.
     */
    private static final String PARENT_FIELD = METADATA + '.' + PARENT;
    private static final String LENGTH = "length";
    private static final String UPLOAD_DATE = "uploadDate";
    private static final String DATA = "data";

    /**
     * Shared by a chunked main document and all of its chunks; a fresh id is drawn on every
     * chunked save, so chunks of an older write can be told apart.
     */
    private static final String CHUNK_ID = "chunkId";
    /**
     * Present only on chunk documents, so filter() and searchFilter() select main documents by
     * requiring its absence.
     */
    private static final String CHUNK_NUMBER = "chunkNumber";
    /**
     * Key in the metadata of a chunkSize document that marks it as having no value.
     */
    @Deprecated
    private static final String NO_DATA = "nodata";

    /**
     * Its presence marks a document in the old format that is read through GridFS.
     */
    @Deprecated
    private static final String CHUNKSIZE_COL = "chunkSize";
    /**
     * Bytes per chunk, also handed to the random access reader so that chunk index i covers bytes
     * i*250000 up to the next chunk. For example, 600000 bytes become chunks of 250000, 250000 and
     * 100000 bytes.
     */
    private static final int CHUNK_SIZE = 250_000;

    @Nonnull
    private final String path;

    /**
     * Cached main document of this path; null means not loaded yet or reset, and getMongoDbFile
     * then queries again.
     */
    private Document mongoDbFile;

    /**
     * Create a new {@link MongoDbPersistenceEntry} with the given path
     *
     * @param path the path has to start with a '/'
     */
    MongoDbPersistenceEntry(String path) {
        // Touches no database; only the path is checked and normalized.
        this.path = PersistenceHelper.checkName(path);
    }

    /**
     * Builds an entry from a document already fetched by a query, so no extra lookup is needed,
     * and registers it in the reference map.
     */
    private MongoDbPersistenceEntry(Document file) {
        this(file.getString(FILENAME));
        mongoDbFile = file;
        putReference();
    }
    
    @Override
    public @Nonnull String getPath() {
        return path;
    }

    @Override
    public @Nonnull MongoDbPersistenceEntry resolve(@Nonnull String child) {
        // Only computes the child path; the database is queried later, when the child is used.
        String childPath = PersistenceHelper.resolve(path, child);
        return new MongoDbPersistenceEntry(childPath);
    }

    @Override
    public MongoDbPersistenceEntry getParent() {
        // The parent path is null for the root, so the root has no parent entry.
        String parentPath = PersistenceHelper.getParentPath(path);
        if (parentPath == null) {
            return null;
        }
        return new MongoDbPersistenceEntry(parentPath);
    }

    @Override
    public boolean exists() {
        // Loads and caches the main document on first use; a missing entry is queried again on
        // every call.
        return getMongoDbFile() != null;
    }

    @Override
    public @Nonnull List<PersistenceEntry> getChildren() {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        // Chunk documents carry no metadata, so only main documents match a parent query and are
        // listed as children.
        FindIterable<Document> children = fs.find(Filters.eq(PARENT_FIELD, path));
        ArrayList<PersistenceEntry> entries = new ArrayList<>();
        for (Document child : children) {
            entries.add(new MongoDbPersistenceEntry(child));
        }
        return entries;
    }

    /**
     * Turns a search pattern relative to this entry into a filename regex. Below the root the
     * pattern is prefixed with the path and a slash, so "/a" with "x*" searches "/a/x*".
     */
    private @Nonnull Bson searchFilter(@Nonnull String pattern) {
        String base;
        if (path.length() == 1) {
            if ("*".equals(pattern)) {
                base = path + "?"; // to prevent the search of the full tree for a pattern *
            } else {
                base = path; // to start from the base!
            }
        } else {
            base = path + '/';
        }
        Bson filter = Filters.regex(FILENAME, PersistenceHelper.searchPatternToRegex(base + pattern));
        // Chunk documents share the main document's filename, so without this condition a chunked
        // value would be found several times.
        return Filters.and(filter, Filters.exists(CHUNK_NUMBER, false));
    }

    @Override
    public long searchCount(@Nonnull String pattern) {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        return fs.countDocuments(searchFilter(pattern));
    }

    @Override
    public @Nonnull Iterable<PersistenceEntry> search(@Nonnull String pattern) {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        // The query is only built here; it runs each time iterator() is called, so every iteration
        // opens a new cursor.
        final FindIterable<Document> files = fs.find(searchFilter(pattern));
        return () -> {
            MongoCursor<Document> iterator = files.iterator();
            return new Iterator<PersistenceEntry>() {
                @Override
                public PersistenceEntry next() {
                    Document file = iterator.next();
                    return new MongoDbPersistenceEntry(file);
                }

                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }
            };
        };
    }

    @Override
    public String getString() {
        // Null both for a missing or data-less entry and for a failed read.
        byte[] bytes = getBytes();
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] getBytes() {
        try {
            InputStream inputStream = getInputStream();
            if (inputStream == null) {
                return null;
            }
            // A read error is turned into null rather than thrown.
            return IOFunctions.readBytes(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public InputStream getInputStream() {
        // Checks the storage forms in order: inline data, chunks, then the old chunkSize format; a
        // data-less node or missing entry gives null.
        Document file = getMongoDbFile();
        if (file != null) {
            Binary data = (Binary)file.get(DATA);
            if (data != null) {
                return new FastByteArrayInputStream(data.getData());
            }
            Object chunkId = file.get(CHUNK_ID);
            if (chunkId != null) {
                return new ChunkedInputStream() {
                    // The stored total length is compared with the bytes read once the chunks run
                    // out.
                    private long length = file.getLong(LENGTH);
                    // Matching on chunkId as well skips chunks of an older write of this path that
                    // the cleanup task has not removed yet.
                    private Bson filter = Filters.and(Filters.eq(FILENAME, path), Filters.eq(CHUNK_ID, chunkId), Filters.exists(CHUNK_NUMBER));
                    private MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
                    // Sorting by chunkNumber makes the chunks concatenate in the order saveChunks
                    // wrote them; the cursor is opened as soon as the stream is created.
                    private MongoCursor<Document> it = fs.find(filter).sort(Sorts.ascending(CHUNK_NUMBER)).iterator();
                    private long size = 0;

                    @Override
                    protected byte[] nextChunk() {
                        if (it.hasNext()) {
                            Document next = it.next();
                            if (next != null) {
                                byte[] bytes = ((Binary)next.get(DATA)).getData();
                                size += bytes.length;
                                return bytes;
                            }
                        }
                        // Detects missing chunks: if length is 600000 but only two chunks are
                        // found, size is 500000 and an EOFException with "(500000/600000)" is
                        // raised.
                        if (size != length) {
                            ErrorCode.throwAny(new EOFException("Unexpected end of stream. (" + size + '/' + length + ')'));
                        }
                        return null;
                    }

                    @Override
                    public void close() {
                        // a stream closed before its end gives its cursor back
                        it.close();
                    }
                };
            }

            // Old-format document, recognized by its chunkSize field.
            if (file.containsKey(CHUNKSIZE_COL)) {
                Document doc = (Document)file.get(METADATA);
                // An old document marked with the no-data key has no value to read.
                if (doc != null && doc.containsKey(NO_DATA)) {
                    return null;
                }

                // Hybrid support of old files
                try {
                    // The whole value is read before the GridFS file is deleted, so a failed read
                    // leaves the old document in place.
                    ObjectId id = file.getObjectId("_id");
                    InputStream stream = MongoDbPersistence.getGridFS().openDownloadStream(id);
                    byte[] bytes = IOFunctions.readBytes(stream);
                    // convert the old entry to the new format
                    MongoDbPersistence.getGridFS().delete(id);
                    // Because the path is this entry's own, save also replaces the cached document
                    // with the converted one.
                    save(path, PersistenceHelper.getParentPath(path), bytes);
                    return new FastByteArrayInputStream(bytes);
                } catch (MongoGridFSException | IOException e) {
                    // When the GridFS read fails, the cache is cleared and the lookup retried
                    // once; that may find an entry already converted in the new format. If it
                    // finds the same old entry again, the read error is thrown.
                    mongoDbFile = null; // reset to return the new format if it can be found
                    Document reloaded = getMongoDbFile();
                    if (reloaded != null && reloaded.containsKey(CHUNKSIZE_COL)) {
                        ErrorCode.throwAny(e);
                    }
                    // The retry reads whatever was reloaded: a converted document is read
                    // normally, and a missing one yields null.
                    return getInputStream();
                }
            }
        }
        return null;
    }

    @Override
    public void setString(@Nonnull String value) {
        setBytes(value.getBytes(StandardCharsets.UTF_8));
    }
    
    @Override
    public void setBytes(byte @Nonnull [] value) {
        setInputStream(new FastByteArrayInputStream(value));
    }
    
    @Override
    public void setInputStream(@Nonnull InputStream value) {
        // Closing the stream is what stores the value, so the try-with-resources block finishes
        // the write.
        try (OutputStream output = getOutputStream()) {
            IOFunctions.copyData(value, output);
        } catch (IOException ex) {
            ErrorCode.throwAny(ex);
        }
    }

    @Override
    public @Nonnull OutputStream getOutputStream() {
        // Missing ancestors are created as soon as the stream is requested, before any byte is
        // written; the value itself is saved only on close.
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();

        String parentPath = PersistenceHelper.getParentPath(path);

        String parent = parentPath;
        // Walks up until an existing ancestor or past the root, saving each missing one as a
        // data-less document with its own parent. Writing "/a/b/c" when only "/a" exists saves
        // "/a/b" with parent "/a" and stops at "/a".
        while (parent != null && !exists(fs, parent)) {
            // the parent collection does not exists we have to create it
            String parentParent = PersistenceHelper.getParentPath(parent);
            save(parent, parentParent, null);
            parent = parentParent;
        }

        return new FastByteArrayOutputStream() {
            // Makes writes after close fail and makes close save only once.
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
            }

            @Override
            public void close() {
                if (!isClosed) {
                    isClosed = true;
                    // The whole value is buffered in memory until close.
                    byte[] data = toByteArray();

                    // The parent path computed when the stream was requested is the one saved.
                    save(MongoDbPersistenceEntry.this.path, parentPath, data);
                }
            }
        };
    }

    /**
     * Replaces or creates the main document of the given path; null data gives a data-less node
     * without a length. Chunks are inserted before the main document is replaced, so a main
     * document never points at chunks not yet written.
     */
    private void save(String path, String parentPath, final byte @Nullable [] data) {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();

        // create or override
        Document doc = new Document();
        doc.put(FILENAME, path);
        doc.put(UPLOAD_DATE, new Date());
        Document metadata = new Document();
        metadata.put(PARENT, parentPath);
        doc.put(METADATA, metadata);
        if (data != null) {
            doc.put(LENGTH, (long)data.length);
            // Only values of at least two full chunks are split: 499999 bytes stay inline, 500000
            // bytes become two chunks.
            if (data.length >= 500000) {
                saveChunks(doc, data);
            } else {
                doc.put(DATA, new Binary(data));
            }
        }
        // The filter matches only the main document, so chunk documents of the path are neither
        // replaced nor deleted here.
        UpdateResult result = fs.replaceOne(filter(path), doc, new ReplaceOptions().upsert(true));
        // a missing parent saved for this entry is not this entry's document
        mongoDbFile = path.equals(this.path) ? doc : null;
        putReference();
        // When an older main document was replaced, its chunks may remain; the scheduled task
        // deletes every document with this filename whose chunkId differs from the one in
        // getMongoDbFile(), on the common ForkJoinPool rather than the timer thread.
        if (result.getMatchedCount() > 0L) {
            DefaultTimerTask cleanup = new DefaultTimerTask() {
                @Override
                public void runImpl() throws Throwable {
                    ForkJoinPool.commonPool().execute(() -> {
                        Document file = getMongoDbFile();
                        if (file != null) {
                            Object chunkId = file.get(CHUNK_ID);
                            MongoDbPersistence.getFileSystem().deleteMany(Filters.and(Filters.eq(FILENAME, path), Filters.ne(CHUNK_ID, chunkId)));
                        }
                    });
                }
            };
            DefaultTimer.getInstance().schedule(cleanup, 100);
        }
    }

    /**
     * Gives the main document a new chunkId and inserts one chunk document per 250000 bytes, each
     * with the filename but no metadata. The count rounds up: 600000 bytes give (600000 + 249999)
     * / 250000 = 3 chunks, and the last one copies bytes 500000 to 600000.
     */
    private static void saveChunks(Document mainDoc, byte @Nonnull [] data) {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        ObjectId id = new ObjectId();
        mainDoc.put(CHUNK_ID, id);
        int length = data.length;
        int chunks = ((length + CHUNK_SIZE - 1) / CHUNK_SIZE);
        for (int i = 0; i < chunks; i++) {
            Document chunkDoc = new Document();
            chunkDoc.put(FILENAME, mainDoc.get(FILENAME));
            chunkDoc.put(CHUNK_ID, id);
            chunkDoc.put(CHUNK_NUMBER, i);
            int from = CHUNK_SIZE * i;
            int until = i == chunks - 1 ? length : from + CHUNK_SIZE;
            chunkDoc.put(DATA, Arrays.copyOfRange(data, from, until));
            fs.insertOne(chunkDoc);
        }
    }

    @Override
    public void deleteTree() {
        deleteFile(MongoDbPersistence.getFileSystem(), path, true);
        deleteParentIfEmpty();
    }

    @Override
    public void deleteValue() {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();

        // An entry with children is kept as a data-less node so its children stay reachable;
        // replacing the old document also schedules removal of its chunks.
        boolean hasChildren = hasChildren(fs, path);
        if (hasChildren) {
            // change the type of the collection to prevent a deletion!
            String parentPath = PersistenceHelper.getParentPath(path);
            save(path, parentPath, null);
        } else {
            deleteFile(fs, path, false);
            deleteParentIfEmpty();
        }
    }

    /**
     * Walks upward from this path and deletes each ancestor that has no children and no value,
     * stopping at the first one with children, a value or no document, or at the root.
     */
    private void deleteParentIfEmpty() {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();

        String current = path;
        while (true) {
            String parentPath = PersistenceHelper.getParentPath(current);
            if (parentPath == null) {
                return;
            }
            boolean hasChildren = hasChildren(fs, parentPath);
            if (hasChildren) {
                // not empty
                return;
            }
            Document file = find(fs, parentPath);
            if (file == null) {
                return;  // should never happen
            }
            // An ancestor holding a value stops the walk; a length of 0 counts as no value, so an
            // ancestor storing an empty value is deleted like a data-less node.
            Long length = file.getLong(LENGTH);
            if (length != null && length > 0) {
                return;
            }
            // An old-format ancestor is kept unless it carries the no-data marker.
            if (file.get(CHUNKSIZE_COL) != null) {
                Document doc = (Document)file.get(METADATA);
                if (doc != null && !doc.containsKey(NO_DATA)) {
                    return;
                }
                // dataless marker, we don't have any children, so we can delete the parent
            }
            // Resets the registered entry of the deleted path so its exists() reflects the
            // deletion.
            MongoDbPersistenceEntry entry = REFS_FOR_DELETE.get(file.getString(FILENAME));
            if (entry != null) {
                entry.mongoDbFile = null;
            }
            // Deleting by _id removes only this main document.
            fs.deleteOne(Filters.eq(file.getObjectId("_id")));
            current = parentPath;
        }
    }

    private static boolean hasChildren(MongoCollection<Document> fs, String path) {
        // Fetching at most one document is enough to know whether any child exists.
        return fs.find(Filters.eq(PARENT_FIELD, path)).limit(1).iterator().hasNext();
    }

    @Override
    public long size() {
        Document file = getMongoDbFile();
        if (file != null) {
            Long size = file.getLong(LENGTH);
            if (size != null) {
                return size.longValue();
            }
        }
        return 0;
    }

    private static boolean deleteFile(MongoCollection<Document> fs, String path, boolean tree) {
        Bson filter = Filters.eq(FILENAME, path);
        if (tree) {
            String base;
            if (path.length() == 1) {
                base = path;
            } else {
                base = path + '/';
            }
            // for trees, we allow to use pattern to clean up all technically deleted elements that are already in a tree.
            filter = Filters.or(filter, Filters.regex(FILENAME, PersistenceHelper.searchPatternToRegex(base + '*')));
        }
        DeleteResult result = fs.deleteMany(filter);
        if (tree) {
            for (MongoDbPersistenceEntry entry : REFS_FOR_DELETE.values()) {
                if (entry != null) {
                    entry.mongoDbFile = null;
                }
            }
        } else {
            MongoDbPersistenceEntry entry = REFS_FOR_DELETE.get(path);
            if (entry != null) {
                entry.mongoDbFile = null;
            }
        }
        return result.getDeletedCount() > 0L;
    }

    /**
     * Check if the the given path is present.
     *
     * @param fs   the collection of all files
     * @param path to search
     * @return true, if the element is present, false otherwise.
     */
    private static boolean exists(MongoCollection<Document> fs, String path) {
        return find(fs, path) != null;
    }

    /**
     * Selects the main document of a path and never one of its chunks.
     */
    private static @Nonnull Bson filter(String path) {
        return Filters.and(Filters.eq(FILENAME, path), Filters.exists(CHUNK_NUMBER, false));
    }

    /**
     * Find the main document of the given path.
     *
     * @param fs   the files to check in
     * @param path of the file
     * @return the file or null, if not found
     */
    private static @Nullable Document find(MongoCollection<Document> fs, String path) {
        return fs.find(filter(path)).limit(1).first();
    }

    @Override
    public long lastModified() {
        Document file = getMongoDbFile();
        // uploadDate is set on every save, so this is the time of the last write; 0 when the entry
        // does not exist.
        return file == null ? 0 : file.getDate(UPLOAD_DATE).getTime();
    }

    /**
     * Loads and caches the main document on first use; a null result is not cached, so a missing
     * entry is queried on every call.
     */
    private @Nullable Document getMongoDbFile() {
        Document file = mongoDbFile;
        if (file == null) {
            mongoDbFile = file = find(MongoDbPersistence.getFileSystem(), path);
            putReference();
        }
        return file;
    }

    /**
     * Registers this object as the latest one for its path; a different object registered before
     * it has its cache reset so it reloads from the database.
     */
    private void putReference() {
        MongoDbPersistenceEntry entry = REFS_FOR_DELETE.put(path, this);
        if (entry != null && entry != this) {
            entry.mongoDbFile = null;
        }
    }

    /**
     * Indexes filename lookups and parent queries; the chunk fields get sparse indexes because
     * only chunked and chunk documents contain them.
     */
    static void createIndexes(MongoCollection<Document> fs) {
        fs.createIndex(new BasicDBObject(FILENAME, 1));
        fs.createIndex(new BasicDBObject(PARENT_FIELD, 1));
        fs.createIndex(new BasicDBObject(CHUNK_NUMBER, 1), new IndexOptions().sparse(true));
        fs.createIndex(new BasicDBObject(CHUNK_ID, 1), new IndexOptions().sparse(true));
    }

    @Override
    public RandomAccessRead getRandomAccessRead() {
        Document file = getMongoDbFile();
        if (file != null) {
            Binary data = (Binary)file.get(DATA);
            if (data != null) {
                return RandomAccessRead.wrap(data.getData());
            }
            // A data-less node has no length and nothing to read.
            if (file.getLong(LENGTH) == null) {
                return null;
            }
            return new MongoDbRandomAccessRead(file);
        }
        return null;
    }

    @Override
    public void moveTo(@Nonnull String newPath) throws IllegalStateException, IllegalArgumentException {
        if(path.length() <= 1) {
            throw new IllegalStateException("Persistence root can't moved");
        }
        // The new path is resolved against this entry's path and then checked and normalized.
        newPath = PersistenceHelper.checkName(PersistenceHelper.resolve(path, newPath));
        if(newPath.length() <= 1) {
            throw new IllegalArgumentException("can not moved to the root");
        }
        MongoDbPersistenceEntry newEntry = resolve(newPath);
        if(newEntry.exists()) {
            throw new IllegalStateException("target already exists");
        }
        // Moving "/a" to "/a/b" would rename the subtree into itself, so it is refused.
        if (newPath.startsWith(path + '/')) {
            throw new IllegalArgumentException("You can't move to a sub folder");
        }
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        String parentPath = PersistenceHelper.getParentPath(newPath);
        /* the move to operation can be used to create collections
           we need to ensure that the correct parent collection exists, if not we have to create it to prevent a 
           cleanup of the new collection if a sibling is deleted.
         */
        String parent = parentPath;
        while (parent != null && !exists(fs, parent)) {
            // the parent collection does not exists we have to create it
            String parentParent = PersistenceHelper.getParentPath(parent);
            save(parent, parentParent, null);
            parent = parentParent;
        }
        Bson filter = Filters.regex(FILENAME, PersistenceHelper.searchPatternToRegex(path + "/*"));
        filter = Filters.or(filter, Filters.eq(FILENAME, path));
        // Only _id, filename and chunkNumber are loaded, since the loop needs nothing else.
        final FindIterable<Document> find = fs.find(filter).projection(Projections.fields(Projections.include(FILENAME, CHUNK_NUMBER)));
        for (Document file : find) {
            String oldFilename = file.getString(FILENAME);
            // The source prefix is replaced: moving "/a" to "/x/y" turns "/a/b/c" into "/x/y/b/c".
            String newFilename = newPath + oldFilename.substring(path.length());
            BasicDBObject updateFields = new BasicDBObject();
            updateFields.append(FILENAME, newFilename);
            // Chunk documents get no parent, so they are never listed as children.
            if (!file.containsKey(CHUNK_NUMBER)) {
                updateFields.append(PARENT_FIELD, PersistenceHelper.getParentPath(newFilename));
            }
            BasicDBObject setQuery = new BasicDBObject();
            setQuery.append("$set", updateFields);
            // Each document is updated separately by its _id.
            fs.updateOne(Filters.eq("_id", file.get("_id")), setQuery);
            MongoDbPersistenceEntry entry = REFS_FOR_DELETE.get(oldFilename);
            if (entry != null) {
                entry.mongoDbFile = null;
            }
        }
        // Both the source and the target entry reload on next use.
        mongoDbFile = null;
        newEntry.mongoDbFile = null;
    }

    /**
     * Reads a chunked value by index; chunk indexes equal chunkNumber because both use the same
     * chunk size, and the outer entry's path selects the documents.
     */
    private class MongoDbRandomAccessRead extends DatabaseRandomAccessRead<Object> {

        /**
         * @param document the result document from mongoDB
         */
        public MongoDbRandomAccessRead(@Nonnull Document document) {
            super(document.get(CHUNK_ID), document.getLong(LENGTH), CHUNK_SIZE);
        }

        @Override
        protected byte[] getChunk(int chunkIdx) throws EOFException {
            // Chunks already fetched are served from the base class cache.
            byte[] chunk = getCache().get(chunkIdx);
            if (chunk == null) {
                // The chunkId taken when the reader was created is kept, so the reader stays on
                // the version it opened; once an overwrite's cleanup removes those chunks, reads
                // raise "Missing Chunk".
                Bson filter = Filters.and(Filters.eq(FILENAME, path),
                                          Filters.eq(CHUNK_ID, getChunkId()),
                                          Filters.eq(CHUNK_NUMBER, chunkIdx));
                MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
                Document doc = fs.find(filter).limit(1).first();
                if (doc == null) {
                    throw new EOFException("Missing Chunk: " + chunkIdx);
                }
                chunk = ((Binary)doc.get(DATA)).getData();
                getCache().put(chunkIdx, chunk);
            }
            return chunk;
        }
    }

}
