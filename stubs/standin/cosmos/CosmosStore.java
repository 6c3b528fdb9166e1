package standin.cosmos;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory databases, containers and items of the Cosmos DB stand-in. All writes count one LSN counter that is
 * shared by all containers. Both transports (gateway and RNTBD) call {@link #execute}.
 */
public class CosmosStore
{
    static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Database> databases = new LinkedHashMap<>();

    private long lsn = 1;

    private int nextRid = 1;

    /**
     * The answer of an operation.
     */
    public static class Reply
    {
        public final int status;

        public final Map<String, String> headers = new HashMap<>();

        public final byte[] body;

        /**
         * @param status the HTTP status
         * @param body the JSON body or null
         */
        Reply( int status, JsonNode body )
        {
            this( status, body == null ? new byte[0] : body.toString().getBytes( StandardCharsets.UTF_8 ) );
        }

        /**
         * @param status the HTTP status
         * @param body the body
         */
        public Reply( int status, byte[] body )
        {
            this.status = status;
            this.body = body;
        }

        /**
         * @param name header name
         * @param value header value
         * @return this
         */
        public Reply with( String name, String value )
        {
            headers.put( name, value );
            return this;
        }
    }

    /** A database with its containers. */
    private static class Database
    {
        ObjectNode props;

        int number;

        final Map<String, Container> containers = new LinkedHashMap<>();
    }

    /** A container with its items, keyed by id. */
    private static class Container
    {
        ObjectNode props;

        int number;

        long nextDoc = 1;

        /**
         * Items are keyed by id alone, so two items with the same id but different partition key
         * values replace each other here. The service keeps ids unique only within one logical
         * partition.
         */
        final Map<String, Item> items = new LinkedHashMap<>();
    }

    /** A stored item and the LSN of its last write. */
    private static class Item
    {
        ObjectNode doc;

        long lsn;
    }

    /**
     * The current LSN.
     * @return the LSN
     */
    public synchronized long getLsn()
    {
        return lsn;
    }

    /**
     * Run one operation.
     * @param op Create, Upsert, Replace, Delete, Read, ReadFeed or Query
     * @param type Database, Collection or Document
     * @param db database id or rid, null for a database feed
     * @param coll container id or rid
     * @param doc document id
     * @param headers request headers in HTTP names (lower case): a-im, if-none-match, x-ms-continuation,
     *            x-ms-max-item-count
     * @param body the request body
     * @return the reply
     */
    public synchronized Reply execute( String op, String type, String db, String coll, String doc, Map<String, String> headers, byte[] body )
    {
        try
        {
            switch( type )
            {
                case "Database":
                    return database( op, db, body );
                case "Collection":
                    Database database = findDatabase( db );
                    if( database == null )
                    {
                        return error( 404, "NotFound", "database " + db );
                    }
                    return container( op, database, coll, body );
                case "Document":
                    Container container = findContainer( db, coll );
                    if( container == null )
                    {
                        return error( 404, "NotFound", "container " + coll );
                    }
                    expire( container );
                    return document( op, container, doc, headers, body );
                default:
                    return error( 400, "BadRequest", "not served: " + type + " " + op );
            }
        }
        catch( IOException | RuntimeException ex )
        {
            return error( 400, "BadRequest", ex.toString() );
        }
    }

    /**
     * Operations on databases.
     */
    private Reply database( String op, String db, byte[] body ) throws IOException
    {
        switch( op )
        {
            case "Create":
                ObjectNode props = (ObjectNode)JSON.readTree( body );
                String id = props.path( "id" ).asText();
                if( id.length() > 255 )
                {
                    // the service takes ids of up to 255 characters; its messages carry the errors as JSON
                    return error( 400, "BadRequest", "Message: {\"Errors\":[\"The id is longer than 255 characters.\"]}" );
                }
                if( databases.containsKey( id ) )
                {
                    return error( 409, "Conflict", "database exists: " + id );
                }
                Database database = new Database();
                database.number = nextRid++;
                String rid = rid( ByteBuffer.allocate( 4 ).putInt( database.number ) );
                props.put( "_rid", rid ).put( "_self", "dbs/" + rid + "/" ).put( "_etag", etag() ).put( "_ts", now() );
                props.put( "_colls", "colls/" ).put( "_users", "users/" );
                database.props = props;
                databases.put( id, database );
                return new Reply( 201, props );
            case "Read":
                database = findDatabase( db );
                return database == null ? error( 404, "NotFound", "database " + db ) : new Reply( 200, database.props );
            case "ReadFeed":
                ArrayNode list = JSON.createArrayNode();
                databases.values().forEach( d -> list.add( d.props ) );
                return feed( "Databases", "", list );
            case "Delete":
                database = findDatabase( db );
                if( database == null )
                {
                    return error( 404, "NotFound", "database " + db );
                }
                databases.remove( database.props.path( "id" ).asText() );
                return new Reply( 204, new byte[0] );
            default:
                return error( 400, "BadRequest", "not served: Database " + op );
        }
    }

    /**
     * Operations on containers.
     */
    private Reply container( String op, Database database, String coll, byte[] body ) throws IOException
    {
        String dbRid = database.props.path( "_rid" ).asText();
        switch( op )
        {
            case "Create":
                ObjectNode props = (ObjectNode)JSON.readTree( body );
                String id = props.path( "id" ).asText();
                if( database.containers.containsKey( id ) )
                {
                    return error( 409, "Conflict", "container exists: " + id );
                }
                Container container = new Container();
                container.number = nextRid++;
                String rid = rid( ByteBuffer.allocate( 8 ).putInt( database.number ).putInt( 0x80000000 | container.number ) );
                props.put( "_rid", rid ).put( "_self", "dbs/" + dbRid + "/colls/" + rid + "/" ).put( "_etag", etag() ).put( "_ts", now() );
                props.put( "_docs", "docs/" ).put( "_sprocs", "sprocs/" ).put( "_triggers", "triggers/" ).put( "_udfs", "udfs/" ).put( "_conflicts", "conflicts/" );
                container.props = props;
                database.containers.put( id, container );
                return new Reply( 201, props );
            case "Read":
                container = findContainer( database, coll );
                return container == null ? error( 404, "NotFound", "container " + coll ) : new Reply( 200, container.props );
            case "ReadFeed":
                ArrayNode list = JSON.createArrayNode();
                database.containers.values().forEach( c -> list.add( c.props ) );
                return feed( "DocumentCollections", dbRid, list );
            case "Delete":
                container = findContainer( database, coll );
                if( container == null )
                {
                    return error( 404, "NotFound", "container " + coll );
                }
                database.containers.remove( container.props.path( "id" ).asText() );
                return new Reply( 204, new byte[0] );
            default:
                return error( 400, "BadRequest", "not served: Collection " + op );
        }
    }

    /**
     * Operations on items: CRUD, queries and the incremental change feed.
     */
    private Reply document( String op, Container container, String id, Map<String, String> headers, byte[] body ) throws IOException
    {
        String collRid = container.props.path( "_rid" ).asText();
        // No operation here reads if-match, so Replace, Upsert and Delete never fail on a stale
        // etag. The service answers 412 when the etag in if-match differs from the stored one.
        switch( op )
        {
            case "Create":
            case "Upsert":
            case "Replace":
                ObjectNode doc = (ObjectNode)JSON.readTree( body );
                if( id == null || id.isEmpty() )
                {
                    id = doc.path( "id" ).asText();
                }
                if( id.getBytes( StandardCharsets.UTF_8 ).length > 1023 )
                {
                    // the service takes item ids of up to 1023 bytes
                    return error( 400, "BadRequest", "Message: {\"Errors\":[\"The id is longer than 1023 bytes.\"]}" );
                }
                Item old = container.items.get( id );
                if( old == null && op.equals( "Replace" ) )
                {
                    return error( 404, "NotFound", "item " + id );
                }
                if( old != null && op.equals( "Create" ) )
                {
                    return error( 409, "Conflict", "Entity with the specified id already exists in the system." );
                }
                String rid = old != null ? old.doc.path( "_rid" ).asText()
                    : rid( ByteBuffer.allocate( 16 ).put( java.util.Base64.getDecoder().decode( collRid.replace( '-', '/' ) ) ).putLong( container.nextDoc++ ) );
                doc.put( "_rid", rid ).put( "_self", container.props.path( "_self" ).asText() + "docs/" + rid + "/" );
                doc.put( "_etag", etag() ).put( "_attachments", "attachments/" ).put( "_ts", now() );
                Item item = new Item();
                item.doc = doc;
                // The counter is shared by every container, unlike the service, which keeps LSNs
                // per partition. A write to one container therefore moves the LSN that all other
                // containers report.
                item.lsn = ++lsn;
                container.items.remove( id );
                container.items.put( id, item );
                return new Reply( old == null ? 201 : 200, doc ).with( "etag", doc.path( "_etag" ).asText() );
            case "Read":
                item = container.items.get( id );
                return item == null ? error( 404, "NotFound", "item " + id ) : new Reply( 200, item.doc ).with( "etag", item.doc.path( "_etag" ).asText() );
            case "Delete":
                item = container.items.remove( id );
                if( item == null )
                {
                    return error( 404, "NotFound", "item " + id );
                }
                lsn++;
                return new Reply( 204, new byte[0] );
            case "Query":
                JsonNode spec = JSON.readTree( body );
                List<JsonNode> docs = new ArrayList<>();
                container.items.values().forEach( i -> docs.add( i.doc ) );
                List<JsonNode> result = CosmosQuery.run( spec.path( "query" ).asText(), spec.path( "parameters" ), docs );
                return page( collRid, result, headers );
            case "ReadFeed":
                if( headers.get( "a-im" ) != null )
                {
                    return changeFeed( container, headers );
                }
                docs = new ArrayList<>();
                container.items.values().forEach( i -> docs.add( i.doc ) );
                return page( collRid, docs, headers );
            default:
                return error( 400, "BadRequest", "not served: Document " + op );
        }
    }

    /**
     * The incremental change feed: the latest version of each item written after the LSN in if-none-match ("*" means
     * from now on), in LSN order. The etag of the answer is the LSN to continue after.
     */
    private Reply changeFeed( Container container, Map<String, String> headers )
    {
        String match = headers.get( "if-none-match" );
        long after = match == null ? 0 : match.equals( "*" ) ? lsn : Long.parseLong( match.replace( "\"", "" ) );
        List<Item> changed = new ArrayList<>();
        for( Item item : container.items.values() )
        {
            if( item.lsn > after )
            {
                changed.add( item );
            }
        }
        if( changed.isEmpty() )
        {
            return new Reply( 304, new byte[0] ).with( "etag", "\"" + Math.max( after, 0 ) + "\"" );
        }
        changed.sort( Comparator.comparingLong( i -> i.lsn ) );
        int max = pageSize( headers );
        if( changed.size() > max )
        {
            changed = changed.subList( 0, max );
        }
        ArrayNode docs = JSON.createArrayNode();
        for( Item item : changed )
        {
            docs.add( item.doc.deepCopy().put( "_lsn", item.lsn ) );
        }
        long last = changed.get( changed.size() - 1 ).lsn;
        return feed( "Documents", container.props.path( "_rid" ).asText(), docs ).with( "etag", "\"" + last + "\"" );
    }

    /**
     * One page of a query or feed; the continuation is the offset of the next page.
     */
    private Reply page( String rid, List<JsonNode> all, Map<String, String> headers )
    {
        String continuation = headers.get( "x-ms-continuation" );
        int from = continuation == null || continuation.isEmpty() ? 0 : Integer.parseInt( continuation );
        int to = (int)Math.min( all.size(), (long)from + pageSize( headers ) );
        ArrayNode docs = JSON.createArrayNode();
        all.subList( Math.min( from, to ), to ).forEach( docs::add );
        Reply reply = feed( "Documents", rid, docs );
        return to < all.size() ? reply.with( "x-ms-continuation", String.valueOf( to ) ) : reply;
    }

    /**
     * The page size requested, or all.
     */
    private static int pageSize( Map<String, String> headers )
    {
        String size = headers.get( "x-ms-max-item-count" );
        long value = size == null ? -1 : Long.parseLong( size );
        return value > 0 && value < Integer.MAX_VALUE ? (int)value : Integer.MAX_VALUE;
    }

    /**
     * A feed answer: {"_rid":..., name:[...], "_count":n}.
     */
    private static Reply feed( String name, String rid, ArrayNode list )
    {
        ObjectNode body = JSON.createObjectNode().put( "_rid", rid );
        body.set( name, list );
        body.put( "_count", list.size() );
        return new Reply( 200, body ).with( "x-ms-item-count", String.valueOf( list.size() ) );
    }

    /**
     * Remove the items whose time to live has passed: the item's "ttl" or else the container's "defaultTtl"; -1 or
     * no defaultTtl means never.
     */
    private static void expire( Container container )
    {
        JsonNode defaultTtl = container.props.get( "defaultTtl" );
        if( defaultTtl == null || defaultTtl.isNull() )
        {
            return;
        }
        long now = now();
        for( Iterator<Item> it = container.items.values().iterator(); it.hasNext(); )
        {
            ObjectNode doc = it.next().doc;
            long ttl = doc.path( "ttl" ).asLong( defaultTtl.asLong() );
            if( ttl > 0 && doc.path( "_ts" ).asLong() + ttl <= now )
            {
                it.remove();
            }
        }
    }

    /**
     * Find a database by id or rid.
     */
    private Database findDatabase( String db )
    {
        Database database = databases.get( db );
        if( database == null )
        {
            for( Database d : databases.values() )
            {
                if( d.props.path( "_rid" ).asText().equals( db ) )
                {
                    return d;
                }
            }
        }
        return database;
    }

    /**
     * Find a container by database and container id or rid.
     * @param db the database id or rid
     * @param coll the container id or rid
     * @return the container properties or null
     */
    public synchronized ObjectNode findContainerProperties( String db, String coll )
    {
        Container container = findContainer( db, coll );
        return container == null ? null : container.props;
    }

    /**
     * Find a container by id or rid.
     */
    private Container findContainer( String db, String coll )
    {
        Database database = findDatabase( db );
        return database == null ? null : findContainer( database, coll );
    }

    /**
     * Find a container by id or rid.
     */
    private static Container findContainer( Database database, String coll )
    {
        Container container = database.containers.get( coll );
        if( container == null )
        {
            for( Container c : database.containers.values() )
            {
                if( c.props.path( "_rid" ).asText().equals( coll ) )
                {
                    return c;
                }
            }
        }
        return container;
    }

    /**
     * An error reply with the body the SDK reads.
     */
    static Reply error( int status, String code, String message )
    {
        return new Reply( status, JSON.createObjectNode().put( "code", code ).put( "message", message ) );
    }

    /**
     * Make a resource id from its bytes like the service: base64 with '-' for '/'.
     */
    private static String rid( ByteBuffer bytes )
    {
        return Base64.getEncoder().encodeToString( bytes.array() ).replace( '/', '-' );
    }

    private static String etag()
    {
        return "\"" + UUID.randomUUID() + "\"";
    }

    private static long now()
    {
        return System.currentTimeMillis() / 1000;
    }
}
