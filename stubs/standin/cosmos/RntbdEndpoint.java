/*
 * Serves Cosmos DB direct-mode requests on a loopback TLS port from an in-memory store, answering
 * each with fixed single-replica headers.
 */
package standin.cosmos;

import com.azure.cosmos.implementation.directconnectivity.ServerProperties;
import com.azure.cosmos.implementation.directconnectivity.rntbd.RntbdConstants.RntbdOperationType;
import com.azure.cosmos.implementation.directconnectivity.rntbd.RntbdConstants.RntbdRequestHeader;
import com.azure.cosmos.implementation.directconnectivity.rntbd.RntbdConstants.RntbdResourceType;
import com.azure.cosmos.implementation.directconnectivity.rntbd.RntbdContext;
import com.azure.cosmos.implementation.directconnectivity.rntbd.RntbdContextRequest;
import com.azure.cosmos.implementation.directconnectivity.rntbd.RntbdRequest;
import com.azure.cosmos.implementation.directconnectivity.rntbd.RntbdResponse;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * The RNTBD endpoint (the binary protocol of the SDK's direct mode) over TLS. Frames are decoded and encoded with the
 * SDK's own codec classes; each connection is served by one thread, one request after the other.
 */
public class RntbdEndpoint
{
    private final CosmosStore store;

    private final ServerSocket server;

    /**
     * Listen on a free loopback port.
     * @param ssl the TLS context with the server key
     * @param store the data
     * @throws IOException if the port can't be opened
     */
    public RntbdEndpoint( SSLContext ssl, CosmosStore store ) throws IOException
    {
        this.store = store;
        server = ssl.getServerSocketFactory().createServerSocket( 0, 50, InetAddress.getLoopbackAddress() );
        Thread thread = new Thread( this::accept, "cosmos-rntbd" );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * The port.
     * @return the port
     */
    public int getPort()
    {
        return server.getLocalPort();
    }

    private void accept()
    {
        while( !server.isClosed() )
        {
            try
            {
                Socket socket = server.accept();
                Thread thread = new Thread( () -> serve( socket ), "cosmos-rntbd-connection" );
                thread.setDaemon( true );
                thread.start();
            }
            catch( IOException ex )
            {
                // closed
            }
        }
    }

    /**
     * Context negotiation, then requests until the client closes the connection.
     */
    private void serve( Socket socket )
    {
        try( socket )
        {
            DataInputStream in = new DataInputStream( socket.getInputStream() );
            OutputStream out = socket.getOutputStream();
            RntbdContextRequest contextRequest = RntbdContextRequest.decode( readFrame( in ) );
            ByteBuf buf = Unpooled.buffer();
            RntbdContext.from( contextRequest, new ServerProperties( "cosmos-standin", "1.0" ), HttpResponseStatus.OK ).encode( buf );
            write( out, buf );
            while( true )
            {
                ByteBuf frame = readFrame( in );
                RntbdResourceType type = RntbdResourceType.fromId( frame.getShortLE( 4 ) );
                RntbdOperationType op = RntbdOperationType.fromId( frame.getShortLE( 6 ) );
                RntbdRequest request = RntbdRequest.decode( frame );
                byte[] payload = new byte[0];
                Object present = request.getHeader( RntbdRequestHeader.PayloadPresent );
                if( present != null && ( (Number)present ).intValue() != 0 )
                {
                    payload = new byte[Integer.reverseBytes( in.readInt() )];
                    in.readFully( payload );
                }
                RntbdResponse response = handle( type, op, request, payload );
                buf = Unpooled.buffer();
                response.encode( buf );
                write( out, buf );
            }
        }
        catch( IOException ex )
        {
            // connection closed
        }
    }

    /**
     * Run one request on the store and build the response with the headers the SDK's consistency checks need.
     */
    private RntbdResponse handle( RntbdResourceType type, RntbdOperationType op, RntbdRequest request, byte[] payload )
    {
        Map<String, String> headers = new HashMap<>();
        put( headers, "a-im", request, RntbdRequestHeader.A_IM );
        put( headers, op == RntbdOperationType.ReadFeed || op == RntbdOperationType.Read ? "if-none-match" : "if-match", request, RntbdRequestHeader.Match );
        put( headers, "x-ms-continuation", request, RntbdRequestHeader.ContinuationToken );
        put( headers, "x-ms-max-item-count", request, RntbdRequestHeader.PageSize );
        String operation = op == RntbdOperationType.SqlQuery ? "Query" : op.name();
        CosmosStore.Reply reply = store.execute( operation, type.name(), header( request, RntbdRequestHeader.DatabaseName ),
                                                 header( request, RntbdRequestHeader.CollectionName ),
                                                 header( request, RntbdRequestHeader.DocumentName ), headers, payload );
        Map<String, String> answer = new HashMap<>( reply.headers );
        String lsn = String.valueOf( store.getLsn() );
        for( String name : new String[] { "lsn", "x-ms-item-lsn", "x-ms-global-committed-lsn", "x-ms-quorum-acked-lsn", "x-ms-cosmos-llsn",
            "x-ms-cosmos-quorum-acked-llsn", "x-ms-cosmos-item-llsn" } )
        {
            answer.put( name, lsn );
        }
        answer.put( "x-ms-session-token", "-1#" + lsn );
        answer.put( "x-ms-transport-request-id", String.valueOf( request.getTransportRequestId() ) );
        answer.put( "x-ms-current-replica-set-size", "1" );
        answer.put( "x-ms-current-write-quorum", "1" );
        answer.put( "x-ms-number-of-read-regions", "0" );
        // Every response reports a request charge of 1, unlike the Cosmos DB service, which
        // reports the request units the operation actually consumed.
        answer.put( "x-ms-request-charge", "1" );
        if( type == RntbdResourceType.Document )
        {
            // Document responses always name partition key range 0, unlike the service, where a
            // container can span several ranges.
            answer.put( "x-ms-documentdb-partitionkeyrangeid", "0" );
        }
        if( Boolean.getBoolean( "standin.log" ) )
        {
            System.out.println( "RNTBD " + type + " " + op + " " + headers + " -> " + reply.status + " " + new String( reply.body, 0, Math.min( 200, reply.body.length ) ) );
        }
        return new RntbdResponse( request.getActivityId(), reply.status, answer, Unpooled.wrappedBuffer( reply.body ) );
    }

    private static void put( Map<String, String> headers, String name, RntbdRequest request, RntbdRequestHeader header )
    {
        String value = header( request, header );
        if( value != null && !value.isEmpty() )
        {
            headers.put( name, value );
        }
    }

    private static String header( RntbdRequest request, RntbdRequestHeader header )
    {
        Object value = request.getHeader( header );
        return value == null ? null : value.toString();
    }

    /**
     * Read one frame: a little-endian length that counts itself, then the rest.
     */
    private static ByteBuf readFrame( DataInputStream in ) throws IOException
    {
        int length = Integer.reverseBytes( in.readInt() );
        byte[] frame = new byte[length];
        in.readFully( frame, 4, length - 4 );
        ByteBuf buf = Unpooled.wrappedBuffer( frame );
        buf.setIntLE( 0, length );
        return buf;
    }

    private static void write( OutputStream out, ByteBuf buf ) throws IOException
    {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes( bytes );
        out.write( bytes );
        out.flush();
    }
}
