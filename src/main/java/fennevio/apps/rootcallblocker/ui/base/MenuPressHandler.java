/*
 * Contract for objects that react to a menu press, returning nothing.
 */
package fennevio.apps.rootcallblocker.ui.base;

public interface MenuPressHandler {

    void onMenuPressed();
    
}
