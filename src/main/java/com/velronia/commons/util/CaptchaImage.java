package com.velronia.commons.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * CaptchaImage
 */

public class CaptchaImage
{

	private String randomNumber;

	private static final SecureRandom DIGIT_RANDOM = new SecureRandom();

	/**
	* Get font for the alphabet.
	* @return Font - Font of any one type given below
	* Verdana  - BOLD, ITALIC
	* Arial - BOLD, ITALIC
	* Times New Roman - BOLD, ITALIC
	*/	
	public Font getFontForAlphabet()
	{
		Vector vFonts = new Vector (10);
		vFonts.add( new Font("verdana", Font.BOLD, 20) );
		vFonts.add( new Font("arial", Font.BOLD, 16) );
		vFonts.add( new Font("times new roman", Font.BOLD, 16));
		vFonts.add( new Font("verdana", Font.BOLD, 16));
		vFonts.add( new Font("arial", Font.BOLD | Font.ITALIC, 18));
		vFonts.add( new Font("times new roman", Font.BOLD, 20));
		vFonts.add( new Font("verdana", Font.ITALIC, 16));
		vFonts.add( new Font("arial", Font.BOLD, 18));
		vFonts.add( new Font("times new roman", Font.BOLD | Font.ITALIC, 18));
		vFonts.add( new Font("verdana", Font.ITALIC, 20));

		// Math.round of a random value times 9 gives an index from 0 to 9, always within the ten
		// fonts.
		return (Font) vFonts.get( (int)Math.round(Math.random() * (vFonts.size()-1) ) );
	}

	/**
	* Get a random digit for the captcha image.
	* @return String - the digit.
	*/
	public String getNumber()
	{
		return String.valueOf(DIGIT_RANDOM.nextInt(10));
	}

	/**
	* Get angle for the number in captcha image.
	* @return int - angle.
	*/
	public int getAngle()
	{
		// Yields 0 to 30 degrees; the caller negates it.
		return (int) Math.abs(Math. round(Math.random() * 30));
	}

	/**
	* Draw lines randomly for captcha image.
	* @param Graphics2D - Graphics2D object
	* @return void
	*/
	public void drawPolyLines(Graphics2D g2d)
	{
		int pointLen = 10;
		int[] xPoint = new int[pointLen];
		int[] yPoint = new int[pointLen];
		for(int i = 0; i < pointLen; i++)
		{
			// Points stay within the 100 by 30 image that createBufferImage draws.
			xPoint[i] = (int) Math.round(Math.random() * 100);
			yPoint[i] = (int) Math.round(Math.random() * 30);
		}
		g2d.setStroke(new BasicStroke(1.0f));
		g2d.setColor(Color.lightGray);
		g2d.drawPolyline(xPoint, yPoint, pointLen);
	}

	/**
	* Create buffer image
	* @return BufferedImage - image
	*/
	public BufferedImage createBufferImage()
	{
		int width = 100;
		int height = 30;
		int x = 0;
		int y = 0;
		// Five digits spaced 20 pixels apart start at x 0, 20, ..., 80, so they all fit within the
		// 100 pixel width.
		int charNumber = 5;

		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		StringBuffer number =  new StringBuffer(10);

		Graphics2D g2d = bufferedImage.createGraphics();
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, width, height);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		/**
		 * Draw 4 lines on the image background
		 */
		for(int indx = 1; indx < 5; indx++)
		{
			drawPolyLines(g2d);
		}

		/**
		 * Create a Capcha Image with string Length defined by charNumber.
		 */
		for(int index = 1; index <= charNumber; index++)
		{
			String num = getNumber();
			g2d.setColor(Color.black);
			g2d.setFont(getFontForAlphabet());
			FontMetrics fontMetrics = g2d.getFontMetrics();
			y = 20;

			int fontWidth = fontMetrics.stringWidth(num);
			// About half the digits are tilted, by 0 to 30 degrees counter-clockwise on screen.
			int blinkRandom = (int) Math.round(Math.random());

			if( blinkRandom == 1)
			{
				// Centres the digit in its 20 pixel cell; on odd widths the integer division drops
				// half a pixel.
				float xPos = x + 10 - (fontWidth/2);
				float yPos = y;
				double angle = - getAngle();
				// The rotation pivots on the digit's own baseline point, and the saved transform
				// is restored afterwards. This keeps the tilt from carrying over to later digits.
				AffineTransform textTransformMatrix = g2d.getTransform();
				g2d.transform(AffineTransform.getRotateInstance( Math.toRadians(angle), xPos, yPos));
				g2d.drawString(num, xPos, yPos);
				g2d.setTransform(textTransformMatrix);
			}
			else
			{
				g2d.drawString(num, x, y);
			}
			
			number.append(num);
			x = x + 20;
		}

		// Set only after every digit is drawn, holding them in drawing order. getRandomNumber
		// returns it until the next call here or setRandomNumber.
		this.randomNumber = number.toString();
		return bufferedImage;
	}
	
	public void setRandomNumber( String num ) {
		this.randomNumber = num;
	}

	/**
	* This method will return the number shown in image
	* @return String - number shown in image
	*/ 
	public String getRandomNumber()
	{
		return randomNumber;
	}
}
