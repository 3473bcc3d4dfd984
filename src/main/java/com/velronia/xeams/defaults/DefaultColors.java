/*
 * Holds one shared set of three fixed email-category colors, returned either as a java.awt.Color
 * or as an HTML hex string built by toHtmlColor; getInstance creates the single instance on its
 * first call.
 */
package com.velronia.xeams.defaults;

import java.awt.Color;

/**
  Default colors for various categories of emails
*/

public class DefaultColors {

	private static DefaultColors instance = null;
	private Color goodColor 	= new Color(50,107,172);	// 0x326BAC
	private Color greyColor		= new Color(204,204,204);	// 0xCCCCCC
	private Color junkColor 	= new Color(170,51,51);		// 0xAA3333

	private DefaultColors() { }

	public static DefaultColors getInstance() {
		if (instance == null) {
			instance = new DefaultColors();
		}
		return instance;
	}

	public Color getGoodColor() {
		return goodColor;
	}
	public String getGoodColorForHtml() {
		return toHtmlColor(goodColor);
	}

	/**
	 Grey colors
	*/
	public Color getGreyColor() {
		return greyColor;
	}
	
	/**
	 Grey color
	*/
	public String getGreyColorForHtml() {
		return toHtmlColor(greyColor);
	}
	
	/**
	 * Joins the lowercase hex of red, green and blue after a '#'; for the grey 204,204,204, each
	 * part gives "cc", so the result is "#cccccc".
	 */
	private static String toHtmlColor(Color color) {
		return new StringBuilder()
		.append("#")
		.append(Integer.toHexString(color.getRed()))
		.append(Integer.toHexString(color.getGreen()))
		.append(Integer.toHexString(color.getBlue()))
		.toString();
	}

	public Color getJunkColor() {
		return junkColor;
	}
	public String getJunkColorForHtml() {
		return toHtmlColor(junkColor);
	}

}
