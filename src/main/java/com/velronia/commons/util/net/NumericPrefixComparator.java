/*
 * Lets lines that start with a number and a space, such as "10 foo" and "2 bar", sort by that
 * number instead of by text. compare casts both arguments to String and hands them to the static
 * helper, so any other type throws ClassCastException there.
 */
package com.velronia.commons.util.net;

import java.util.Comparator;

/**
 * Orders strings by the integer before their first space; unparsable ones compare equal.
 */
final class NumericPrefixComparator implements Comparator
    {

    private static int compareNumericPrefix(String first, String second)
        {
        try
            {
            // Cuts each string at its first space, so "10 foo" gives 10. With no space, indexOf
            // returns -1 and substring throws. A null string or a non-numeric prefix also throws.
            // Every such case is caught below and gives 0.
            int piece1= Integer.parseInt( first.substring( 0, first.indexOf( " " )) );
            int piece2= Integer.parseInt( second.substring( 0, second.indexOf( " " )) );

            // The sign of the difference gives the order: "10 foo" against "2 bar" gives 10 - 2 =
            // 8, so the first sorts after the second.
            return piece1 - piece2;
            }
        catch (Exception err)
            {
            return 0;
            }
        }


    @Override
    public final int compare(Object pObj1, Object pObj2)
        {
        return compareNumericPrefix( (String) pObj1, (String) pObj2 );
        }
    }
