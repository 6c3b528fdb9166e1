// Stand-in for the host program's com.inet.error.ErrorCode (outside code): only the sneaky rethrow
// of checked exceptions.
package com.inet.error;

import javax.annotation.Nonnull;

/**
 * Error helpers.
 */
public class ErrorCode
{
    /**
     * Throws the given throwable unchanged, even if it is a checked exception that the caller does not declare.
     *
     * @param th the throwable to throw
     * @return never returns; declared so that callers can write {@code throw ErrorCode.throwAny( th );}
     */
    public static RuntimeException throwAny( @Nonnull Throwable th )
    {
        throw ErrorCode.<RuntimeException> sneaky( th );
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> T sneaky( Throwable th ) throws T
    {
        throw (T)th;
    }
}
