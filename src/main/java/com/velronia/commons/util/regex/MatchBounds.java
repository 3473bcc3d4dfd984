package com.velronia.commons.util.regex;

/**
 * <p>Simple class to store start and end offsets</p>
 */
public final class MatchBounds {

  /**
   * Both offsets stay -1 until their setter is called.
   */
  private int start = -1;
  private int end = -1;

  public final void setEnd(int end) {
    this.end = end;
  }

  public final void setStart(int start) {
    this.start = start;
  }

  @Override
  public final String toString() {
    return "Start: " + start + ", End: " + end;
  }

}
