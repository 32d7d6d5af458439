package com.lannolor.agave.menu;

import javax.microedition.lcdui.Graphics;

/**
 * A line of cells laid out left to right. The natural height is the tallest cell.
 */
public class Row {

	private int _x, _y, _width, _height;

	Cell[] cells;

	/** Container holding this row, told about content changes */
	Container owner;

	public Row(int width, Cell[] cells) {
		this.cells = cells;
		for (int i = 0; i < cells.length; i++) {
			cells[i].owner = this;
		}
		_width = width;
		// Runs before any owner is set, so construction never lays out a container.
		layout();
	}

	/**
	 * Gives the cells their widths, grows the row to the tallest cell and tells the container.
	 */
	void layout() {
		for (int i = 0; i < cells.length; i++) {
			// Passing the cell's own height keeps it; a TextLabel rewraps to the new width and may
			// grow.
			cells[i].setSize(_width * cells[i].percentage / 100, cells[i].getHeight());
			// _height only grows: a cell that shrinks leaves the row at its old height.
			if (cells[i].getHeight() > _height) {
				_height = cells[i].getHeight();
			}
		}
		setSize(_width, _height);
		if (owner != null) {
			// Container.layout only positions rows, so this notification does not come back here.
			owner.layout();
		}
	}

	public Cell getCellAt(int index) {
		return cells[index];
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

	/**
	 * Re-applies the cell widths from the percentages; every cell gets the row height.
	 */
	public void setSize(int width, int height) {
		_width = width;
		_height = height;
		for (int i = 0; i < cells.length; i++) {
			// Widths round down: a row 101 wide with two 50% cells gives 50 and 50, one pixel
			// unused.
			cells[i].setSize(width * cells[i].percentage / 100, height);
		}
		setPosition(_x, _y);
	}

	public void setPosition(int x, int y) {
		_x = x;
		_y = y;
		for (int i = 0; i < cells.length; i++) {
			// Cells sit left to right with no gap; x advances by each cell's rounded width.
			cells[i].place(x, y);
			x += _width * cells[i].percentage / 100;
		}
	}

	public void draw(Graphics g) {
		for (int i = 0; i < cells.length; i++) {
			cells[i].draw(g);
		}
	}

	public void onAction(int actionType) {
		for (int i = 0; i < cells.length; i++) {
			cells[i].onAction(actionType);
		}
	}
}
