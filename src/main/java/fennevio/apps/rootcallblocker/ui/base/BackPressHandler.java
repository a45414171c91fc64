/*
 * Contract for objects that handle a back press and return a boolean.
 */
package fennevio.apps.rootcallblocker.ui.base;

public interface BackPressHandler {

    boolean onBackPressed();
    
}
