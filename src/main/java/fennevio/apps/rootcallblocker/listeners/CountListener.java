package fennevio.apps.rootcallblocker.listeners;

/**
 * Reports a count and is told each new value when it changes.
 */
public interface CountListener
{
	int getCount2();
	
	void onCountChanged(int count);
}
