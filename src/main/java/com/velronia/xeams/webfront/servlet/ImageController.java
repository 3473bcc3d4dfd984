package com.velronia.xeams.webfront.servlet;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Draws the charts shown in the web front and in the notification emails.
 */
public class ImageController {

	/**
	 * Draws a pie chart of good (green), possible spam (blue) and spam (red) counts as a PNG image.
	 * @param goodCount Number of good messages
	 * @param possibleCount Number of possible spam messages
	 * @param spamCount Number of spam messages
	 * @param size Width and height of the image in pixels
	 * @param title Drawn at the top left when not empty
	 * @param out Receives the PNG bytes
	 * @return false when all counts are zero or the image could not be written
	 */
	public static boolean drawPieChart(int goodCount, int possibleCount, int spamCount, int size, String title, ByteArrayOutputStream out) {
		int total = goodCount + possibleCount + spamCount;
		if (total <= 0) {
			return false;
		}

		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Slices are laid end to end from angle 0; good takes the remainder so the three add up to 360
		int spamAngle = spamCount * 360 / total;
		int possibleAngle = possibleCount * 360 / total;
		int goodAngle = 360 - spamAngle - possibleAngle;

		int top = 0;
		if (title != null && title.length() > 0) {
			g2.setColor(Color.black);
			g2.drawString(title, 0, g2.getFontMetrics().getAscent());
			top = g2.getFontMetrics().getHeight();
		}
		int diameter = size - top - 1;

		g2.setColor(Color.red);
		g2.fill(new Arc2D.Float(0, top, diameter, diameter, 0, spamAngle, Arc2D.PIE));
		g2.setColor(Color.blue);
		g2.fill(new Arc2D.Float(0, top, diameter, diameter, spamAngle, possibleAngle, Arc2D.PIE));
		g2.setColor(Color.green);
		g2.fill(new Arc2D.Float(0, top, diameter, diameter, spamAngle + possibleAngle, goodAngle, Arc2D.PIE));
		g2.dispose();

		try {
			return ImageIO.write(image, "png", out);
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.xeams.webfront.servlet.ImageController", "Unable to draw pie chart. " + e.getMessage());
			return false;
		}
	}
}
