package com.velronia.commons.util.regex;

/**
 * This is a generic class to contain the starting and ending index of a 
 * position in an array.
 * <P>
 */
public class MatchedPosition
{

    // Various variables to assist the methods
    private int startPosition = -1;
    /**
     * Both positions start at -1, so a position never set is invalid.
     */
    private int endPosition = -1;

    /**
     * Returns the variable endPosition.
     * 
     * @return int
     */
    public int getEndPosition()
    {
        return endPosition;
    }

    /**
     * Returns the variable startPosition.
     * 
     * @return int
     */
    public int getStartPosition()
    {
        return startPosition;
    }

    /**
     * Is this object containing a valid position. The validation is based on the assumption that the
     * start position should be <= end position and the start position should not be negative
     * 
     * @return boolean
     */
    public boolean isValid()
    {
        // An equal start and end, such as 3 and 3, is valid as an empty match. A negative start,
        // or an end before the start such as 5 and 2, is not.
        if (endPosition == startPosition && startPosition >= 0)
        {
            return true;
        }
        else if (startPosition >= 0 && endPosition > startPosition)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the variable endPosition.
     * 
     * @param endPosition
     *            The endPosition to set
     */
    public void setEndPosition(int endPosition)
    {
        this.endPosition = endPosition;
    }

    /**
     * Sets the variable startPosition.
     * 
     * @param startPosition
     *            The startPosition to set
     */
    public void setStartPosition(int startPosition)
    {
        this.startPosition = startPosition;
    }

    /**
     * Returns a string representation of this object
     */
    @Override
    public String toString()
    {
        return "Start: " + startPosition + ", End: " + endPosition; //$NON-NLS-2$ //$NON-NLS-1$
    }
}
