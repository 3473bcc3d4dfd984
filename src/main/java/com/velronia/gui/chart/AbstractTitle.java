package com.velronia.gui.chart;

import com.velronia.gui.chart.event.TitleChangeEvent;
import com.velronia.gui.chart.event.TitleChangeListener;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.event.EventListenerList;
import org.jfree.ui.Spacer;

/**
 * Provides a base class for chart title implementations.
 */
public abstract class AbstractTitle implements Cloneable {

    // CONSTANTS
    public static final int TOP = 0;
    /**
     * TOP to LEFT take the values 0 to 3 and double as alignment values.
     */
    public static final int BOTTOM = 1;
    public static final int RIGHT = 2;
    public static final int LEFT = 3;

    /**
     * The compass names are aliases with the same values, not extra positions.
     */
    public static final int NORTH = TOP;
    public static final int SOUTH = BOTTOM;
    public static final int EAST = RIGHT;
    public static final int WEST = LEFT;

    /**
     * 4 lies outside the positional 0 to 3, so it can serve as both the horizontal and the
     * vertical center.
     */
    public static final int CENTER = 0x04;
    public static final int MIDDLE = CENTER;

    /**
     * Top position, centered both ways.
     */
    public static final int DEFAULT_POSITION = TOP;
    public static final int DEFAULT_HORIZONTAL_ALIGNMENT = CENTER;
    public static final int DEFAULT_VERTICAL_ALIGNMENT = MIDDLE;

    /** The default spacing for a title. */
    public static final Spacer DEFAULT_SPACER = new Spacer(0, 0.05, 0.30, 0.05, 0.15);

    // MEMBERS
    private boolean notifyEnabled;
    private int position;
    private int horizontalAlignment;
    private int verticalAlignment;
    private Spacer spacer;
    private EventListenerList listeners;

    /**
     * Protected constructor for sub classes only.
     * All properties are initialized to the appropriate default values.
     */
    protected AbstractTitle() {
        // Delegates so the checks in the full constructor always run.
        this(DEFAULT_POSITION, DEFAULT_HORIZONTAL_ALIGNMENT, DEFAULT_VERTICAL_ALIGNMENT, DEFAULT_SPACER);
    }

    /**
     * Protected constructor for sub classes only.
     * All properties, except the position and alignments, are initialized to the
     * appropriate default values.
     */
    protected AbstractTitle(int position,
                            int horizontalAlignment,
                            int verticalAlignment)
    {
        this(position, horizontalAlignment, verticalAlignment, DEFAULT_SPACER);
    }

    /**
     * Protected constructor for sub classes only.
     * The position and alignments are checked for validity.
     *
     * @throws IllegalArgumentException if the position or an alignment is invalid.
     */
    protected AbstractTitle(int position,
                            int horizontalAlignment,
                            int verticalAlignment,
                            Spacer spacer)
    {
        // isValidPosition is abstract and runs here before the subclass constructor body, so
        // overrides must not rely on subclass fields.
        if (!isValidPosition(position)) {
            throw new IllegalArgumentException("AbstractTitle(): Invalid position.");
        }
        // Valid horizontal values are LEFT 3, CENTER 4 and RIGHT 2. Valid vertical ones are TOP 0,
        // MIDDLE 4 and BOTTOM 1.
        if (!isValidHorizontalAlignment(horizontalAlignment)) {
            throw new IllegalArgumentException("AbstractTitle(): Invalid horizontal alignment.");
        }
        if (!isValidVerticalAlignment(verticalAlignment)) {
            throw new IllegalArgumentException("AbstractTitle(): Invalid vertical alignment.");
        }

        this.position = position;
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        // Stored as given. With the shorter constructors this is the shared DEFAULT_SPACER.
        this.spacer = spacer;
        this.listeners = new EventListenerList();
        // Notification starts switched on. Construction itself fires no event.
        this.notifyEnabled = true;
    }

    /**
     * Returns the notifyEnabled property.
     *
     * @return Returns the notifyEnabled property.
     */
    public boolean getNotify() {
        return notifyEnabled;
    }

    /**
     * Sets the notifyEnabled property.
     * While it is false, changes are not reported to the listeners.
     *
     * @param notify the notify flag
     */
    public void setNotify(boolean notify) {
        notifyEnabled = notify;
    }

    /**
     * Returns the position of the title. The return value is one of the
     * four positional constants, <tt>TOP</tt>, <tt>BOTTOM</tt>, <tt>RIGHT</tt>
     * or <tt>LEFT</tt>.
     *
     * @return the position
     */
    public int getPosition() {
        return position;
    }

    /**
     * Sets the position of the title.
     *
     * @param position the new position
     */
    public void setPosition(int position) {
        // Listeners hear only real changes; setting the current value is silent.
        if (this.position != position) {
            this.position = position;
            notifyListeners(new TitleChangeEvent(this));
        }
    }

    /**
     * Returns the horizontal alignment of the title. The return value is one
     * of the alignment constants <tt>LEFT</tt>, <tt>CENTER</tt> or
     * <tt>RIGHT</tt>.
     *
     * @return the horizontal alignment
     */
    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Sets the horizontal alignment of the title.
     *
     * @param horizontalAlignment the new horizontal alignment
     */
    public void setHorizontalAlignment(int horizontalAlignment) {
        if (this.horizontalAlignment != horizontalAlignment) {
            this.horizontalAlignment = horizontalAlignment;
            notifyListeners(new TitleChangeEvent(this));
        }
    }

    /**
     * Returns the vertical alignment of the title. The return value is one of
     * the alignment constants <tt>TOP</tt>, <tt>MIDDLE</tt> or
     * <tt>BOTTOM</tt>.
     *
     * @return the vertical alignment
     */
    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * Sets the vertical alignment of the title.
     *
     * @param verticalAlignment the new vertical alignment
     */
    public void setVerticalAlignment(int verticalAlignment) {
        if (this.verticalAlignment != verticalAlignment) {
            this.verticalAlignment = verticalAlignment;
            notifyListeners(new TitleChangeEvent(this));
        }
    }

    /**
     * Returns the spacer used to calculate the margins (top, bottom, left and right) and padding
     * (top, bottom, left and right) of the title.
     *
     * @return the spacer
     */
    public Spacer getSpacer() {
        return spacer;
    }

    /**
     * Sets the spacer used to calculate the margins (top, bottom, left and right) and padding
     * (top, bottom, left and right) of the title.
     *
     * @param spacer the new spacer
     */
    public void setSpacer(Spacer spacer) {
        // Compared with equals, so an equal spacer is neither stored nor reported.
        if (!this.spacer.equals(spacer)) {
            this.spacer = spacer;
            notifyListeners(new TitleChangeEvent(this));
        }
    }

    /**
     * Checks whether the specified position is valid.
     *
     * @param position the position to be checked
     *
     * @return true if position is valid.
     */
    public abstract boolean isValidPosition(int position);

    /**
     * Returns the preferred width of the title, in Java 2D points.
     *
     * @param g2 the graphics device.
     *
     * @return the preferred width of the title.
     */
    public abstract double getPreferredWidth(Graphics2D g2);

    /**
     * Returns the preferred height of the title, in Java 2D points.
     *
     * @param g2 the graphics device.
     *
     * @return the preferred height of the title.
     */
    public abstract double getPreferredHeight(Graphics2D g2);

    /**
     * Draws the title onto the graphics device (must be of type Graphics2D).
     *
     * @param g2 the graphics device (must be of type Graphics2D).
     * @param area the drawing area.
     */
    public abstract void draw(Graphics2D g2, Rectangle2D area);

    // CLONING

    /**
     * Returns a copy of this object.
     *
     * @return a clone.
     */
    public Object clone() {
        try {
            // A shallow copy: the clone shares the spacer and the listener list, so listeners
            // added to either one are told of changes to both.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Not reached in practice, since this class implements Cloneable.
            throw new RuntimeException("AbstractTitle.clone()");
        }
    }

    // PROPERTY CHANGE

    public void addChangeListener(TitleChangeListener listener) {
        // The list does not reject duplicates, so a listener added twice is told twice.
        listeners.add(TitleChangeListener.class, listener);
    }

    public void removeChangeListener(TitleChangeListener listener) {
        listeners.remove(TitleChangeListener.class, listener);
    }

    protected void notifyListeners(TitleChangeEvent event) {
    	// Changes made while disabled are dropped, not replayed when notification is switched back
    	// on.
    	if ( notifyEnabled == false) return; 
        // The array alternates class and listener. Example: two listeners give length 4, visited
        // at i = 2 then 0, so the last one added hears first.
        Object[] myListeners = listeners.getListenerList();
        for (int i = myListeners.length - 2; i >= 0; i -= 2) {
            if (myListeners[i] == TitleChangeListener.class) {
                ((TitleChangeListener) myListeners[i + 1]).titleChanged(event);
            }
        }
    }

    // HELPER METHODS

    /**
     * Returns true if horizontalAlignment is <tt>LEFT</tt>,
     * <tt>CENTER</tt> or <tt>RIGHT</tt> and false otherwise.
     *
     * @param horizontalAlignment the horizontal alignment.
     *
     * @return false if horizontal alignment is not valid.
     */
    protected static boolean isValidHorizontalAlignment(int horizontalAlignment) {
        // Position constants are reused as alignments, so LEFT and RIGHT keep their values 3 and
        // 2.
        switch (horizontalAlignment) {
            case LEFT:
                return true;
            case CENTER:
                return true;
            case RIGHT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true if verticalAlignment is <tt>TOP</tt>,
     * <tt>MIDDLE</tt> or <tt>BOTTOM</tt> and false otherwise.
     *
     * @param verticalAlignment the vertical alignment.
     *
     * @return false if vertical alignment is not valid.
     */
    protected static boolean isValidVerticalAlignment(int verticalAlignment) {
        // TOP and BOTTOM keep their position values 0 and 1.
        switch (verticalAlignment) {
            case TOP:
                return true;
            case MIDDLE:
                return true;
            case BOTTOM:
                return true;
            default:
                return false;
        }
    }

}
