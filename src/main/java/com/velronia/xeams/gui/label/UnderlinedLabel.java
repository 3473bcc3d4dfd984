/*
 * Draws a one-pixel gradient underline, from leftColor to rightColor, along the bottom of the
 * label's visible area, then paints the label normally over it. Unlike GradientLabel, the body is
 * not filled and the foreground colour is left unchanged.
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

public class UnderlinedLabel extends JLabel {

	Color leftColor = new Color(0,0,128);
	/**
	 * This is the background at construction time; a later setBackground does not affect it.
	 */
	Color rightColor = getBackground();
	
	public UnderlinedLabel() {
		super();
		setVerticalTextPosition(SwingConstants.TOP);
	}
	 public void paint(Graphics g) {
		 Graphics2D g2 = (Graphics2D) g;
		 
		 Rectangle area = getVisibleRect();
		 
		 Paint oldPaint = g2.getPaint();
		 GradientPaint gradient = new GradientPaint(area.x, area.y, leftColor, (int)area.getWidth(), (int)area.getHeight(), rightColor);
		 g2.setPaint(gradient);
		 
		 // Only this strip, starting one pixel above the visible height, is filled with the
		 // gradient.
		 Rectangle bLine = new Rectangle(area.x, (int)area.getHeight() - 1, (int)area.getWidth(), (int)area.getHeight());
		 		 
		 g2.fill(bLine);
		 
		 // The previous paint is restored so that super.paint does not draw with the gradient.
		 g2.setPaint(oldPaint);
		 super.paint(g);
	 }
	
	 public void setLeftColor(Color leftColor) {
		 this.leftColor = leftColor;
	 }
	
	 public void setRightColor(Color rightColor) {
		 this.rightColor = rightColor;
	 }

	 /**
	  * Swaps the colours so that the underline gradient runs the other way; the change appears on
	  * the next repaint.
	  */
	 public void switchColorOrientation () {
		 Color tempColor = leftColor;
		 leftColor = rightColor;
		 rightColor = tempColor;
	 }
}
