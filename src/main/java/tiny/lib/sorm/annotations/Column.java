package tiny.lib.sorm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a stored field; the column is named after the field. A masked String column is passed
 * through masker.mask() on write and masker.unmask() on read.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    boolean masked() default false;

    Class<? extends Masker> masker() default Masker.class;
}
