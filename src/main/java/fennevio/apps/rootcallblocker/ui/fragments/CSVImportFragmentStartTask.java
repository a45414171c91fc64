package fennevio.apps.rootcallblocker.ui.fragments;

/**
 * Starts the CSV parse once the fragment has its file and list. It is posted to the main thread,
 * where CsvParseTask must run because it refreshes the fragment's views and shows toasts.
 */
public final class CSVImportFragmentStartTask implements Runnable {

    private final CSVImportFragment fragment;

    public CSVImportFragmentStartTask(CSVImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        new CsvParseTask(fragment).run();
    }
}
