package tiny.lib.misc.app.values;

/**
 * A preference whose value is a String.
 */
public interface StringValue {
    String getString();

    void setString(String value);
}
