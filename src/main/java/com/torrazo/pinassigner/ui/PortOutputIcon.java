/*
 * Paints a 16-by-16 output marker: a bar with a pointed left tip and a stub out to the left edge,
 * filled with the fill color and outlined with the border color.
 */
package com.torrazo.pinassigner.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

/**
 * PortOutputIcon draws the icon used to indicate an output.
 */
class PortOutputIcon extends SixteenBySixteenIcon
{
    // ---------------------------------------------------------------------------
    public synchronized void paintIcon(Component c, Graphics g, int x, int y)
    {
        // Moving the origin lets the points below be fixed icon coordinates; it and the color are
        // undone at the end so the caller's Graphics is unchanged.
        g.translate(x, y);
        Color origColor = g.getColor();

        // Draw the polygon.
        g.setColor(getBorderColor());
        Polygon poly = new Polygon();
        // The tip sits on the centre line y 8 at x 4, and the bar runs from x 7 to 15 between y 5
        // and 11.
        poly.addPoint(4, 8);
        poly.addPoint(7, 5);
        poly.addPoint(15, 5);
        poly.addPoint(15, 11);
        poly.addPoint(7, 11);
        poly.addPoint(4, 8);
        poly.addPoint(0, 8);
        g.setColor(getFillColor());
        g.fillPolygon(poly);
        g.setColor(getBorderColor());
        g.drawPolygon(poly);

        // Restore the original drawing color.
        g.setColor(origColor);
        g.translate(-x, -y);
    }
}
