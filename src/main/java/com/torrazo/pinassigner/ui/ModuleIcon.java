/*
 * Paints a 16-by-16 module symbol: a filled, outlined square from (4,4) to (12,12), with three
 * short leads on each side at y 6, 8 and 10. It translates to the icon position first and then
 * restores the caller's color and origin.
 */
package com.torrazo.pinassigner.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

class ModuleIcon extends SixteenBySixteenIcon
{
	public synchronized void paintIcon(Component c, Graphics graphics, int x, int y)
	{
		graphics.translate(x, y);
		Color originalColor = graphics.getColor();

		// Outer Box
		Polygon p = new Polygon();
		p.addPoint(4, 4);
		p.addPoint(4, 12);
		p.addPoint(12, 12);
		p.addPoint(12, 4);
		p.addPoint(4, 4);
		graphics.setColor(getFillColor());
		graphics.fillPolygon(p);
		graphics.setColor(getBorderColor());
		graphics.drawPolygon(p);

		graphics.drawLine(1,  6,  4,  6);
		graphics.drawLine(1,  8,  4,  8);
		graphics.drawLine(1, 10,  4, 10);
		
		graphics.drawLine(12,  6, 15,  6);
		graphics.drawLine(12,  8, 15,  8);
		graphics.drawLine(12, 10, 15, 10);
		
		graphics.setColor(originalColor);
		graphics.translate(-x, -y);
	}
}
