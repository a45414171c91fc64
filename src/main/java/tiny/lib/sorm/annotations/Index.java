package tiny.lib.sorm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One index of the table, created together with the table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {
    String name();

    IndexColumn[] columns();
}
