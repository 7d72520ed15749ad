/*
 * Platform stand-in for the in-server test harness: names the tests a test depends on (value),
 * and whether it must be skipped when one of them failed (strict).
 */
package psdi.unittest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Depends
{
	String[] value();

	boolean strict() default true;
}
