package com.lannolor.agave.menu;

import javax.microedition.lcdui.Graphics;

/**
 * A box inside a Row. Its width is the row width times the percentage; the anchor (Graphics bits)
 * aligns the content inside the box, the box itself does not move.
 */
public abstract class Cell {

	private int _x, _y, _width, _height;

	/** Default anchor LEFT|TOP: no centring bits, so subclasses need no size to set it */
	private int _anchor = 20;

	/**
	 * Share of the row width in percent; Row rounds each share down.
	 */
	int percentage;

	/** Row holding this cell, told about content changes */
	Row owner;

	/**
	 * Only stores the percentage: overridable methods of subclasses must not run before their
	 * fields are set.
	 */
	protected Cell(int percentageWidth) {
		percentage = percentageWidth;
	}

	public int getX() {
		return _x;
	}

	public int getY() {
		return _y;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	public int getAnchorType() {
		return _anchor;
	}

	public void setAnchor(int anchor) {
		_anchor = anchor;
	}

	/**
	 * Row calls this during layout, so an override must not call onContentChange or layout would
	 * recurse.
	 */
	public void setSize(int width, int height) {
		_width = width;
		_height = height;
	}

	/**
	 * Package-private: only Row positions cells.
	 */
	void place(int x, int y) {
		_x = x;
		_y = y;
	}

	/**
	 * Call after the content and size changed: the owner row (and its container) lays out again.
	 */
	protected void onContentChange() {
		if (owner != null) {
			owner.layout();
		}
	}

	public abstract void draw(Graphics g);

	public abstract void think();

	/**
	 * @param actionType 1 selected, 2 and 3 unselected
	 */
	public abstract void onAction(int actionType);

	public abstract void replaceContent(Object content);
}
