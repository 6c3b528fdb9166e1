/*
 * Tokenizes the query text, parses it by recursive descent into closures over one item, and runs
 * them over an in-memory list: filter, then sort, then project. Unlike Cosmos DB, it parses only
 * the grammar in the class comment, so TOP, OFFSET LIMIT, JOIN, arithmetic and most system
 * functions end in IllegalArgumentException. The name after FROM is skipped.
 */
package standin.cosmos;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The subset of the Cosmos DB SQL that the project uses: SELECT [DISTINCT] (* | VALUE expr | expr [AS name], ...) FROM
 * alias [WHERE expr] [ORDER BY expr [ASC|DESC], ...] with COUNT, MIN, MAX, IS_NULL, STARTSWITH, comparisons, AND, OR,
 * NOT, [NOT] BETWEEN, [NOT] LIKE, [NOT] IN, || and @parameters. A Java null stands for "undefined".
 */
final class CosmosQuery
{
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(?:('(?:[^'\\\\]|\\\\.)*')|(\"(?:[^\"\\\\]|\\\\.)*\")|(\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)|(@?[A-Za-z_][A-Za-z0-9_]*)|(<=|>=|<>|!=|\\|\\||[=<>()\\[\\].,*+-]))" );

    /** An expression evaluated on one item. */
    private interface Expr
    {
        JsonNode eval( JsonNode row );
    }

    /** An aggregate of the select list. */
    private static final class Aggregate implements Expr
    {
        final String name;

        final Expr arg;

        Aggregate( String name, Expr arg )
        {
            this.name = name;
            this.arg = arg;
        }

        @Override
        public JsonNode eval( JsonNode row )
        {
            throw new IllegalStateException( name + " outside of the select list" );
        }
    }

    private final List<String> tokens = new ArrayList<>();

    private int pos;

    private final Map<String, JsonNode> params = new HashMap<>();

    private boolean distinct;

    private boolean value;

    private final List<Expr> select = new ArrayList<>();

    private final List<String> names = new ArrayList<>();

    private Expr where;

    private final List<Expr> orderBy = new ArrayList<>();

    private final List<Boolean> descending = new ArrayList<>();

    /**
     * Run a query.
     * @param sql the query text
     * @param parameters the parameters [{"name":"@x","value":...}]
     * @param items the items of the container
     * @return the results
     */
    static List<JsonNode> run( String sql, JsonNode parameters, List<JsonNode> items )
    {
        CosmosQuery query = new CosmosQuery();
        for( JsonNode param : parameters )
        {
            query.params.put( param.path( "name" ).asText(), param.get( "value" ) );
        }
        Matcher matcher = TOKEN.matcher( sql );
        int end = 0;
        while( matcher.lookingAt() )
        {
            query.tokens.add( matcher.group().trim() );
            end = matcher.end();
            matcher.region( end, sql.length() );
        }
        if( !sql.substring( end ).isBlank() )
        {
            throw new IllegalArgumentException( "Syntax error at: " + sql.substring( end ) );
        }
        query.parse();
        return query.execute( items );
    }

    /**
     * Parse the query structure.
     */
    private void parse()
    {
        expect( "SELECT" );
        distinct = accept( "DISTINCT" );
        value = accept( "VALUE" );
        if( !value && accept( "*" ) )
        {
            names.add( null );
        }
        else
        {
            do
            {
                int start = pos;
                select.add( expression() );
                String name = accept( "AS" ) ? next() : null;
                // Unlike Cosmos DB, which names a path projection after its last property, the
                // name here is the token after the first dot in the expression, so c.a.b is named
                // "a" rather than "b".
                for( int i = start; name == null && i < pos; i++ )
                {
                    if( tokens.get( i ).equals( "." ) )
                    {
                        name = tokens.get( i + 1 );
                    }
                }
                names.add( name != null ? name : "$" + ( names.size() + 1 ) );
            }
            while( !value && accept( "," ) );
        }
        expect( "FROM" );
        next();
        if( accept( "WHERE" ) )
        {
            where = expression();
        }
        if( accept( "ORDER" ) )
        {
            expect( "BY" );
            do
            {
                orderBy.add( expression() );
                boolean desc = accept( "DESC" );
                if( !desc )
                {
                    accept( "ASC" );
                }
                descending.add( desc );
            }
            while( accept( "," ) );
        }
        if( pos < tokens.size() )
        {
            throw new IllegalArgumentException( "Syntax error at: " + tokens.get( pos ) );
        }
    }

    /**
     * Filter, sort and project.
     */
    private List<JsonNode> execute( List<JsonNode> items )
    {
        List<JsonNode> rows = new ArrayList<>();
        for( JsonNode item : items )
        {
            if( where == null || where.eval( item ) == BooleanNode.TRUE )
            {
                rows.add( item );
            }
        }
        if( !orderBy.isEmpty() )
        {
            rows.sort( ( a, b ) -> {
                for( int i = 0; i < orderBy.size(); i++ )
                {
                    int cmp = order( orderBy.get( i ).eval( a ), orderBy.get( i ).eval( b ) );
                    if( cmp != 0 )
                    {
                        return descending.get( i ) ? -cmp : cmp;
                    }
                }
                return 0;
            } );
        }
        List<JsonNode> result = new ArrayList<>();
        // A leading aggregate gives one bare value even without VALUE, and any later select items
        // are ignored. So SELECT COUNT(1) FROM c gives [n] here, where Cosmos DB gives [{"$1":
        // n}].
        if( !select.isEmpty() && select.get( 0 ) instanceof Aggregate )
        {
            add( result, aggregate( (Aggregate)select.get( 0 ), rows ) );
            return result;
        }
        for( JsonNode row : rows )
        {
            if( select.isEmpty() )
            {
                result.add( row );
            }
            else if( value )
            {
                add( result, select.get( 0 ).eval( row ) );
            }
            else
            {
                ObjectNode obj = CosmosStore.JSON.createObjectNode();
                for( int i = 0; i < select.size(); i++ )
                {
                    JsonNode node = select.get( i ).eval( row );
                    if( node != null )
                    {
                        obj.set( names.get( i ), node );
                    }
                }
                result.add( obj );
            }
        }
        return distinct ? new ArrayList<>( new LinkedHashSet<>( result ) ) : result;
    }

    /**
     * Add a value to the result, undefined is left out.
     */
    private static void add( List<JsonNode> result, JsonNode node )
    {
        if( node != null )
        {
            result.add( node );
        }
    }

    /**
     * COUNT, MIN or MAX over the rows.
     */
    private static JsonNode aggregate( Aggregate aggregate, List<JsonNode> rows )
    {
        if( aggregate.name.equals( "COUNT" ) )
        {
            long count = rows.stream().filter( row -> aggregate.arg.eval( row ) != null ).count();
            return CosmosStore.JSON.getNodeFactory().numberNode( count );
        }
        Comparator<JsonNode> order = CosmosQuery::order;
        return rows.stream().map( aggregate.arg::eval ).filter( node -> node != null )
                   .reduce( ( a, b ) -> ( order.compare( a, b ) <= 0 ) == aggregate.name.equals( "MIN" ) ? a : b ).orElse( null );
    }

    /*
     * Parser: expression := or; or := and (OR and)*; and := not (AND not)*; not := NOT not | comparison;
     * comparison := concat [op concat | [NOT] BETWEEN concat AND concat | [NOT] LIKE concat | [NOT] IN (...)];
     * concat := primary (|| primary)*
     */

    private Expr expression()
    {
        Expr left = and();
        while( accept( "OR" ) )
        {
            Expr a = left, b = and();
            left = row -> logic( a.eval( row ), b.eval( row ), true );
        }
        return left;
    }

    private Expr and()
    {
        Expr left = not();
        while( accept( "AND" ) )
        {
            Expr a = left, b = not();
            left = row -> logic( a.eval( row ), b.eval( row ), false );
        }
        return left;
    }

    private Expr not()
    {
        if( accept( "NOT" ) )
        {
            Expr a = not();
            return row -> negate( a.eval( row ) );
        }
        return comparison();
    }

    private Expr comparison()
    {
        Expr left = concat();
        String op = peek();
        if( op == null )
        {
            return left;
        }
        switch( op.toUpperCase() )
        {
            case "=":
            case "!=":
            case "<>":
            case "<":
            case "<=":
            case ">":
            case ">=":
                next();
                Expr right = concat();
                return row -> compare( op, left.eval( row ), right.eval( row ) );
            case "NOT":
                next();
                Expr positive = rangeOrPattern( left, next() );
                return row -> negate( positive.eval( row ) );
            case "BETWEEN":
            case "LIKE":
            case "IN":
                return rangeOrPattern( left, next() );
            default:
                return left;
        }
    }

    /**
     * BETWEEN, LIKE or IN after the left operand.
     */
    private Expr rangeOrPattern( Expr left, String keyword )
    {
        switch( keyword.toUpperCase() )
        {
            case "BETWEEN":
                Expr low = concat();
                expect( "AND" );
                Expr high = concat();
                return row -> {
                    JsonNode value = left.eval( row );
                    return logic( compare( ">=", value, low.eval( row ) ), compare( "<=", value, high.eval( row ) ), false );
                };
            // No ESCAPE clause is parsed after the pattern, unlike Cosmos DB LIKE.
            case "LIKE":
                Expr pattern = concat();
                return row -> {
                    JsonNode value = left.eval( row ), like = pattern.eval( row );
                    if( value == null || like == null || !value.isTextual() || !like.isTextual() )
                    {
                        return null;
                    }
                    return BooleanNode.valueOf( likePattern( like.asText() ).matcher( value.asText() ).matches() );
                };
            case "IN":
                expect( "(" );
                List<Expr> list = new ArrayList<>();
                do
                {
                    list.add( expression() );
                }
                while( accept( "," ) );
                expect( ")" );
                return row -> {
                    JsonNode value = left.eval( row );
                    JsonNode result = BooleanNode.FALSE;
                    for( Expr e : list )
                    {
                        result = logic( result, compare( "=", value, e.eval( row ) ), true );
                    }
                    return result;
                };
            default:
                throw new IllegalArgumentException( "Syntax error at: " + keyword );
        }
    }

    private Expr concat()
    {
        Expr left = primary();
        while( accept( "||" ) )
        {
            Expr a = left, b = primary();
            left = row -> {
                JsonNode x = a.eval( row ), y = b.eval( row );
                return x != null && y != null && x.isTextual() && y.isTextual() ? TextNode.valueOf( x.asText() + y.asText() ) : null;
            };
        }
        return left;
    }

    private Expr primary()
    {
        String token = next();
        char ch = token.charAt( 0 );
        if( token.equals( "(" ) )
        {
            Expr e = expression();
            expect( ")" );
            return path( e );
        }
        if( token.equals( "-" ) )
        {
            JsonNode number = new DecimalNode( new BigDecimal( next() ).negate() );
            return row -> number;
        }
        if( Character.isDigit( ch ) )
        {
            JsonNode number = new DecimalNode( new BigDecimal( token ) );
            return row -> number;
        }
        if( ch == '\'' || ch == '"' )
        {
            JsonNode text = TextNode.valueOf( token.substring( 1, token.length() - 1 ).replaceAll( "\\\\(.)", "$1" ) );
            return row -> text;
        }
        if( ch == '@' )
        {
            if( !params.containsKey( token ) )
            {
                throw new IllegalArgumentException( "Missing parameter: " + token );
            }
            JsonNode param = params.get( token );
            return row -> param;
        }
        switch( token.toUpperCase() )
        {
            case "TRUE":
                return row -> BooleanNode.TRUE;
            case "FALSE":
                return row -> BooleanNode.FALSE;
            case "NULL":
                return row -> NullNode.instance;
            case "UNDEFINED":
                return row -> null;
            default:
        }
        if( accept( "(" ) )
        {
            List<Expr> args = new ArrayList<>();
            if( !accept( ")" ) )
            {
                do
                {
                    args.add( expression() );
                }
                while( accept( "," ) );
                expect( ")" );
            }
            return function( token.toUpperCase(), args );
        }
        // Any other identifier, not just the FROM alias, stands for the current item, whereas
        // Cosmos DB rejects an identifier it cannot resolve.
        return path( row -> row );
    }

    /**
     * Property and index access after an alias or a parenthesis: .name, [0], ['name'].
     */
    private Expr path( Expr base )
    {
        Expr result = base;
        while( true )
        {
            Expr parent = result;
            if( accept( "." ) )
            {
                String name = next();
                result = row -> {
                    JsonNode node = parent.eval( row );
                    return node == null ? null : node.get( name );
                };
            }
            else if( accept( "[" ) )
            {
                String index = next();
                expect( "]" );
                result = row -> {
                    JsonNode node = parent.eval( row );
                    if( node == null )
                    {
                        return null;
                    }
                    return Character.isDigit( index.charAt( 0 ) ) ? node.get( Integer.parseInt( index ) ) : node.get( index.substring( 1, index.length() - 1 ) );
                };
            }
            else
            {
                return result;
            }
        }
    }

    /**
     * The functions: IS_NULL, IS_DEFINED, STARTSWITH and the aggregates COUNT, MIN, MAX.
     */
    private static Expr function( String name, List<Expr> args )
    {
        switch( name )
        {
            case "COUNT":
            case "MIN":
            case "MAX":
                return new Aggregate( name, args.get( 0 ) );
            case "IS_NULL":
                return row -> BooleanNode.valueOf( args.get( 0 ).eval( row ) instanceof NullNode );
            case "IS_DEFINED":
                return row -> BooleanNode.valueOf( args.get( 0 ).eval( row ) != null );
            // Any third argument is ignored here, while in Cosmos DB a true third argument makes
            // STARTSWITH ignore case.
            case "STARTSWITH":
                return row -> {
                    JsonNode text = args.get( 0 ).eval( row ), prefix = args.get( 1 ).eval( row );
                    if( text == null || prefix == null || !text.isTextual() || !prefix.isTextual() )
                    {
                        return null;
                    }
                    return BooleanNode.valueOf( text.asText().startsWith( prefix.asText() ) );
                };
            default:
                throw new IllegalArgumentException( "Unknown function: " + name );
        }
    }

    /**
     * Three-valued AND / OR.
     */
    private static JsonNode logic( JsonNode a, JsonNode b, boolean or )
    {
        JsonNode dominant = BooleanNode.valueOf( or );
        if( dominant.equals( a ) || dominant.equals( b ) )
        {
            return dominant;
        }
        return a != null && a.isBoolean() && b != null && b.isBoolean() ? BooleanNode.valueOf( !or ) : null;
    }

    private static JsonNode negate( JsonNode a )
    {
        return a != null && a.isBoolean() ? BooleanNode.valueOf( !a.asBoolean() ) : null;
    }

    /**
     * Comparison: undefined gives undefined, and so does any comparison of two different types, as c.n != null for a
     * number n.
     */
    private static JsonNode compare( String op, JsonNode a, JsonNode b )
    {
        if( a == null || b == null || a.getNodeType() != b.getNodeType() )
        {
            return null;
        }
        switch( op )
        {
            case "=":
                return BooleanNode.valueOf( order( a, b ) == 0 && ( a.isValueNode() || a.equals( b ) ) );
            case "!=":
            case "<>":
                return BooleanNode.valueOf( order( a, b ) != 0 || ( !a.isValueNode() && !a.equals( b ) ) );
            default:
                if( !( a.isNumber() || a.isTextual() || a.isBoolean() ) )
                {
                    return null;
                }
                int cmp = order( a, b );
                switch( op )
                {
                    case "<":
                        return BooleanNode.valueOf( cmp < 0 );
                    case "<=":
                        return BooleanNode.valueOf( cmp <= 0 );
                    case ">":
                        return BooleanNode.valueOf( cmp > 0 );
                    default:
                        return BooleanNode.valueOf( cmp >= 0 );
                }
        }
    }

    /**
     * The sort order of the service: undefined, null, booleans, numbers, strings, arrays, objects.
     */
    private static int order( JsonNode a, JsonNode b )
    {
        int rank = Integer.compare( rank( a ), rank( b ) );
        if( rank != 0 )
        {
            return rank;
        }
        if( a == null || a.isNull() || a.isContainerNode() )
        {
            return 0;
        }
        if( a.isNumber() )
        {
            return a.decimalValue().compareTo( b.decimalValue() );
        }
        if( a.isBoolean() )
        {
            return Boolean.compare( a.asBoolean(), b.asBoolean() );
        }
        return a.asText().compareTo( b.asText() );
    }

    private static int rank( JsonNode node )
    {
        return node == null ? 0 : node.isNull() ? 1 : node.isBoolean() ? 2 : node.isNumber() ? 3 : node.isTextual() ? 4 : node.isArray() ? 5 : 6;
    }

    /**
     * Translate a LIKE pattern: % any text, _ one character, [...] a character set.
     */
    private static Pattern likePattern( String like )
    {
        StringBuilder regex = new StringBuilder();
        for( int i = 0; i < like.length(); i++ )
        {
            char ch = like.charAt( i );
            int close = ch == '[' ? like.indexOf( ']', i + 2 ) : -1;
            if( ch == '%' )
            {
                regex.append( ".*" );
            }
            else if( ch == '_' )
            {
                regex.append( '.' );
            }
            else if( close > 0 )
            {
                regex.append( '[' );
                // Every character in the brackets that is not a letter or digit is escaped. So
                // [a-f] matches only a, - or f, and [^a] matches ^ or a, where Cosmos DB LIKE
                // reads these as a range and a negated set.
                like.substring( i + 1, close ).chars().forEach( c -> regex.append( Character.isLetterOrDigit( c ) ? "" : "\\" ).append( (char)c ) );
                regex.append( ']' );
                i = close;
            }
            else
            {
                regex.append( Pattern.quote( String.valueOf( ch ) ) );
            }
        }
        return Pattern.compile( regex.toString(), Pattern.DOTALL );
    }

    private String peek()
    {
        return pos < tokens.size() ? tokens.get( pos ) : null;
    }

    private String next()
    {
        if( pos >= tokens.size() )
        {
            throw new IllegalArgumentException( "Unexpected end of query" );
        }
        return tokens.get( pos++ );
    }

    private boolean accept( String token )
    {
        if( token.equalsIgnoreCase( peek() ) )
        {
            pos++;
            return true;
        }
        return false;
    }

    private void expect( String token )
    {
        if( !accept( token ) )
        {
            throw new IllegalArgumentException( "Expected " + token + " at: " + peek() );
        }
    }
}
