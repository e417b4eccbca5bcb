package com.torrazo.pinassigner.ui;

import java.awt.Color;

import javax.swing.Icon;

/**
 * A 16 by 16 icon drawn in a fill color with a border color; subclasses paint the shape.
 */
public abstract class SixteenBySixteenIcon implements Icon
{
	private Color fillColor = Color.white;
	private Color borderColor = Color.black;

	public int getIconWidth()
	{
		return 16;
	}

	public int getIconHeight()
	{
		return 16;
	}

	public Color getFillColor()
	{
		return fillColor;
	}

	public void setFillColor(Color fillColor)
	{
		this.fillColor = fillColor;
	}

	public Color getBorderColor()
	{
		return borderColor;
	}

	public void setBorderColor(Color borderColor)
	{
		this.borderColor = borderColor;
	}
}
