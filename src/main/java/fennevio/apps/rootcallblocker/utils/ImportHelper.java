/*
 * Turns phone numbers into saved Entry rows. readLinesFromFile reads a picked text file into
 * trimmed lines. createFromNumbers and createEntries copy a template Entry once per number or CSV
 * item and save each copy. Each copy's id and number are overwritten, and so is its name when the
 * CSV item has a non-empty one; every other field is whatever copy(null) returns.
 */
package fennevio.apps.rootcallblocker.utils;

import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.fragments.CSVImportFragment;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.StringUtils;

public abstract class ImportHelper 
{
	private static final Pattern INVALID_NUMBER_PATTERN = Pattern.compile("[^[\\+\\-\\(\\)\\. @[0-9a-zA-Z]]]");
	private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile(".*[0-9a-zA-Z].*");
	/**
	 * Matches a line holding a control character anywhere, tab included. readLine has already
	 * stripped the line breaks.
	 */
	private static final Pattern CONTROL_CHAR_PATTERN = Pattern.compile(".*[\\p{Cntrl}].*");
	
	public static int createFromNumbers(Dialogs.ProgressHandler progress, Entry type, List<String> items)
	{
		progress.setMax( items.size() );
		
		for (String number: items)
		{
			// Each number gets its own template copy, with _id set to -1 before saving. The
			// returned count is the input size, with no check for duplicate or blank numbers.
			final Entry newEntry = (Entry) type.copy(null);
			newEntry._id = -1;
			newEntry.entryNumber = number;
			newEntry.save();
			Logger.debug("ImportHelper", "createFromNumbers: newEntry = [%s]", newEntry.toString() );				
			progress.advance();
		}
		
		return items.size();
	}
	
	public static int createEntries(Entry type, List<CSVImportFragment.ImportItem> items)
	{
		for (CSVImportFragment.ImportItem item: items)
		{
			final Entry newEntry = (Entry) type.copy(null);
			newEntry._id = -1;
			newEntry.entryNumber = item.phone;
			
			// An empty name leaves whatever entryName the template copy carries.
			if (StringUtils.isNotEmpty((CharSequence) item.name))
				newEntry.entryName = item.name;
			
			newEntry.save();
			Logger.debug("ImportHelper", "createEntries: newEntry = [%s]", newEntry.toString() );		
		}
		
		return items.size();
	}	
	
	/**
	 * All or nothing: an empty line, a line over 70 chars or a line with a control char clears the
	 * list and stops reading. filename is the picked file's Uri as text, read through the
	 * ContentResolver.
	 */
	public static List<String> readLinesFromFile(String filename, ReadProgressListener progress) throws IOException
	{
		final ArrayList<String> items = new ArrayList<String>();
		BufferedReader bs = null;
		try
		{
			final InputStream in = AppContext.context.getContentResolver().openInputStream(Uri.parse(filename));
			// InputStreamReader with no charset decodes using the platform default.
			bs = new BufferedReader( new InputStreamReader(in) );
			// available() is read once, before any reading, and stands in for the whole file size
			// in the progress math.
			final long totalSize = in.available();
			String line;
			
			int pos = 0;
			while ((line = bs.readLine()) != null)
			{
				char[] str = line.toCharArray();				
				// Test string for validity
				boolean isValid = (str.length > 0 && str.length <= 70) && !CONTROL_CHAR_PATTERN.matcher(line).matches();
				
				if (isValid)
				{
					// Length is checked on the raw line but the trimmed line is stored. A line of
					// only spaces therefore passes and is added as an empty string.
					items.add( line.trim() );
					
					Logger.debug("ImportHelper.readLinesFromFile", "Added: %s", line.trim() );
					
					// Progress counts characters without line breaks against the file size, the
					// bytes the stream has available before reading. Three 10-char lines in a 33-byte
					// file give 30, 61, 91.
					pos += line.length();
					progress.onProgress( Math.round((float)pos / (float)totalSize * 100f) );
				}
				else
				{
					items.clear();
					Logger.debug("ImportHelper.readLinesFromFile", "Invalid string: %s", line.length() > 70 ? line.substring(0, 70) + "..."  : line);
					break;
				}
			}
		}
		finally 
		{
			// Closing the reader also closes the underlying stream. Open and read errors still
			// propagate as IOException; only a failure to close is swallowed and logged.
			try { if (bs != null) bs.close(); } 
			catch (Exception e) {
				Logger.warn("ImportHelper", "readLinesFromFile(%s): %s", e, filename, "error closing BufferedReader");				
			}
		}

		return items;
	}
	
	public static interface ReadProgressListener
	{
		public void onProgress(int percents);
	}
}
