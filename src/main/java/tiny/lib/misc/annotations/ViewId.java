package tiny.lib.misc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The view a field is bound to, as "R.id.name" in value or id; clickable (or clickListener)
 * makes Injector.inject set the host's click listener on it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewId {
    String value() default "";

    String id() default "";

    boolean clickable() default false;

    boolean clickListener() default false;
}
