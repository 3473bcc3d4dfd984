/*
 * Per-day message counts that a report can sort by date or by one of the counts. The counts start
 * as null. calculateTotalEmails replaces any null count with zero and stores the sum.
 * getTotalEmails recomputes that sum on every call.
 */
package com.velronia.xeams.rulesengine.reports;

import java.util.Date;

/**
 * This class holds count of each type of messages for one day.
 */
public class HistoricCountHolder implements Comparable {
	private Date reportDate;

	private Integer spamCount;

	private Integer possibleSpamCount;

	private Integer goodCount;

	/**
	 * Stored sum. compareTo computes it only while it is null, so setters called afterwards leave
	 * it unchanged until getTotalEmails or calculateTotalEmails runs.
	 */
	private Integer totalEmails;

	// Selects the field used by compareTo
	private int sortOrder;

	public void calculateTotalEmails() {
		if (goodCount == null) {
			goodCount = new Integer(0);
		}
		if (possibleSpamCount == null) {
			possibleSpamCount = new Integer(0);
		}
		if (spamCount == null) {
			spamCount = new Integer(0);
		}

		totalEmails = new Integer(goodCount.intValue() + possibleSpamCount.intValue() + spamCount.intValue());
	}

	public int compareTo(HistoricCountHolder that) {
		if (that.totalEmails == null) {
			that.calculateTotalEmails();
		}
		if (this.totalEmails == null) {
			this.calculateTotalEmails();
		}

		// Only this object's sortOrder is read. Values 2 to 5 sort descending by spam, possible
		// spam, good or total; e.g. a spamCount of 5 against 3 gives 1, negated to -1, so the
		// larger count comes first. Any other value sorts by date ascending.
		if (this.sortOrder == 2)
			return -this.spamCount.compareTo(that.spamCount);

		if (this.sortOrder == 3)
			return -this.possibleSpamCount.compareTo(that.possibleSpamCount);

		if (this.sortOrder == 4)
			return -this.goodCount.compareTo(that.goodCount);

		if (this.sortOrder == 5)
			return -this.totalEmails.compareTo(that.totalEmails);

		// If no sortOrder is set, sort by date
		return this.reportDate.compareTo(that.reportDate);
	}

	/**
	 * Unboxing throws NullPointerException if the count was never set and calculateTotalEmails
	 * never ran; the same holds for the other count getters.
	 */
	public int getGoodCount() {
		return goodCount.intValue();
	}

	public int getPossibleSpamCount() {
		return possibleSpamCount.intValue();
	}

	public Date getReportDate() {
		return reportDate;
	}

	public int getSpamCount() {
		return spamCount.intValue();
	}

	/**
	 * Recalculates the total before returning it.
	 */
	public int getTotalEmails() {
		calculateTotalEmails();
		return totalEmails.intValue();
	}

	public void setGoodCount(int goodCount) {
		this.goodCount = new Integer(goodCount);
	}

	public void setPossibleSpamCount(int possibleSpamCount) {
		this.possibleSpamCount = new Integer(possibleSpamCount);
	}

	public void setReportDate(Date reportDate) {
		this.reportDate = reportDate;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setSpamCount(int spamCount) {
		this.spamCount = new Integer(spamCount);
	}
	
	/**
	 * The cast throws ClassCastException for an argument of any other type.
	 */
	public int compareTo(Object arg0) {
		return compareTo((HistoricCountHolder)arg0);
	}
	
}
