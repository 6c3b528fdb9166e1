package com.inet.persistence.spi.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for the backends.
 */
public class PersistenceUtils
{
    /**
     * Get the query parameters of a URI, e.g. {ssl=true} for "mongodb://host/db?ssl=true".
     *
     * @param uri the URI
     * @return the decoded parameters; a key without value maps to ""
     */
    public static Map<String, String> getQueryParams( String uri )
    {
        Map<String, String> params = new HashMap<>();
        int idx = uri.indexOf( '?' );
        if( idx >= 0 )
        {
            // Splitting on '&' drops trailing empty pieces. "?a=1&b&" gives {a=1, b=""}.
            for( String param : uri.substring( idx + 1 ).split( "&" ) )
            {
                // Only the first '=' splits, so "x=a=b" maps x to "a=b". A repeated key keeps its
                // last value.
                int eq = param.indexOf( '=' );
                String key = eq < 0 ? param : param.substring( 0, eq );
                String value = eq < 0 ? "" : param.substring( eq + 1 );
                // The key and value are decoded as UTF-8, so "%20" and '+' both become a space.
                params.put( URLDecoder.decode( key, StandardCharsets.UTF_8 ), URLDecoder.decode( value, StandardCharsets.UTF_8 ) );
            }
        }
        return params;
    }
}
