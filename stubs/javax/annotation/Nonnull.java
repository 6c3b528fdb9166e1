// Stand-in for the host program's javax.annotation.Nonnull (outside code): a marker that also
// works in TYPE_USE positions such as "byte @Nonnull []" or "QueryRequest.@Nonnull Builder".
package javax.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated element or type must not be null.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE } )
public @interface Nonnull
{
}
