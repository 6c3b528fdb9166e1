// Stand-in for the host program's javax.annotation.SuppressFBWarnings (outside code): tells
// SpotBugs which bug patterns to ignore on the annotated element.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Suppresses SpotBugs warnings on the annotated element.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings
{
    /**
     * @return the bug pattern names to suppress
     */
    String[] value() default {};

    /**
     * @return why the warning does not apply
     */
    String justification() default "";
}
