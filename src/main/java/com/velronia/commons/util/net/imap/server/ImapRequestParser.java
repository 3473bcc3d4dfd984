/*
 * Static helpers that pull values out of raw IMAP request lines: the flag list inside parentheses
 * and the {n} literal length. When nothing usable is found, they return an empty list or -1
 * instead of throwing.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.TokenHolder;

import java.util.ArrayList;
import java.util.List;

public class ImapRequestParser {

    /**
     * Given a string such as:
     * A003 STORE 2:4 +FLAGS (\Deleted \Custom \Seen)
     * Return List containing the lower-cased flags inside the parentheses
     * In this example, List will contain:
     *     "deleted", "custom", "seen"
     */
    public static List parseFlags(String str)
    {
        List list = new ArrayList(5);

        String matchedString = null;
        // Matches from the first '(' through the next ')', so later groups are not read.
        String pattern = "\\([^\\)]*\\)";
        if ( (matchedString = PatternUtil.find(str, pattern)) != null &&
             matchedString.length() > 0  )
        {
            // Splitting on space, parentheses and backslash strips the flag prefix, so (\Deleted
            // \Seen) gives deleted and seen.
            TokenHolder holder = new TokenHolder( matchedString, " ()\\".toCharArray() );
            for (int i = 0; i < holder.getTokenCount(); i++) {
                list.add( holder.getTokenAt(i).toLowerCase() );
            }

            return list;
        }
        else {
            return list;
        }
    }


    public static int parseOctetLength(String str) {

        // Matches a literal marker such as {42}; group 1 holds the digits.
        String patternStr = "\\{(([0-9]*))\\}";
        int groupId = 1;
        String matchedString = null;

        matchedString = PatternUtil.find(str, patternStr, groupId, 2);

        // Stays -1 when the match is null, empty or too large for an int, because parseInt then
        // throws NumberFormatException.
        int octetLength = -1;

        try {

            octetLength = Integer.parseInt(matchedString);

        } catch (NumberFormatException e) {

        }

        return octetLength;
    }



    /**
     * Demo run that prints deleted, seen and custom on separate lines.
     */
    public static void main(String[] args) {

        String test = "A003 STORE 2:4 +FLAGS (\\Deleted \\Seen \\Custom)";

        List list = parseFlags(test);

        for (int i = 0; i < list.size(); i++) {
            System.out.println(  ((String) list.get(i)).toString() );

        }
    }
}
