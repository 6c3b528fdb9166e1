/*
 * Stand-in for the Azure Cosmos DB service (outside code, not part of the project). It lets the project's Cosmos DB
 * persistence run on a machine without Cosmos DB: the unchanged client (CosmosClientBuilder with endpoint and key, so
 * the SDK's default DIRECT mode) talks to it as to a one-region account with one replica and one partition range.
 *
 * Serves: the gateway over HTTPS (database account, databases, containers, partition key ranges, query plans,
 * addresses) and the RNTBD protocol over TLS on a second loopback port (item create / upsert / replace / delete /
 * read, SQL queries, the incremental change feed). Data lives in memory with an LSN counter, _rid, _self, _etag, _ts,
 * and the containers' defaultTimeToLive. The SQL subset is the one the project uses (see standin.cosmos.CosmosQuery).
 *
 * Does not serve: authorization checks (any key is taken), several partitions or regions, patch, bulk, batch,
 * stored procedures, triggers, users, offers, conditional requests, full fidelity change feed, GROUP BY, JOIN, TOP,
 * OFFSET, most SQL functions, persistence to disk.
 *
 * Start: mvn -q exec:java -Dexec.mainClass=standin.CosmosDbServer -Dexec.args=8081 (prints the connection string), or
 * in a test CosmosDbServer.start( 0 ).getConnectionString(). -Dstandin.log=true traces every request.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.cosmos.CosmosStore;
import standin.cosmos.CosmosStore.Reply;
import standin.cosmos.RntbdEndpoint;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A Cosmos DB server stand-in: gateway over HTTPS plus an RNTBD endpoint, both on 127.0.0.1. Clients must run with
 * -DCOSMOS.EMULATOR_SERVER_CERTIFICATE_VALIDATION_DISABLED=true because the certificate is self-signed.
 */
public class CosmosDbServer
{
    private static final String QUERY_ENGINE = "{\"maxSqlQueryInputLength\":262144,\"maxJoinsPerSqlQuery\":5,\"maxLogicalAndPerSqlQuery\":500,"
        + "\"maxLogicalOrPerSqlQuery\":500,\"maxUdfRefPerSqlQuery\":10,\"maxInExpressionItemsCount\":16000,\"queryMaxInMemorySortDocumentCount\":500,"
        + "\"maxQueryRequestTimeoutFraction\":0.9,\"sqlAllowNonFiniteNumbers\":false,\"sqlAllowAggregateFunctions\":true,\"sqlAllowSubQuery\":true,"
        + "\"sqlAllowScalarSubQuery\":true,\"allowNewKeywords\":true,\"sqlAllowLike\":true,\"sqlAllowGroupByClause\":true,\"maxSpatialQueryCells\":12,"
        + "\"spatialMaxGeometryPointCount\":256,\"sqlDisableOptimizationFlags\":0,\"sqlAllowTop\":true,\"enableSpatialIndexing\":true}";

    private final CosmosStore store = new CosmosStore();

    private final HttpsServer gateway;

    private final RntbdEndpoint rntbd;

    private final ExecutorService executor = Executors.newCachedThreadPool( r -> {
        Thread thread = new Thread( r, "cosmos-gateway" );
        thread.setDaemon( true );
        return thread;
    } );

    /**
     * Start the server.
     * @param port the gateway port, 0 for a free one
     * @throws Exception if the certificate or a port can't be made
     */
    private CosmosDbServer( int port ) throws Exception
    {
        SSLContext ssl = createSslContext();
        rntbd = new RntbdEndpoint( ssl, store );
        gateway = HttpsServer.create( new InetSocketAddress( "127.0.0.1", port ), 50 );
        gateway.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
        gateway.setExecutor( executor );
        gateway.createContext( "/", this::handle );
        gateway.start();
    }

    /**
     * Start a server in this process.
     * @param port the gateway port, 0 for a free one
     * @return the running server
     * @throws Exception if it can't start
     */
    public static CosmosDbServer start( int port ) throws Exception
    {
        return new CosmosDbServer( port );
    }

    /**
     * The connection string for the project's AzureCosmosPersistence.
     * @return the connection string
     */
    public String getConnectionString()
    {
        return "AccountEndpoint=" + endpoint() + ";AccountKey=" + Base64.getEncoder().encodeToString( "cosmos-standin-key".getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Run the server until the process ends.
     * @param args the gateway port (default 8081)
     * @throws Exception if it can't start
     */
    public static void main( String[] args ) throws Exception
    {
        CosmosDbServer server = start( args.length > 0 ? Integer.parseInt( args[0] ) : 8081 );
        System.out.println( "Cosmos DB stand-in running. Clients need -DCOSMOS.EMULATOR_SERVER_CERTIFICATE_VALIDATION_DISABLED=true" );
        System.out.println( server.getConnectionString() );
        Thread.currentThread().join();
    }

    private String endpoint()
    {
        return "https://127.0.0.1:" + gateway.getAddress().getPort() + "/";
    }

    /**
     * Make a self-signed key with keytool in a temp directory.
     */
    private static SSLContext createSslContext() throws Exception
    {
        Path dir = Files.createTempDirectory( "cosmos-standin" );
        Path file = dir.resolve( "server.p12" );
        String keytool = Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString();
        Process process = new ProcessBuilder( keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                                              "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                                              "-keystore", file.toString(), "-storepass", "changeit" ).redirectErrorStream( true ).start();
        String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        if( process.waitFor() != 0 )
        {
            throw new IOException( "keytool failed: " + output );
        }
        KeyStore keys = KeyStore.getInstance( "PKCS12" );
        try( InputStream in = new FileInputStream( file.toFile() ) )
        {
            keys.load( in, "changeit".toCharArray() );
        }
        Files.delete( file );
        Files.delete( dir );
        KeyManagerFactory factory = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        factory.init( keys, "changeit".toCharArray() );
        SSLContext ssl = SSLContext.getInstance( "TLS" );
        ssl.init( factory.getKeyManagers(), null, null );
        return ssl;
    }

    /**
     * One gateway request: the account, addresses, partition key ranges, query plans, or a resource operation.
     */
    private void handle( HttpExchange exchange ) throws IOException
    {
        try( exchange )
        {
            String method = exchange.getRequestMethod();
            Headers request = exchange.getRequestHeaders();
            byte[] body = exchange.getRequestBody().readAllBytes();
            List<String> segments = new ArrayList<>();
            for( String segment : exchange.getRequestURI().getRawPath().split( "/" ) )
            {
                if( !segment.isEmpty() )
                {
                    segments.add( URLDecoder.decode( segment, StandardCharsets.UTF_8 ) );
                }
            }
            int count = segments.size();
            Reply reply;
            if( count == 0 )
            {
                reply = json( 200, account() );
            }
            else if( segments.get( 0 ).equals( "addresses" ) )
            {
                reply = json( 200, addresses( exchange.getRequestURI().getQuery() ) );
            }
            else if( segments.get( count - 1 ).equals( "pkranges" ) )
            {
                reply = partitionKeyRanges( segments.get( 1 ), segments.get( 3 ), request.getFirst( "if-none-match" ) );
            }
            else if( request.containsKey( "x-ms-cosmos-is-query-plan-request" ) )
            {
                String query = new String( body, StandardCharsets.UTF_8 );
                // Only SELECT VALUE is read from the query text, by a regex over the raw request
                // body. Cosmos DB builds its plan from the parsed query, including ORDER BY,
                // DISTINCT and aggregates.
                boolean selectValue = query.matches( "(?is).*\"query\"\\s*:\\s*\"\\s*SELECT\\s+(DISTINCT\\s+)?VALUE\\s.*" );
                reply = json( 200, queryPlan( selectValue ) );
            }
            else
            {
                reply = resource( method, segments, request, body );
            }
            Headers response = exchange.getResponseHeaders();
            response.set( "Content-Type", "application/json" );
            response.set( "x-ms-activity-id", String.valueOf( request.getFirst( "x-ms-activity-id" ) ) );
            // This stub always reports a request charge of 1, unlike Cosmos DB, which reports the
            // request units the operation consumed.
            response.set( "x-ms-request-charge", "1" );
            response.set( "x-ms-session-token", "0:-1#" + store.getLsn() );
            reply.headers.forEach( response::set );
            if( Boolean.getBoolean( "standin.log" ) )
            {
                System.out.println( "HTTP " + method + " " + exchange.getRequestURI() + " -> " + reply.status + " " + new String( reply.body, StandardCharsets.UTF_8 ) );
            }
            boolean empty = reply.body.length == 0;
            exchange.sendResponseHeaders( reply.status, empty ? -1 : reply.body.length );
            if( !empty )
            {
                try( OutputStream out = exchange.getResponseBody() )
                {
                    out.write( reply.body );
                }
            }
        }
        catch( RuntimeException ex )
        {
            // the HTTP server would drop it silently
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * A resource operation by path: /dbs[/{db}[/colls[/{coll}[/docs[/{doc}]]]]].
     */
    private Reply resource( String method, List<String> segments, Headers request, byte[] body )
    {
        int count = segments.size();
        boolean feed = count % 2 == 1;
        String type = segments.get( feed ? count - 1 : count - 2 );
        type = type.equals( "dbs" ) ? "Database" : type.equals( "colls" ) ? "Collection" : "Document";
        String op;
        switch( method )
        {
            case "GET":
                op = feed ? "ReadFeed" : "Read";
                break;
            case "POST":
                String contentType = String.valueOf( request.getFirst( "Content-Type" ) );
                op = contentType.contains( "query" ) ? "Query" : "true".equals( request.getFirst( "x-ms-documentdb-is-upsert" ) ) ? "Upsert" : "Create";
                break;
            case "PUT":
                op = "Replace";
                break;
            default:
                op = "Delete";
        }
        Map<String, String> headers = new HashMap<>();
        for( String name : new String[] { "a-im", "if-none-match", "if-match", "x-ms-continuation", "x-ms-max-item-count" } )
        {
            if( request.getFirst( name ) != null )
            {
                headers.put( name, request.getFirst( name ) );
            }
        }
        Reply reply = store.execute( op, type, count > 1 ? segments.get( 1 ) : null, count > 3 ? segments.get( 3 ) : null,
                                                  count > 5 ? segments.get( 5 ) : null, headers, body );
        if( type.equals( "Collection" ) )
        {
            reply.headers.put( "x-ms-alt-content-path", "dbs/" + segments.get( 1 ) );
        }
        return reply;
    }

    /**
     * The database account: this server as the only read and write location, Session consistency, one replica.
     */
    private String account()
    {
        String location = "[{\"name\":\"Local\",\"databaseAccountEndpoint\":\"" + endpoint() + "\"}]";
        return "{\"_self\":\"\",\"id\":\"cosmos-standin\",\"_rid\":\"127.0.0.1\",\"media\":\"//media/\",\"addresses\":\"//addresses/\",\"_dbs\":\"//dbs/\","
            + "\"writableLocations\":" + location + ",\"readableLocations\":" + location + ",\"enableMultipleWriteLocations\":false,"
            + "\"userReplicationPolicy\":{\"asyncReplication\":false,\"minReplicaSetSize\":1,\"maxReplicasetSize\":1},"
            + "\"userConsistencyPolicy\":{\"defaultConsistencyLevel\":\"Session\"},"
            + "\"systemReplicationPolicy\":{\"minReplicaSetSize\":1,\"maxReplicasetSize\":1},"
            + "\"readPolicy\":{\"primaryReadCoefficient\":1,\"secondaryReadCoefficient\":1},"
            + "\"queryEngineConfiguration\":\"" + QUERY_ENGINE.replace( "\"", "\\\"" ) + "\"}";
    }

    /**
     * The replica addresses: the RNTBD endpoint as the primary of every requested partition ("M" for the master).
     */
    private String addresses( String query )
    {
        String ids = null;
        for( String param : query == null ? new String[0] : query.split( "&" ) )
        {
            if( param.startsWith( "$partitionKeyRangeIds=" ) )
            {
                ids = URLDecoder.decode( param.substring( param.indexOf( '=' ) + 1 ), StandardCharsets.UTF_8 );
            }
        }
        StringBuilder list = new StringBuilder();
        String[] ranges = ( ids == null || ids.isEmpty() ? "M" : ids ).split( "," );
        for( String id : ranges )
        {
            String uri = "rntbd://127.0.0.1:" + rntbd.getPort() + "/apps/standin/services/standin/partitions/p" + id + "/replicas/1p/";
            list.append( list.length() == 0 ? "" : "," ).append( "{\"isPrimary\":true,\"protocol\":\"rntbd\",\"logicalUri\":\"" ).append( uri )
                .append( "\",\"physcialUri\":\"" ).append( uri ).append( "\",\"partitionIndex\":\"" ).append( id ).append( "\",\"partitionKeyRangeId\":\"" )
                .append( id ).append( "\"}" );
        }
        return "{\"_rid\":\"\",\"Addresss\":[" + list + "],\"_count\":" + ranges.length + "}";
    }

    /**
     * The one partition key range ""-"FF"; 304 when the client already has it.
     */
    private Reply partitionKeyRanges( String db, String coll, String ifNoneMatch )
    {
        JsonNode props = store.findContainerProperties( db, coll );
        if( props == null )
        {
            return json( 404, "{\"code\":\"NotFound\",\"message\":\"container " + coll + "\"}" );
        }
        if( ifNoneMatch != null && !ifNoneMatch.isEmpty() )
        {
            // Any non-empty If-None-Match gets 304 here, whatever its value. Cosmos DB answers 304
            // only when the ranges have not changed since that etag.
            return new Reply( 304, new byte[0] ).with( "etag", ifNoneMatch );
        }
        String rid = props.path( "_rid" ).asText();
        return json( 200, "{\"_rid\":\"" + rid + "\",\"PartitionKeyRanges\":[{\"_rid\":\"" + rid + "\",\"id\":\"0\",\"_etag\":\"\\\"0\\\"\","
            + "\"minInclusive\":\"\",\"maxExclusive\":\"FF\",\"ridPrefix\":0,\"_self\":\"" + props.path( "_self" ).asText() + "pkranges/0/\","
            + "\"throughputFraction\":1.0,\"status\":\"online\",\"parents\":[],\"_ts\":0,\"_lsn\":1}],\"_count\":1}" ).with( "etag", "\"1\"" );
    }

    /**
     * A query plan that leaves all work to the single partition: no ordering, aggregates or distinct on the client.
     */
    private static String queryPlan( boolean selectValue )
    {
        return "{\"partitionedQueryExecutionInfoVersion\":2,\"queryInfo\":{\"distinctType\":\"None\",\"top\":null,\"offset\":null,\"limit\":null,"
            + "\"orderBy\":[],\"orderByExpressions\":[],\"groupByExpressions\":[],\"groupByAliases\":[],\"aggregates\":[],"
            + "\"groupByAliasToAggregateType\":{},\"rewrittenQuery\":\"\",\"hasSelectValue\":" + selectValue + ",\"dCountInfo\":null,"
            + "\"hasNonStreamingOrderBy\":false},\"queryRanges\":[{\"min\":\"\",\"max\":\"FF\",\"isMinInclusive\":true,\"isMaxInclusive\":false}]}";
    }

    private static Reply json( int status, String body )
    {
        return new Reply( status, body.getBytes( StandardCharsets.UTF_8 ) );
    }
}
