package fennevio.apps.rootcallblocker.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import tiny.lib.sorm.cursor.DataSource;

/**
 * Generic implementation for entity loaders. 
 * @param <DS> type of the loaded data source
 */
public abstract class EntityLoader<DS extends DataSource<?>> extends AsyncTaskLoader 
{
	/**
	 * Last delivered data. The loader closes it when it is replaced, reset or canceled.
	 */
	DS currentResult;
	
	public EntityLoader(Context context)
	{
		super(context);
	}

	/**
	 * Always reloads on start, even when currentResult is already held.
	 */
	@Override
	public void onStartLoading() 
	{
		forceLoad();
	}
	
	@Override
	public void deliverResult(Object object)
	{
		DS data = (DS) object;
		// Data arriving after a reset is closed at once and never delivered.
		if (isReset())
		{
			if (data!=null)
				data.close();
			
			return;
		}
		
		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		DS oldData = currentResult;
		currentResult = data;
		
		// When not started, the data is kept but not delivered.
		if (isStarted())
		{
			super.deliverResult(data);
		}
		
		// Release old data
		if (oldData != null && oldData!=data)
			oldData.close();		
	}
	
	@Override
	public void onReset()
	{
		// At this point we can release the resources associated with currentResult
		if (currentResult != null) {
			currentResult.close();
		}
		
		// The Loader has been put in a reset state so no need to attempt to lead new data.
		currentResult = null;
		
		super.onReset();
	}
	
	@Override
	public void onCanceled(Object dataObject)
	{
		DS data = (DS) dataObject;
		if (data != null) 
			data.close();
	 
		super.onCanceled(data);
	}
}
