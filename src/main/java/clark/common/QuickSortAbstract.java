package clark.common;

/**
 * This class implements an abstract version of a quick sort. The method 'compare()' is not defined; as a result, it
 * must be explicitly implemented by classes extending this class.
 */
public class QuickSortAbstract
{

    /**
     * Defines whether we have an ascending or descending order. True, by default
     */
    private boolean ascOrder = true;

    /**
     * The array containing the elements to be sorted.
     */
    private Object[] entries;

    /**
     * This method _HAS_ to be overwritten by the caller! Contract:
     * -1 if number1<number2
     * 0  if number1==number2
     * 1  if number1>number2
     * @param number1 the first parameter to be compared
     * @param number2 the second parameter to be compared
     * @return -1 if number1 is less than number2, 0 if number1 equals number2, and 1 if number1 is greater than number2.
     */
    public int compare(Object number1, Object number2)
    {
        // Reached on any compare() call a subclass has not overridden, so sorting two or more
        // elements fails here.
        throw new Error("WARNING!!!Not implemented method - compare()");
    }

    /**
     * This method executes a quick sort method of the elements in the array 'numbers' in an ascending order if 'asc' is
     * passed as 'true', and in a descending order otherwise.
     * @param numbers the array to be sorted.
     * @param asc the flag to specify whether the algorithm should sort the array in an ascending order (asc == true) or
     * a descending order (otherwise).
     */
    public void sort(Object[] numbers, boolean asc)
    {
        // The array is sorted in place and held in a field, so one instance must run only one sort
        // at a time.
        entries = numbers;
        ascOrder = asc;
        // An empty array gives end -1 and nothing happens; a null array throws
        // NullPointerException.
        sort(0, entries.length - 1);
    }

    /**
     * This method is called by 'sort(Object[] numbers, boolean asc)' in order to execute the recursion.
     */
    void sort(int start, int end)
    {
        int i = start, j = end;
        Object pivot;

        if (end > start)
        {
            // The middle element is the pivot, held by reference so later swaps do not change it;
            // e.g. start 0, end 9 picks index 4.
            pivot = entries[(start + end) / 2];
            while (i <= j)
            {
                if (ascOrder)
                {
                    // The i < end and j > start bounds keep both scans inside the range even when
                    // compare() is inconsistent.
                    while (i < end)
                    {
                        if (compare(entries[i], pivot) < 0)
                        {
                            i++;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                else
                {
                    // Descending order reverses each comparison, so larger elements stay on the
                    // left.
                    while (i < end)
                    {
                        if (compare(entries[i], pivot) > 0)
                        {
                            i++;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                if (ascOrder)
                {
                    while (j > start)
                    {
                        if (compare(entries[j], pivot) > 0)
                        {
                            j--;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                else
                {
                    while (j > start)
                    {
                        if (compare(entries[j], pivot) < 0)
                        {
                            j--;
                        }
                        else
                        {
                            break;
                        }
                    }
                }

                // Elements equal to the pivot are swapped too, which stops the scans at them and
                // keeps partitions balanced on repeated values.
                if (i <= j)
                {
                    Object temp = entries[i];
                    entries[i] = entries[j];
                    entries[j] = temp;
                    i++;
                    j--;
                }
            }

            // The left part is start..j and the right part i..end; equal elements may be
            // reordered, so the sort is not stable.
            if (start < j)
            {
                sort(start, j);
            }
            if (i < end)
            {
                sort(i, end);
            }
        }
    }
}
