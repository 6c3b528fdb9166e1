// Stand-in for the host program's com.inet.lib.json.Json (outside code): JSON reading and writing,
// handed to Gson.
package com.inet.lib.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.inet.id.GUID;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Converts objects to JSON and back. Fields are read and written directly, private ones included; a GUID is written
 * as its string; numbers in Object or Comparable fields are read back as Long if integral, else as Double.
 */
public class Json
{
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
        .setObjectToNumberStrategy( ToNumberPolicy.LONG_OR_DOUBLE )
        .registerTypeAdapter( GUID.class, new TypeAdapter<GUID>()
        {
            @Override
            public void write( JsonWriter out, GUID id ) throws IOException
            {
                out.value( id.toString() );
            }

            @Override
            public GUID read( JsonReader in ) throws IOException
            {
                return GUID.valueOf( in.nextString() );
            }
        }.nullSafe() )
        .registerTypeAdapter( Comparable.class, new ComparableAdapter() ).create();

    /**
     * Reads an object of the given class.
     *
     * @param json the JSON text
     * @param type the class of the result
     * @param <T> the result type
     * @return the object, or null for the JSON text "null" or an empty text
     * @throws com.google.gson.JsonSyntaxException (unchecked) if the text does not fit
     */
    public <T> T fromJson( String json, Class<T> type )
    {
        return GSON.fromJson( json, type );
    }

    /**
     * Reads an object of the given type, which may be generic such as {@code List<String>}.
     *
     * @param json the JSON text
     * @param type the type of the result
     * @param <T> the result type
     * @return the object, or null for the JSON text "null" or an empty text
     * @throws com.google.gson.JsonSyntaxException (unchecked) if the text does not fit
     */
    public <T> T fromJson( String json, Type type )
    {
        return GSON.fromJson( json, type );
    }

    /**
     * Writes an object, with the fields of its runtime class.
     *
     * @param value the object, may be null
     * @return the JSON text
     */
    public String toJson( Object value )
    {
        return GSON.toJson( value );
    }

    /**
     * Writes a value of a Comparable-typed field with the adapter of its runtime class, and reads it back as String,
     * Boolean, Long or Double.
     */
    private static class ComparableAdapter implements JsonSerializer<Comparable<?>>, JsonDeserializer<Comparable<?>>
    {
        @Override
        public JsonElement serialize( Comparable<?> value, Type type, JsonSerializationContext context )
        {
            return context.serialize( value, value.getClass() );
        }

        @Override
        public Comparable<?> deserialize( JsonElement json, Type type, JsonDeserializationContext context )
        {
            if( !json.isJsonPrimitive() )
            {
                throw new JsonParseException( "Not a comparable value: " + json );
            }
            JsonPrimitive value = json.getAsJsonPrimitive();
            if( value.isBoolean() )
            {
                return value.getAsBoolean();
            }
            if( value.isString() )
            {
                return value.getAsString();
            }
            try
            {
                return Long.valueOf( value.getAsString() );
            }
            catch( NumberFormatException ex )
            {
                return value.getAsDouble();
            }
        }
    }
}
