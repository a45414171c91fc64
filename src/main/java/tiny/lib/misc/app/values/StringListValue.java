package tiny.lib.misc.app.values;

import java.util.ArrayList;
import java.util.List;

/**
 * A preference whose value is a list of Strings.
 */
public interface StringListValue {
    ArrayList<String> getTags();

    void setTags(List<String> tags);
}
