package tiny.lib.misc.annotations.proguard;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member or class that is looked up by name, so that obfuscation keeps its name.
 */
@Retention(RetentionPolicy.CLASS)
public @interface KeepName {
}
