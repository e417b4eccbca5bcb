/*
 * Paints a fixed glyph of three colored blocks with dark gray borders, joined by black connector
 * bars.
 */
package com.torrazo.pinassigner.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

class SystemIcon extends SixteenBySixteenIcon {

	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		// Shifting the origin lets every shape below use offsets from the icon corner.
		g.translate(x, y);
		Color savedColor = g.getColor();
		
		g.setColor(Color.black);
		
		g.setColor(Color.yellow);
		g.fillRect(1, 3, 3, 6);
		g.setColor(Color.cyan);
		g.fillRect(7, 2, 6, 6);
		g.setColor(Color.magenta);		
		g.fillRect(3, 11, 11, 3);
		g.setColor(Color.darkGray);
		g.drawRect(1, 3, 3, 6);
		g.drawRect(7, 2, 6, 6);
		g.drawRect(3, 11, 11, 3);		

		// Drawn last so the bars cover the borders; x 4..7 links the yellow and cyan blocks.
		g.setColor(Color.black);
		g.fillRect(4, 5, 4, 2);
		g.fillRect(10, 9, 2, 3);		
						
		// Restoring color and origin leaves the caller's Graphics unchanged.
		g.setColor(savedColor);
		g.translate(-x, -y);
	}

}
