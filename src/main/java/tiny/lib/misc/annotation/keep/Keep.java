package tiny.lib.misc.annotation.keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class that is loaded by name, so that shrinking and obfuscation leave it as it is.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
