// Stand-in for the host program's com.inet.annotations.JsonData (outside code): marks classes
// whose instances are written to and read from JSON.
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a data class that is serialized to JSON; its fields and no-arg constructor must be kept.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface JsonData
{
}
