/*
 * Paints a port icon in coordinates 0 to 15: an arrow pointing right with a lead to the right
 * edge, filled and then outlined using the inherited fill and border colors.
 */
package com.torrazo.pinassigner.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

class PortInputIcon extends SixteenBySixteenIcon {

    /**
	 * Draws the icon.
     */
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
        g.translate(x, y);

        Color oldColor = g.getColor();
		
        g.setColor(getBorderColor());
        
        // The body spans x=0 to 8 between y=5 and y=11 and tips at (11,8); the final step to
        // (15,8) draws the lead to the right edge.
        Polygon poly = new Polygon();
        poly.addPoint(11, 8);
        poly.addPoint(8, 5);
        poly.addPoint(0, 5);
        poly.addPoint(0, 11);
        poly.addPoint(8, 11);
        poly.addPoint(11, 8);
        poly.addPoint(15, 8);

        g.setColor(getFillColor());
        g.fillPolygon(poly);

        g.setColor(getBorderColor());
        g.drawPolygon(poly);
        
        // Restores the caller's color and origin so later painting on the same Graphics is
        // unaffected.
        g.setColor(oldColor);
        g.translate(-x, -y);
	}
}
