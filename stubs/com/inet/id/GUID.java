// Stand-in for the host program's com.inet.id.GUID (outside code): a random globally unique id
// over java.util.UUID.
package com.inet.id;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * A globally unique identifier. Its string form is stable and can be parsed back with {@link #valueOf(String)}.
 */
public final class GUID
{
    private final UUID uuid;

    private GUID( @Nonnull UUID uuid )
    {
        this.uuid = uuid;
    }

    /**
     * Creates a new random id.
     *
     * @return the new id
     */
    @Nonnull
    public static GUID generateNew()
    {
        return new GUID( UUID.randomUUID() );
    }

    /**
     * Parses the string form of an id, as used by the JSON reader.
     *
     * @param str the value of {@link #toString()}
     * @return the id
     * @throws IllegalArgumentException if the string is not an id
     */
    @Nonnull
    public static GUID valueOf( @Nonnull String str )
    {
        return new GUID( UUID.fromString( str ) );
    }

    @Override
    public String toString()
    {
        return uuid.toString();
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof GUID && ((GUID)obj).uuid.equals( uuid );
    }

    @Override
    public int hashCode()
    {
        return uuid.hashCode();
    }
}
