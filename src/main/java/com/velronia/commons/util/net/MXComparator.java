package com.velronia.commons.util.net;

import java.util.Comparator;

/**
 * An internal MX Comparator used to sort the MX records based on priority.
 */
class MXComparator implements Comparator<String>
{
    /**
     * Compares the priority of two MX records
     */
    @Override
    public int compare(String mx1, String mx2)
    {
        try
        {
            // Priority is the number before the first space ("10 mx.host" gives 10); unparsable
            // strings compare as equal.
            int priority1 = Integer.parseInt(mx1.substring(0, mx1.indexOf(" "))); //$NON-NLS-1$
            int priority2 = Integer.parseInt(mx2.substring(0, mx2.indexOf(" "))); //$NON-NLS-1$
            return priority1 - priority2;
        } catch (Exception ex)
        {
            return 0;
        }
    }
}
