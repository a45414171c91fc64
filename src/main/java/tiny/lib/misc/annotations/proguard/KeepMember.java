package tiny.lib.misc.annotations.proguard;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member that is reached by reflection, so that shrinking keeps it.
 */
@Retention(RetentionPolicy.CLASS)
public @interface KeepMember {
}
