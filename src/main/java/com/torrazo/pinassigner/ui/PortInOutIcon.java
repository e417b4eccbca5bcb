/*
 * Paints a port icon in coordinates 0 to 15: a hexagon pointed at both ends with a lead running
 * out to the left edge, filled and then outlined using the inherited fill and border colors.
 */
package com.torrazo.pinassigner.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

class PortInOutIcon extends SixteenBySixteenIcon {
    
	/**
	 * Draws the icon.
	 */
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
        // Translating by (x, y) keeps the polygon points icon-relative; the matching translate at
        // the end restores the caller's origin.
        g.translate(x, y);

        Color oldColor = g.getColor();
		
        g.setColor(getBorderColor());
        
        // Points trace the hexagon between y=5 and y=11 with tips at x=4 and x=15, then return to
        // (4,8) and step to (0,8), so the outline also draws the left lead.
        Polygon poly = new Polygon();
        poly.addPoint(4, 8);
        poly.addPoint(7, 5);
        poly.addPoint(12, 5);
        poly.addPoint(15, 8);
        poly.addPoint(12, 11);
        poly.addPoint(7, 11);
        poly.addPoint(4, 8);
        poly.addPoint(0, 8);

        g.setColor(getFillColor());
        g.fillPolygon(poly);

        g.setColor(getBorderColor());
        g.drawPolygon(poly);
        
        g.setColor(oldColor);
        g.translate(-x, -y);
	}
}
