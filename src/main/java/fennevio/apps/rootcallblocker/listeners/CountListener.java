/*
 * Lets an implementer report its current page and receive count updates.
 */
package fennevio.apps.rootcallblocker.listeners;

public interface CountListener
{
	int getCurrentPage();
	
	void onCountChanged(int count);
}
