/*
 * Paints the input port icon from the superclass, then overlays a filled, outlined bar at the
 * right edge (x 11 to 16, y 7 to 10) to mark a bus, and restores the color and origin afterwards.
 */
package com.torrazo.pinassigner.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

/**
 * Input port icon with an added bar marking a bus.
 */
class BusInputIcon extends PortInputIcon
{
	public synchronized void paintIcon(Component c, Graphics g, int x, int y)
	{
		super.paintIcon(c, g, x, y);
		g.translate(x, y);

		Color originalColor = g.getColor();
		g.setColor(getBorderColor());

		// Bus bar
		Polygon p = new Polygon();
		p.addPoint(11, 7);
		p.addPoint(16, 7);
		p.addPoint(16, 10);
		p.addPoint(11, 10);
		g.setColor(getFillColor());
		g.fillPolygon(p);
		g.setColor(getBorderColor());
		g.drawPolygon(p);

		g.setColor(originalColor);
		g.translate(-x, -y);
	}
}
