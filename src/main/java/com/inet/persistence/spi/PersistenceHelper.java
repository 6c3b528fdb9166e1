package com.inet.persistence.spi;

import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The path rules of the persistence tree, shared by all backends. A path starts with '/', its
 * names are separated by '/', and the root is "/".
 */
public class PersistenceHelper
{
    /**
     * The time format of the event logs.
     */
    public static final DateTimeFormatter ISO_INSTANT = DateTimeFormatter.ISO_INSTANT;

    /**
     * Check an absolute path and bring it to its normal form, without a trailing '/'.
     *
     * @param path the path
     * @return the normal form
     * @throws NullPointerException if path is null
     * @throws IllegalArgumentException if the path does not start with '/' or has an empty, "." or ".." name
     */
    public static @Nonnull String checkName( @Nonnull String path ) throws NullPointerException, IllegalArgumentException
    {
        if( !path.startsWith( "/" ) )
        {
            throw new IllegalArgumentException( "The path has to start with a '/': " + path );
        }
        // The trailing '/' is cut only when the path is longer than 1, so the root "/" stays "/";
        // "/a/b/" becomes "/a/b", and "/a//" becomes "/a/", whose empty last name is rejected
        // below.
        if( path.length() > 1 && path.endsWith( "/" ) )
        {
            path = path.substring( 0, path.length() - 1 );
        }
        if( path.length() > 1 )
        {
            // The limit -1 keeps trailing empty strings, so "/a/" splits to ["a", ""] and the
            // empty name is rejected; without it the empty name would slip through.
            for( String name : path.substring( 1 ).split( "/", -1 ) )
            {
                if( name.isEmpty() || name.equals( "." ) || name.equals( ".." ) )
                {
                    throw new IllegalArgumentException( "Invalid name '" + name + "' in path: " + path );
                }
            }
        }
        return path;
    }

    /**
     * Resolve a path against a base path.
     *
     * @param basePath the absolute base path
     * @param child a relative path, or an absolute one that replaces the base
     * @return the checked absolute path
     * @throws NullPointerException if child is null
     * @throws IllegalArgumentException if the result is not a valid path
     */
    public static @Nonnull String resolve( @Nonnull String basePath, @Nonnull String child ) throws NullPointerException, IllegalArgumentException
    {
        if( child.startsWith( "/" ) )
        {
            return checkName( child );
        }
        // A base ending in '/', such as the root, is not given a second '/': "/" and "x" give
        // "/x", while "/a" and "x" give "/a/x".
        return checkName( basePath.endsWith( "/" ) ? basePath + child : basePath + '/' + child );
    }

    /**
     * The path of the parent.
     *
     * @param path a checked path
     * @return the parent path, or null for the root
     */
    public static @Nullable String getParentPath( @Nonnull String path )
    {
        if( path.length() <= 1 )
        {
            return null;
        }
        int idx = path.lastIndexOf( '/' );
        // A '/' at index 0 means a child of the root: "/a" gives "/", "/a/b" gives "/a".
        return idx == 0 ? "/" : path.substring( 0, idx );
    }

    /**
     * The last name of a path.
     *
     * @param path a checked path
     * @return the name, or "" for the root
     */
    public static @Nonnull String getName( @Nonnull String path )
    {
        // For the root, lastIndexOf gives 0, so the result is "".
        return path.substring( path.lastIndexOf( '/' ) + 1 );
    }

    /**
     * Convert a search pattern to a regular expression that matches whole paths. '*' stands for
     * any characters, '?' for one character; all other characters match themselves.
     *
     * @param pattern the search pattern
     * @return the regular expression
     */
    public static @Nonnull String searchPatternToRegex( @Nonnull String pattern )
    {
        StringBuilder regex = new StringBuilder( "^" );
        int start = 0;
        for( int i = 0; i < pattern.length(); i++ )
        {
            char c = pattern.charAt( i );
            if( c == '*' || c == '?' )
            {
                // Back-to-back wildcards such as "**" leave an empty literal run, which is not
                // quoted.
                if( i > start )
                {
                    // Literal runs are quoted, so '.', '[', '_' or '%' match only themselves:
                    // "a*.txt" becomes "^\Qa\E.*\Q.txt\E$".
                    regex.append( Pattern.quote( pattern.substring( start, i ) ) );
                }
                regex.append( c == '*' ? ".*" : "." );
                start = i + 1;
            }
        }
        if( start < pattern.length() )
        {
            regex.append( Pattern.quote( pattern.substring( start ) ) );
        }
        return regex.append( '$' ).toString();
    }
}
