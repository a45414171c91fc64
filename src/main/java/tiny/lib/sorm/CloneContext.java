package tiny.lib.sorm;

/**
 * Parameter type of PersistentDbObject.copy; carries nothing.
 */
public final class CloneContext {

    private CloneContext() {
    }
}
