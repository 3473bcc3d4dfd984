package com.velronia.xeams.bean;

import app.common.CommonUtils;

import java.util.Date;

/** Each Holder object can hold one line of statistical data (count of SPAM, possible SPAM and 
 * not SPAM emails for a given day).
 */
public class HistoricCountHolder implements Comparable<HistoricCountHolder> {

	// Note: These member variable can be null if the client program fails to
	// update them.

	private Integer goodCount;
	/**
	 * Counts stay null until set. calculateTotalEmails turns a null count into 0.
	 */
	private Integer possibleSpamCount;
	private Date reportDate;
	private int sortOrder;
	private Integer spamCount;
	private Integer totalEmails;

	/**
	 * Changes the object: null counts become 0 before summing, e.g. 5 good + 2 possible + 10 spam
	 * = 17.
	 */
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

		totalEmails = new Integer(goodCount.intValue()
				+ possibleSpamCount.intValue() + spamCount.intValue());
	}

	// Sort orders 2 to 5 sort descending by a count; anything else sorts by report date
	@Override
	public int compareTo(HistoricCountHolder b2) {
		// Fills in totals on both objects as a side effect, only when a total is still null. A
		// count changed after that is picked up only via getTotalEmails or calculateTotalEmails.
		if (b2.totalEmails == null) {
			b2.calculateTotalEmails();
		}
		if (totalEmails == null) {
			calculateTotalEmails();
		}

		if (sortOrder == 2) {
			return -spamCount.compareTo(b2.spamCount);
		} else if (sortOrder == 3) {
			return -possibleSpamCount.compareTo(b2.possibleSpamCount);
		} else if (sortOrder == 4) {
			return -goodCount.compareTo(b2.goodCount);
		} else if (sortOrder == 5) {
			return -totalEmails.compareTo(b2.totalEmails);
		} else {
			// Date order is ascending and needs a non-null reportDate on both sides.
			return reportDate.compareTo(b2.reportDate);
		}
	}

	/**
	 * These getters unbox a count, so a count that was never set and never totaled has no value to
	 * return.
	 */
	public int getGoodCount() {
		return goodCount;
	}

	public int getPossibleSpamCount() {
		return possibleSpamCount;
	}

	public Date getReportDate() {
		return reportDate;
	}

	public String getReportDateAsString() {
		return CommonUtils.formatDateOnly(getReportDate().getTime());
	}

	public int getSpamCount() {
		return spamCount;
	}

	public int getTotalEmails() {
		// Recomputed on every call so it reflects the latest setters.
		calculateTotalEmails();
		return totalEmails;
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
}
