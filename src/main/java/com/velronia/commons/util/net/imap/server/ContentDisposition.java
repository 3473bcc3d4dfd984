package com.velronia.commons.util.net.imap.server;

/**
 * Represents an RFC2045 Content Disposition header.
 * 
 * <LI>Attachment is the default.
 * <LI>An empty or unknown value is replaced with "attachment"; other values
 *    are trimmed and lower-cased.
 * 
 */
public class ContentDisposition extends MimeCompoundHeader {

	/**
	 * Creates a Content Disposition header from a string
	 */
	public ContentDisposition( String input ) {
		super( input );
		normalizeValue();
	}

	/**
	 * Creates the object from a string after specifying whether invalid values
	 * should be ignored or not
	 */
	public ContentDisposition( String input, boolean ignoreInvalidValues ) {
		super( input, ignoreInvalidValues );
		normalizeValue();
	}
	
	/**
	 * Copies the given object
	 */
	public ContentDisposition( ContentDisposition cd ) {
		super( cd );
		// A copied value is normalized again as well.
		normalizeValue();
	}
	
	/**
	 * Sets the compound header value and returns a reference to the object with
	 * which the method was invoked.
	 */
	@Override
	public ContentDisposition setValue(String val) {

		super.setValue(val);
		normalizeValue();
		return this;
	}

	/**
	 * Sets a parameter and returns a reference to the object with
	 * which the method was invoked.
	 */
	@Override
	public ContentDisposition setParameter(String attribute, String value) {
		super.setParameter(attribute, value);
		return this;
	}

	/**
	 * setValue calls back into this method, so every branch must lead to a value that stops it. "
	 * Inline " becomes "inline" and stops. "Form-Data" becomes "form-data" and then "attachment".
	 * The empty branch for attachment and inline ends the recursion.
	 */
	private void normalizeValue() {
		String value = getValue();
		if (value == null || value.trim().equals("")) {
			setValue("attachment");
		} else if (!value.equals(value.trim().toLowerCase())) {
			setValue(value.trim().toLowerCase());
		} else if (value.equals("attachment") || value.equals("inline")) {
		} else {
			setValue("attachment");
		}
	}
	
	/**
	 * Returns the string representation of the object
	 */
	@Override
	public String toString() {
		return toString(21);
	}

}
