package com.velronia.commons.util.regex;

import com.velronia.commons.util.LoopTracker;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Class to perform regular expression searches.
 */
public class MatchingEngine
{

    /**
     * Default log string
     */
    private static final String LOG_STR = "com.velronia.commons.util.regex.MatchingEngine"; //$NON-NLS-1$

    /**
     * Extracts the substring from an string that matches the regular expression given as the
     * argument. This is exactly the same as extract(input, regex, 1); 
     * 
     * @param input
     *            The string that should be probed
     * 
     * @param regex
     *            The Regular Expression that the substrings has to match
     * 
     * @return Returns the string that matches the expression
     */
    public static String extract(String input, String regex)
    {
        // The token is registered with LoopTracker only while the extraction runs.
        String key = LoopTracker.getInstance().addToken("Regex Extract - " + regex, false);
        String answer = extract(input, regex, 1);
        LoopTracker.getInstance().removeToken(key);
        return answer;
    }

    /**
     * Extracts the substring from an string that matches the regular expression given as the
     * argument OR blank string if not found.
     * 
     * @param input
     *            The string that should be probed
     * 
     * @param regex
     *            The Regular Expression that the substrings has to match
     * 
     * @param instanceNumber
     *            The instance number, for example, 2 for second instance, 3 for third instance of a
     *            match
     * 
     * @return Returns the string that matches the expression
     * 
     */
    public static String extract(String input, String regex, int instanceNumber)
    {
        Pattern pattern;
        Matcher matcher;
        String group = ""; //$NON-NLS-1$
        try
        {
            // Matching ignores case.
            pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(input);

            // Reset the number for zero based operations
            instanceNumber--;

            // Instance 1 returns the first match. An instance of 0 or less never counts down to
            // zero, so the result is then empty.
            while (matcher.find())
            {
                if (instanceNumber == 0)
                {
                    // Same text as the whole match, not a capturing group.
                    return input.substring(matcher.start(), matcher.end());
                }
                instanceNumber--;
            }

        } catch (PatternSyntaxException pse)
        {
            // An invalid expression is logged and gives an empty string, the same as no match.
            LoggingFW.log(Level.WARN_INT, LOG_STR, "'" + regex + "' is not a valid regular expression"); //$NON-NLS-1$ //$NON-NLS-2$
            return group;

        }
        return group;
    }

    /**
     * Extracts the substring from an string that matches the regular expression given as the
     * argument OR blank string if not found.
     * 
     * @param input
     *            The string that should be probed
     * 
     * @param regex
     *            The Regular Expression that the substrings has to match
     * 
     * @param instanceNumber
     *            The instance number, for example, 2 for second instance, 3 for third instance of a
     *            match
     * 
     * @param group
     *            The group in the regex search to return
     * 
     * @return Returns the string that matches the expression (see params) &amp; the portion whithin the bracket.
     * 
     */
    public static String extract(String input, String regex, int instanceNumber, int group)
    {
        // The position is filled in by search but not returned to the caller.
        MatchedPosition matchedPosition = new MatchedPosition();

        RegexSearchParam[] regexParams = new RegexSearchParam[1];
        regexParams[0] = new RegexSearchParam(regex, instanceNumber, group);

        return search(input, regexParams, matchedPosition);
    }

    /**
     * Returns the start index of a String within another String based on regular expression
     * positions are zero based.
     * 
     * @param originalString
     *            String on which the search needs to be performed
     * 
     * @param regex
     *            String that will be searched for in the originalString
     * 
     * @return -1 if substring is not found, else actual starting index (zero based)
     */

    public static int indexOf(String originalString, String regex)
    {

        // The capacity is only a starting size; the list grows for every match.
        List<RegexSearchResult> result = new ArrayList<RegexSearchResult>(5);

        int numInstances = search(originalString, regex, result);

        // A count of -1 means the expression was invalid.
        if (numInstances <= 0 || result.size() == 0)
        {
            return -1;
        }
        else
        {
            RegexSearchResult aResult = result.get(0);

            if (aResult == null)
            {
                return -1;
            }

            // Start of the first match, zero based.
            return aResult.getStart();
        }
    }

    /**
     * Returns the index number of the location in the string that seems to match the regular
     * expression. The numbers are zero based: if the match starts at the first character it
     * will return 0, and if the search fails it will return -1.
     * 
     * @param originalString
     *            String on which the search needs to be performed
     * 
     * @param regex
     *            Regular expression that will be searched for in the originalString
     * 
     * @param startingPosition
     *            Starting position from where the search &amp; subsequent calculation will begin.
     *            This is a zero based number.
     * 
     * @return -1 if substring is not found, else actual starting index (zero based)
     */

    public static int indexOf(String originalString, String regex, int startingPosition)
    {
        // A start of 0 or less searches the whole string.
        if (startingPosition <= 0)
        {
            // A non-positive starting position searches the whole string
            return indexOf(originalString, regex);
        }

        // Also just to double check to see that nothing goes a miss:
        else if (startingPosition > originalString.length())
        {
            // A start equal to the length still searches the empty tail and falls through below.
            return -1;

        }
        else
        {
            String substring = originalString.substring(startingPosition);
            int answer = indexOf(substring, regex);

            if (answer >= 0)
            {
                // The offset is added back. For "abcabc", "c" from position 3 searches "abc",
                // finds index 2 and returns 5.
                return answer + startingPosition;

            }
            else
            {
                return -1;
            }
        }
    }

    /**
     * This method searches a string against an array of regular expressions (that should match
     * sub-strings of the original string. For example: it first searches the regular expression
     * index number 0 if it is successful then throws away everything before the match and replaces
     * it with the matched string and carrys on the tasks. For example, check what happens if the
     * following two types of expression are passed upon the string
     * "http://news.bbc.co.uk/hi/english/world/middle_east/newsid_1800000/1800792.stm" <br>
     * (a) NEWSID and 1800792 (b) NEWSID[_]+ and 1800792
     * 
     * @param orgInput
     *            String on which the search needs to be performed
     * 
     * @param searchFor
     *            The regular expressions that will be searched for in sequence.
     * 
     * @param results
     *            List that receives the results of the last search
     * 
     * @return TRUE if the last expression of the sequence matches, FALSE otherwise
     */

    public static boolean multiSearch(String orgInput, String[] searchFor, List<RegexSearchResult> results)
    {
        // Each step searches only the first match of the step before. A step that finds nothing
        // leaves the input unchanged for the next expression.
        String input = orgInput;

        // An empty array returns false, and results then keep whatever they held before.
        for (int i = 0; i < searchFor.length; i++)
        {
            // Clear the resultArrayList before usage
            results.clear();

            // then search
            if (search(input, searchFor[i], results) > 0)
            {

                // If search was successful and it was the last search the return normally
                if (i == searchFor.length - 1)
                {
                    return true;
                }
                else
                {
                    // Matched so far, so continue
                    RegexSearchResult sResult = results.get(0);
                    // Narrows the input to the first match for the next expression.
                    input = sResult.getResultString();
                }
            }
        }
        return false;
    }

    /**
     * This method performs an efficient series of search and returns the string on which the final
     * regex matched. For example it will simply return a blank string if the following regex is
     * passed: "^http:/+" because no substring was identified, however, if the following expression
     * is passed "^http:/+" and "\w+\.\w+\.\w+" then "news.bbc.co.uk" will be returned. The
     * interesting word here is "sequence". If you see the names of the parameters [inputText and
     * matchedPosition], you can guess that it is designed to search repetetively the output of a
     * previous search.<br>
     * <br>
     * If position is returned [matchedPosition] then that corresponds to the string return by the
     * last regular expression.
     * 
     * @param inputText
     *            String on which the search needs to be performed
     * 
     * @param regexParams
     *            The regular expressions, with instance and group numbers, that will be searched
     *            for in sequence.
     * 
     * @param matchedPosition
     *            a MatchedPosition object that is used to return the matched position, this can be
     *            used later for extract the string back from the original string
     * 
     * @return The string that matches the last expression found in the sequence.
     */

    public static String search(String inputText, RegexSearchParam[] regexParams, MatchedPosition matchedPosition)
    {

        // Variable used to change the int returned by method
        //
        int n;

        // ArrayList that will accept the results of the searches
        List<RegexSearchResult> matchedInstances = new ArrayList<RegexSearchResult>();
        String searchFor;
        int totalRows = regexParams.length;
        // Stays -1 only if the first expression is null or empty, which makes the result empty.
        int lastRowNumber = -1;

        // Check if the length is correct
        if (totalRows == 0)
        {
            // An empty parameter array gives an empty string and leaves the position untouched.
            return ""; //$NON-NLS-1$
        }

        // Loop
        for (int i = 0; i < totalRows; i++)
        {
            searchFor = regexParams[i].getRegexString();

            // Stop at the first empty expression
            if (searchFor == null || searchFor.length() == 0)
            {
                // A null or empty expression ends the chain, and the text narrowed so far is
                // returned.
                break;
            }
            else
            {
                lastRowNumber = i;
                // Initialize the AarrayList [very important]
                matchedInstances.clear();

                // Search for the instance row
                if ((n = search(inputText, searchFor, matchedInstances)) <= 0)
                {
                    // No match so return an empty string
                    return ""; //$NON-NLS-1$
                }
                else
                {
                    // Now according to the nth instance number prune the string further
                    int requiredInstance = regexParams[i].getInstanceNumber();
                    int requiredGroup = regexParams[i].getGroupNumber();

                    int arrayIndex = 0;
                    // If there are fewer matches than the instance asked for, the last match is
                    // used. With 3 matches and instance 5, index 2 is taken, which is the third
                    // match.
                    if (!(n < requiredInstance))
                    {
                        arrayIndex = requiredInstance;
                    }
                    else
                    {
                        // Fewer matches than required, so use the last one
                        arrayIndex = n;
                    }
                    // The instance number counts from 1.
                    RegexSearchResult sResult = matchedInstances.get(arrayIndex - 1);

                    // The next expression is searched against this narrowed text only.
                    if (sResult.getGroupCount() == 0)
                    {
                        // No groups ! so set "input" text as the shortened string
                        inputText = sResult.getResultString();
                    }
                    else if (sResult.getGroupCount() < requiredGroup)
                    {
                        // Asking for more groups than were stored falls back to the last stored
                        // group.
                        inputText = sResult.getGroupAt(sResult.getGroupCount() - 1);
                    }
                    else
                    {
                        inputText = sResult.getGroupAt(requiredGroup - 1);
                    }
                    // Positions are relative to the text searched at this step, not to the
                    // original input once an earlier expression has narrowed it.
                    matchedPosition.setStartPosition(sResult.getStart());
                    matchedPosition.setEndPosition(sResult.getEnd());

                }
            }
        }

        if (lastRowNumber != -1)
        {
            return inputText;
        }
        else
        {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Searches a string for the string pattern specified by searchFor. <br>
     * But it is not case sensitive! <br>
     * It uses {@link java.util.regex.Pattern}
     * 
     * 
     * @param input
     *            String on which the search needs to be performed
     * 
     * @param searchFor
     *            regular expression that will be searched for in the input
     * 
     * @return true if the pattern is found, false otherwise
     */

    public static boolean search(String input, String searchFor)
    {
        // The two-argument form ignores case.
        return search(input, searchFor, false);
    }

    /**
     * Searches a string for the string pattern specified by searchFor. <br>
     * It uses {@link java.util.regex.Pattern}
     * 
     * 
     * @param input
     *            String on which the search needs to be performed
     * 
     * @param searchFor
     *            regular expression that will be searched for in the input
     * 
     * @param caseSensitive
     *            if <code>true</code>, search will be case sensitive
     * 
     * @return true if the pattern is found, false otherwise
     */

    public static boolean search(String input, String searchFor, boolean caseSensitive)
    {
        // The finally block removes the token even when compiling fails.
        String key = LoopTracker.getInstance().addToken("Regex.Search(2) - " + searchFor, false);

        try
        {
            Pattern pattern;

            if (caseSensitive)
            {

                // A simple match with case-sensitiveness
                pattern = Pattern.compile(searchFor);
            }
            else
            {

                // A simple match without case-sensitiveness
                pattern = Pattern.compile(searchFor, Pattern.CASE_INSENSITIVE);
            }

            // find succeeds on a match anywhere, not only on the whole input.
            Matcher matcher = pattern.matcher(input);

            return matcher.find();

        } catch (PatternSyntaxException pse)
        {
            LoggingFW.log(Level.WARN_INT, LOG_STR, "'" + searchFor + "' is not a valid regular expression"); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        } finally
        {
            LoopTracker.getInstance().removeToken(key);
        }
    }

    /**
     * Searches a string for the string pattern specified by searchFor. <br>
     * But it is not case sensitive! Every match is added to the results list. <br>
     * It uses {@link java.util.regex.Pattern}
     * 
     * 
     * @param input
     *            String on which the search needs to be performed
     * 
     * @param searchFor
     *            regular expression that will be searched for in the input
     * 
     * @param results
     *            List that receives the matches
     * 
     * @return -1 if the list is null or the expression is invalid, else the number of times that
     *         pattern was found is returned
     */

    public static int search(String input, String searchFor, List<RegexSearchResult> results)
    {
        int resultCount = 0;

        // A null list returns -1 before any token is registered.
        if (results == null)
        {
            LoggingFW.log(Level.ERROR_INT, LOG_STR, "The results arrayList is null. Cannot continue"); //$NON-NLS-1$
            return -1;
        }

        String key = LoopTracker.getInstance().addToken("Regex.Search(3) - " + searchFor, false);
        try
        {
            Pattern pattern = Pattern.compile(searchFor, Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(input);

            // Every non-overlapping match is appended. The list is not cleared here, so callers
            // clear it between searches.
            while (matcher.find())
            {
                RegexSearchResult sResult = new RegexSearchResult(matcher.start(), matcher.end(), input.substring(matcher.start(), matcher.end()));

                // Stores matcher.group(0) through group(groupCount), so group 1 is the whole match
                // as PatternUtil documents. With no capturing groups nothing is stored, and
                // getGroupCount is then 0.
                for (int i = 0; matcher.groupCount() > 0 && i <= matcher.groupCount(); i++)
                {
                    sResult.addGroup(matcher.group(i));
                }
                results.add(sResult);

                resultCount++;

            }

            // 0 means the expression is valid but did not match.
            return resultCount;
        } catch (PatternSyntaxException pse)
        {
            LoggingFW.log(Level.WARN_INT, LOG_STR, "'" + searchFor + "' is not a valid regular expression"); //$NON-NLS-1$ //$NON-NLS-2$
            return -1;

        } finally
        {
            LoopTracker.getInstance().removeToken(key);
        }

    }

}
