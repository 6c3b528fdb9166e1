// Stand-in for the host program's com.inet.search.index.ListenerTokenMatcher (outside code): tests
// changed index values against an operator and a token.
package com.inet.search.index;

import com.inet.search.command.SearchCondition.SearchTermOperator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Matches index values against a token with an operator, e.g. "value GT 5". Numbers of different classes are compared
 * by their double value. For BETWEEN and NOT_BETWEEN the token is an Object[2] or a list {low, high} (bounds included),
 * for IN a Collection. Equal by token and operator.
 */
public class ListenerTokenMatcher
{
    private final Object token;

    private final SearchTermOperator operator;

    /**
     * @param token the value to compare with
     * @param operator the comparison
     */
    public ListenerTokenMatcher( Object token, @Nonnull SearchTermOperator operator )
    {
        this.token = token;
        this.operator = operator;
    }

    /**
     * Tests a value.
     *
     * @param value the index value, not null
     * @return true if "value operator token" holds
     * @throws ClassCastException if the value cannot be compared with the token
     */
    public boolean match( @Nonnull Comparable<?> value )
    {
        switch( operator )
        {
            case Equals:
                return same( value, token );
            case Unequals:
                return !same( value, token );
            case StartsWith:
                return token instanceof String ? value.toString().startsWith( (String)token ) : same( value, token );
            case Contains:
                return token instanceof String && value.toString().contains( (String)token );
            case GT:
                return compare( value, token ) > 0;
            case GE:
                return compare( value, token ) >= 0;
            case LT:
                return compare( value, token ) < 0;
            case LE:
                return compare( value, token ) <= 0;
            case BETWEEN:
                return between( value );
            case NOT_BETWEEN:
                return !between( value );
            case IN:
                return ((Collection<?>)token).stream().anyMatch( item -> same( value, item ) );
            default:
                throw new IllegalStateException( "Unknown operator: " + operator );
        }
    }

    /**
     * @return the value to compare with
     */
    public Object getToken()
    {
        return token;
    }

    /**
     * @return the comparison
     */
    @Nonnull
    public SearchTermOperator getOperator()
    {
        return operator;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof ListenerTokenMatcher && ((ListenerTokenMatcher)obj).operator == operator
            && Objects.deepEquals( ((ListenerTokenMatcher)obj).token, token );
    }

    @Override
    public int hashCode()
    {
        return Arrays.deepHashCode( new Object[] { token, operator } );
    }

    private boolean between( Object value )
    {
        Object[] range = token instanceof Collection ? ((Collection<?>)token).toArray() : (Object[])token;
        return compare( value, range[0] ) >= 0 && compare( value, range[1] ) <= 0;
    }

    private static boolean same( Object a, Object b )
    {
        return a instanceof Number && b instanceof Number ? compare( a, b ) == 0 : Objects.equals( a, b );
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    private static int compare( Object a, Object b )
    {
        if( a instanceof Number && b instanceof Number && a.getClass() != b.getClass() )
        {
            return Double.compare( ((Number)a).doubleValue(), ((Number)b).doubleValue() );
        }
        return ((Comparable)a).compareTo( b );
    }
}
