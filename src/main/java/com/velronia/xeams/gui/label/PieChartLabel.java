/*
 * Draws a pie chart of the spam, possible-spam and good counts, with a three-row colour legend
 * below it. With all counts at zero it paints as a plain label. Counts are set through setters,
 * and the angle helpers turn them into integer degree slices laid end to end.
 */
package com.velronia.xeams.gui.label;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;

import javax.swing.JLabel;

public class PieChartLabel extends JLabel {

	int totalSpamCount = 0;
	int totalPossibleCount = 0;
	int totalGoodCount = 0;

	public PieChartLabel() {
	}
	
	/**
	 * Good takes the remainder, so the three slices always sum to 360 despite truncation. For
	 * example, with spam 1, possible 1 and good 5 (total 7), spam and possible each get 51 degrees
	 * and good gets 258.
	 */
	private int goodAngle () {
		return 360 - possibleAngle() - spamAngle();
	}

	private int possibleAngle () {
		int answer = totalSpamCount + totalPossibleCount + totalGoodCount;
		// This uses integer division, so the total must be non-zero; paint ensures this. The
		// product count*360 fits in an int only for counts up to 5,965,232.
		answer = (( totalPossibleCount * 360) / answer);
		return answer;
	}
	
	private int spamAngle () {
		int answer = totalSpamCount + totalPossibleCount + totalGoodCount;
		answer = (( totalSpamCount * 360) / answer);
		return answer;
	}
	 public void paint(Graphics g) {
		 
		 // Returning early when all counts are zero keeps the angle helpers from dividing by zero.
		 if (totalSpamCount == 0 && totalPossibleCount == 0 && totalGoodCount == 0) {
			 super.paint(g);
			 return;
		 }
		 

		 Rectangle rect = getVisibleRect();
		 int w = rect.width;
		 // The bottom 60 pixels are reserved for the legend, whose three rows sit 15 pixels apart
		 // starting 10 below the pie.
		 int h = rect.height - 60;
		 int i = 2;
		 Graphics2D g2 = (Graphics2D) g;
		 Arc2D arcSpam = new Arc2D.Float(Arc2D.PIE);
		 Arc2D arcPossible = new Arc2D.Float(Arc2D.PIE);
		 Arc2D arcGood = new Arc2D.Float(Arc2D.PIE);
		 
		 arcSpam.setFrame(rect.x,rect.y, w, h);
		 arcPossible.setFrame(rect.x,rect.y, w, h);
		 arcGood.setFrame(rect.x,rect.y, w, h);
		 // Arc2D measures angles counterclockwise from three o'clock. The spam slice starts at 0,
		 // possible follows it, and good begins where those two end.
		 arcSpam.setAngleStart(0);
		 arcSpam.setAngleExtent(spamAngle());
		 arcPossible.setAngleStart(spamAngle());
		 arcPossible.setAngleExtent(possibleAngle());
		 arcGood.setAngleStart(possibleAngle() + spamAngle() );
		 arcGood.setAngleExtent(goodAngle());
		 

		 //Put colors on pie chart
		 g2.setColor(Color.red);
		 g2.fill(arcSpam);
		 
		 g2.setColor(Color.blue);
		 g2.fill(arcPossible);
		 
		 g2.setColor(Color.green);
		 g2.fill(arcGood);
		 

		 
		 // Each swatch is 10×10 pixels. Its text starts 20 pixels to the right, with the baseline
		 // at the swatch's bottom edge.
		 Rectangle legendRect = new Rectangle(rect.x, h + 10, 10, 10);
		 g2.setColor(Color.green);
		 g2.fill(legendRect);
		 g2.setColor(Color.black);
		 g2.draw(legendRect);
		 g2.drawString("Normal messages", legendRect.x + 20, legendRect.y + 10);
		 
		 legendRect.y += 15;
		 g2.setColor(Color.blue);
		 g2.fill(legendRect);
		 g2.setColor(Color.black);
		 g2.draw(legendRect);
		 g2.drawString("Possible spam", legendRect.x + 20, legendRect.y + 10);

		 
		 legendRect.y += 15;
		 g2.setColor(Color.red);
		 g2.fill(legendRect);
		 g2.setColor(Color.black);
		 g2.draw(legendRect);
		 g2.drawString("Spam messages", legendRect.x + 20, legendRect.y + 10);
		 

	 }

	public void setTotalGoodCount(int totalGoodCount) {
		this.totalGoodCount = totalGoodCount;
	}

	public void setTotalPossibleCount(int totalPossibleCount) {
		this.totalPossibleCount = totalPossibleCount;
	}

	public void setTotalSpamCount(int totalSpamCount) {
		this.totalSpamCount = totalSpamCount;
	}
	 
	public int getTotalGoodCount() {
		return totalGoodCount;
	}
	
	public int getTotalPossibleCount() {
		return totalPossibleCount;
	}
	
	public int getTotalSpamCount() {
		return totalSpamCount;
	}


}
