package tiny.lib.sorm.annotations;

/**
 * Turns a column value into its stored form and back. Implementations need a public no-arg
 * constructor; the ORM creates one instance per class.
 */
public interface Masker {
    String mask(String value);

    String unmask(String value);
}
