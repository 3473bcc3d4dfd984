/*
 * Value object naming a regex, which match instance to pick, and which group within it. The
 * default constructor sets an empty regex and -1 for both numbers. equals and hashCode both use
 * all three fields, so equal params hash alike.
 */
package com.velronia.commons.util.regex;

import java.io.Serializable;

/**
 * <p>
 * Encapsulates regex search parameters
 * </p>
 *
 */
public class RegexSearchParam
	implements
		Serializable,
		Cloneable {

  static final long serialVersionUID = 2829014653659226000L;
	private String regexString;
	private int instanceNumber, groupNumber;

	public RegexSearchParam() {
		regexString = "";
		instanceNumber = -1;
		groupNumber = -1;
	}

	public RegexSearchParam(String regexString, int instanceNumber, int groupNumber) {
		this.regexString = regexString;
		this.instanceNumber = instanceNumber;
		this.groupNumber = groupNumber;
	}

	@Override
  public Object clone() {
		Object obj = null;
		try {
			// Shallow copy; the regex String is shared between the copies.
			obj = super.clone();
		} catch (CloneNotSupportedException e) {
			// Returns null if cloning fails
		}
		return obj;
	}

	@Override
  public boolean equals(Object o1) {
		boolean flag = o1 instanceof RegexSearchParam;
		if (!flag)
			return false;
		RegexSearchParam rg = (RegexSearchParam) o1;
		flag &= groupNumber == rg.groupNumber;
		flag &= instanceNumber == rg.instanceNumber;
		flag &= regexString.equals(rg.regexString);
		return flag;
	}

	@Override
  public int hashCode() {
		int result = regexString == null ? 0 : regexString.hashCode();
		// Standard 31-multiplier mix; for example, a null regex with instance 1 and group 2 gives
		// (0*31+1)*31+2 = 33.
		result = 31 * result + instanceNumber;
		result = 31 * result + groupNumber;
		return result;
	}

	public final int getGroupNumber() {
		return groupNumber;
	}

	public final int getInstanceNumber() {
		return instanceNumber;
	}

	public final String getRegexString() {
		return regexString;
	}

	@Override
  public String toString() {
		return regexString + ", Instance number = " + instanceNumber + ", Group number = " + groupNumber;
	}
}
