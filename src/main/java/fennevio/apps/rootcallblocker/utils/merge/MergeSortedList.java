/*
 * Read-only list view that merges two sorted lists on demand. get extends a cached merged prefix
 * only as far as the requested index, advancing i1 through first and i2 through second. An element
 * of first is taken whenever the comparator rates it equal or greater, so the result runs from
 * greatest to least and ties favour first.
 */
package fennevio.apps.rootcallblocker.utils.merge;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import tiny.lib.misc.collections.list.BaseList;

public class MergeSortedList<T> extends BaseList<T>
{

    AbstractList<T> merged;
    List<T> first;
    List<T> second;
    private Comparator<T> comparator;
    private int i1;
    private int i2;

    public MergeSortedList(List<T> first, List<T> second, Comparator<T> comp)
    {
        this.first = first;
        this.second = second;
        // Capacity is the combined size, so the merged cache never has to grow.
        merged = new ArrayList<T>(size());

        this.comparator = comp;
        i1 = 0;
        i2 = 0;
    }

    @Override
    public T get(int index)
    {
        // The size is recomputed from both lists on each call, so the lists should not change once
        // merging has started.
        if (index >= size())
        {
            throw new IndexOutOfBoundsException();
        }

        // One element is merged per pass until the index is cached; for example, first [9, 4] and
        // second [7] under natural order give 9, 7, 4, and get(1) stops after caching 9 and 7.
        while (index > merged.size() - 1)
        {
            // once one list is used up, the rest comes from the other one
            if (i1 >= first.size())
            {
                merged.add(second.get(i2++));
                continue;
            }
            if (i2 >= second.size())
            {
                merged.add(first.get(i1++));
                continue;
            }
            // expand
            T val1 = first.get(i1);
            T val2 = second.get(i2);
            if (comparator.compare(val1, val2) >= 0)
            {
                merged.add(val1);
                if (i1 <= first.size() - 1)
                {
                    ++i1;
                }
            }
            else
            {
                merged.add(val2);
                if (i2 <= second.size() - 1)
                {
                    ++i2;
                }
            }
        }

        if (merged.size() > index)
        {
            return merged.get(index);
        }
        else
        {
            return null;
        }
    }

    @Override
    public int size()
    {
        return first.size() + second.size();
    }
}
