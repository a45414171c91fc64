/*
 * Lazily merged view of two sorted data sources that is itself a data source, so both inputs are
 * closed and checked together.
 */
package fennevio.apps.rootcallblocker.utils.merge;

import java.util.Comparator;

import tiny.lib.sorm.cursor.DataSource;

public final class CompositeSortedList<T> extends MergeSortedList<T> implements DataSource<T>
{
    @SuppressWarnings({"unchecked"})
    public CompositeSortedList(DataSource<T> first, DataSource<T> second, Comparator comp)
    {
        super(first, second, comp);
    }

    @Override
    public void close()
    {
        // Each input is closed only if it is a DataSource.
        if (first instanceof DataSource)
        {
            ((DataSource<?>) first).close();
        }
        if (second instanceof DataSource)
        {
            ((DataSource<?>) second).close();
        }
    }

    @Override
    public boolean isClosed()
    {
        // Reports closed as soon as either input is closed.
        return ((DataSource<?>) first).isClosed() || ((DataSource<?>) second).isClosed();
    }
}
