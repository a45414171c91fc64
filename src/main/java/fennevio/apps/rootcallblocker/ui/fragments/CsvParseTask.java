/*
 * Loads the file named by the Uri text in fragment.filePath into the shared CsvTable, then updates
 * the fragment's column list and column-count label. Any failure is logged and reported with a
 * toast. The label is still set afterwards, from whatever the table then holds.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.net.Uri;
import android.widget.Toast;

import fennevio.apps.rootcallblocker.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.misc.utils.BackgroundTask;

/**
 * Parses the file whose Uri (as text) is fragment.filePath, read through the ContentResolver, into
 * fragment.csvTable, then refreshes the column list and count.
 */
public final class CsvParseTask extends BackgroundTask
{
    final CSVImportFragment fragment;

    public CsvParseTask(CSVImportFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        parseCsv();

        // Update adapter view
        fragment.adapter.notifyDataSetChanged();

        // Set number of columns text view
        fragment.tvColCount.setText(Strings.getString(
                R.string.csv_import_column_count, new Object[]{fragment.csvTable.getColumnCount()}));
    }

    private void parseCsv()
    {
        // These two values appear only in the log messages; CsvTable.parse applies its own comma
        // and quote rules.
        final char delim = ',';
        final char esc = '"';

        BufferedReader reader = null;
        try
        {
            // the reader is closed before any error is reported
            try
            {
                reader = new BufferedReader(new InputStreamReader(
                        fragment.getActivity().getContentResolver().openInputStream(Uri.parse(fragment.filePath))));
                fragment.csvTable.parse(reader);
            } finally
            {
                // reader is null when opening failed, so there is nothing to close. A failure in
                // close is logged and not rethrown, so it never hides the parse outcome.
                if (reader != null)
                    try
                    {
                        reader.close();
                    }
                    catch (Exception e) {
                        Logger.logException("CSVImportFragment", "parseCSV(%s, %s): path = %s", e,
                                new Object[]{delim, esc, fragment.filePath});
                    }
            }
        } catch (FileNotFoundException e) {
            Logger.logException("CSVImportFragment", "parseCSV(%s, %s): path = %s", e,
                    new Object[]{delim, esc, fragment.filePath});
            Toast.makeText(fragment.getActivity(), R.string.import_from_file_not_found, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Logger.logException("CSVImportFragment", "parseCSV(%s, %s): path = %s", e,
                    new Object[]{delim, esc, fragment.filePath});
            Toast.makeText(fragment.getActivity(), R.string.import_from_file_io_error, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Logger.logException("CSVImportFragment", "parseCSV(%s, %s): path = %s", e,
                    new Object[]{delim, esc, fragment.filePath});
            Toast.makeText(fragment.getActivity(), R.string.import_from_file_unknown_error, Toast.LENGTH_LONG).show();
        }
    }
}
