/*
 * A JLabel that fills its visible area with a diagonal gradient from leftColor to rightColor. It
 * then draws a solid leftColor strip along the bottom and paints the normal white label text on
 * top. swapColors reverses the gradient direction.
 */
package com.velronia.xeams.gui.label;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class GradientLabel extends JLabel {

	Color leftColor = new Color(0,0,128);
	/**
	 * The background is captured once during construction, so a later setBackground does not
	 * change the gradient's end colour.
	 */
	Color rightColor = getBackground();
	
	public GradientLabel() {
		super();
		setForeground(Color.WHITE);
		setVerticalTextPosition(SwingConstants.TOP);

	}
	 public void paint(Graphics g) {
		 Graphics2D g2 = (Graphics2D) g;
		 Rectangle area = getVisibleRect();
		 Paint oldPaint = g2.getPaint();
		 // The end point is (width, height) rather than an offset from x and y, so the gradient
		 // runs diagonally toward the bottom-right.
		 GradientPaint gradient = new GradientPaint(area.x, area.y, leftColor, (int)area.getWidth(), (int)area.getHeight(), rightColor);
		 g2.setPaint(gradient);
		 g2.fill(area);	
		 g2.setPaint(oldPaint);
		 // The strip starts two pixels above the visible height, which leaves a two-pixel
		 // underline in leftColor.
		 Rectangle bLine = new Rectangle(area.x, (int)area.getHeight() - 2, (int)area.getWidth(), (int)area.getHeight());
		 g.setColor(leftColor);
		 g2.fill(bLine);
		 // super.paint runs last so that the text is drawn over the gradient.
		 super.paint(g);
	 }
	
	 /**
	  * The setters do not call repaint, so the new colours appear only on the next paint.
	  */
	 public void setLeftColor(Color c) {
		 leftColor = c;
	 }
	
	 public void setRightColor(Color c) {
		 rightColor = c;
	 }
	 
	 public void swapColors () {
		 Color temp = leftColor;
		 leftColor = rightColor;
		 rightColor = temp;
	 }
}
