// Stand-in for the host program's com.inet.http.security.CombinedProvider (outside code): adds
// CA certificates to the trust of the JVM's default SSL context.
package com.inet.http.security;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust that combines the JVM's default CA certificates with added ones.
 */
public class CombinedProvider
{
    private static KeyStore trustStore;

    /**
     * Trusts the CA certificates of a PEM (or DER) file in addition to the ones trusted so far, by installing a new
     * default SSLContext ({@link SSLContext#setDefault}).
     *
     * @param file the path of the certificate file
     * @throws IllegalArgumentException if the file cannot be read or holds no certificate
     */
    public static synchronized void addCertificates( @Nonnull String file )
    {
        try
        {
            if( trustStore == null )
            {
                trustStore = KeyStore.getInstance( KeyStore.getDefaultType() );
                trustStore.load( null, null );
                addAll( "jvm", defaultTrustManager( null ).getAcceptedIssuers() );
            }
            try( InputStream input = Files.newInputStream( Path.of( file ) ) )
            {
                Certificate[] certs = CertificateFactory.getInstance( "X.509" ).generateCertificates( input ).toArray( new Certificate[0] );
                if( certs.length == 0 )
                {
                    throw new IllegalArgumentException( "No certificate in " + file );
                }
                addAll( file, certs );
            }
            SSLContext context = SSLContext.getInstance( "TLS" );
            context.init( null, new TrustManager[] { defaultTrustManager( trustStore ) }, null );
            SSLContext.setDefault( context );
        }
        catch( IllegalArgumentException ex )
        {
            throw ex;
        }
        catch( Exception ex )
        {
            throw new IllegalArgumentException( "Cannot add the certificates of " + file, ex );
        }
    }

    private static void addAll( String prefix, Certificate[] certs ) throws Exception
    {
        for( Certificate cert : certs )
        {
            trustStore.setCertificateEntry( prefix + ':' + trustStore.size(), cert );
        }
    }

    private static X509TrustManager defaultTrustManager( KeyStore store ) throws Exception
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        factory.init( store );
        for( TrustManager manager : factory.getTrustManagers() )
        {
            if( manager instanceof X509TrustManager )
            {
                return (X509TrustManager)manager;
            }
        }
        throw new IllegalStateException( "No X509TrustManager" );
    }
}
