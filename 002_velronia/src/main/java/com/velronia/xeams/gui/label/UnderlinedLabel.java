/*
 * Paints a one-pixel horizontal gradient line from leftColor to rightColor along the bottom of the
 * label's visible area, then draws the normal label over it.
 */
package com.velronia.xeams.gui.label;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;

public class UnderlinedLabel extends JLabel {
	
	Color leftColor, rightColor;

	@Override
	public void paint(Graphics g1) {

		Graphics2D g = (Graphics2D) g1;

		Rectangle r = getVisibleRect();
		Paint bp = g.getPaint(); // Back-up of Previous
		g.setPaint(new GradientPaint(r.x, r.y, leftColor, (int) r.getWidth(), (int) r.getHeight(), rightColor));
		g.fill(new Rectangle(r.x, (int) r.getHeight() - 1, (int) r.getWidth(), (int) r.getHeight()));
		// The caller's paint is restored before super.paint, so the text is not drawn with the
		// gradient.
		g.setPaint(bp);

		super.paint(g1);
	}
}
