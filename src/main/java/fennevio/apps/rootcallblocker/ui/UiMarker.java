/*
 * Declares no members; implementing it adds only a type, no methods.
 */
package fennevio.apps.rootcallblocker.ui;

public interface UiMarker {

}
