package com.lannolor.agave.menu;

import com.lannolor.agave.MainLogic;
import com.lannolor.agave.ui.GraphicFont;
import com.lannolor.agave.ui.Sprite;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of rows 5 px apart under an optional header, scrolled by keys and drags. Row
 * positions are unscrolled; on screen a row is at getY() + getTransY().
 */
public class Container {

	/**
	 * Static, so one colour is shared by every Container.
	 */
	public static int scrollbarColor;

	private int _x, _y, _width, _height;

	private Row[] _rows;

	/** Header (title) row above the menu area, or null */
	private Row _header;

	private int _selected;

	/** Scroll offset, <= 0 */
	private int _transY;

	/** Pixels per next()/prev() in view-only lists and text pages; 0 when next()/prev() select */
	private int _step;

	private int _vAnchor = Graphics.TOP;

	private boolean _focusVisible = true;

	private int[] _textColors = { 0xffffffff, 0xffffffff };

	/**
	 * MIN_VALUE marks no drag in progress; a press outside the menu area leaves it unset.
	 */
	private int _lastDragY = Integer.MIN_VALUE;

	private int _arrowId;

	private Sprite _arrow;

	public Container(int width, int height, int imgArrowId) {
		_width = width;
		_height = height;
		_arrowId = imgArrowId;
	}

	public void init() {
		if (_arrow == null) {
			_arrow = MainLogic.loadSprite(_arrowId);
		}
	}

	public void deinitialize() {
		_arrow = null;
	}

	public void reset() {
		_selected = 0;
		_transY = 0;
	}

	/**
	 * Places the header and the rows, short content as the vertical anchor says.
	 */
	void layout() {
		if (_header != null) {
			_header.setPosition(_x, _y);
		}
		int y = getMenuY();
		// free is negative when the content is taller than the menu area; then rows start at the
		// top and scrolling takes over.
		int free = getMenuHeight() - getContentHeight();
		if (free > 0 && _vAnchor == Graphics.VCENTER) {
			y += free / 2;
		} else if (free > 0 && _vAnchor == Graphics.BOTTOM) {
			y += free;
		}
		for (int i = 0; _rows != null && i < _rows.length; i++) {
			_rows[i].setPosition(_x, y);
			y += _rows[i].getHeight() + 5;
		}
		// Clamps _transY again, since the content height may have changed.
		scroll(0);
	}

	private int getContentHeight() {
		// Starts at -5 so no gap is counted after the last row; no rows give -5.
		int h = -5;
		for (int i = 0; _rows != null && i < _rows.length; i++) {
			h += _rows[i].getHeight() + 5;
		}
		return h;
	}

	/**
	 * Moves the content by dy pixels, kept between the top and the bottom of the content.
	 */
	private void scroll(int dy) {
		// The min(0) applies last, so content shorter than the menu area always sits at 0; menu
		// 100, content 250 keeps _transY in -150..0.
		_transY = Math.min(0, Math.max(getMenuHeight() - getContentHeight(), _transY + dy));
	}

	public void draw(Graphics g) {
		if (_header != null) {
			_header.draw(g);
		}
		if (_rows == null) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int menuY = getMenuY();
		int menuH = getMenuHeight();
		// Rows are clipped to the menu area and shifted by the scroll; the old clip comes back
		// before the focus frame and scrollbar are drawn.
		g.clipRect(_x, menuY, _width, menuH);
		g.translate(0, _transY);
		for (int i = 0; i < _rows.length; i++) {
			_rows[i].draw(g);
		}
		g.translate(0, -_transY);
		g.setClip(clipX, clipY, clipW, clipH);
		// The index check guards an empty row array, where _selected stays 0.
		if (_focusVisible && _step == 0 && _selected < _rows.length) {
			drawFocus(g);
		}
		int total = getContentHeight();
		if (total > menuH) {
			g.setColor(scrollbarColor);
			// Thumb size and offset scale by menuH/total: menu 100, content 400, _transY -150 give
			// a 25 px thumb 37 px down, 2 px right of the container.
			g.fillRect(_x + _width + 2, menuY - _transY * menuH / total, 7, menuH * menuH / total);
			// The arrow shows there is more below
			if (_arrow != null && _transY > menuH - total) {
				_arrow.setPosition(_x + (_width - _arrow.getWidth()) / 2, menuY + menuH - _arrow.getHeight());
				_arrow.paint(g);
			}
		}
	}

	/**
	 * Frames the selected row; g is not translated.
	 */
	protected void drawFocus(Graphics g) {
		Row row = _rows[_selected];
		g.setColor(0xffffffff);
		// The frame lies 2 px outside the row top and bottom, inside the 5 px gap; width - 1 keeps
		// it within the container.
		g.drawRect(_x, row.getY() + _transY - 2, _width - 1, row.getHeight() + 3);
	}

	public void think() {}

	public void keyPressed(int key) {
		// 85 moves up and 87 down; other keys are ignored.
		if (key == 85) {
			prev();
		} else if (key == 87) {
			next();
		}
	}

	public void keyReleased(int key) {}

	public void pointerPressed(int x, int y) {
		if (y >= getMenuY() && y < getMenuY() + getMenuHeight()) {
			// Only a press inside the menu area starts a drag; the header does not scroll.
			_lastDragY = y;
		}
		int index = getRowIndex(y);
		// Taps select only in selectable lists; view-only lists and text pages just scroll.
		if (index >= 0 && _step == 0) {
			setSelected(index);
		}
	}

	public void pointerDragged(int x, int y) {
		if (_lastDragY != Integer.MIN_VALUE) {
			// Dragging down (y growing) raises _transY, bringing earlier rows into view.
			scroll(y - _lastDragY);
			_lastDragY = y;
		}
	}

	public void pointerReleased(int x, int y) {
		_lastDragY = Integer.MIN_VALUE;
	}

	/**
	 * Selects the next row, or scrolls down one step in view-only lists and text pages.
	 */
	public void next() {
		if (_step != 0) {
			next(_step);
		} else {
			setSelected(_selected + 1);
		}
	}

	public void prev() {
		if (_step != 0) {
			prev(_step);
		} else {
			setSelected(_selected - 1);
		}
	}

	protected void next(int pixels) {
		scroll(-pixels);
	}

	protected void prev(int pixels) {
		scroll(pixels);
	}

	public Row[] getRows() {
		return _rows;
	}

	public Row getRowAt(int index) {
		return _rows[index];
	}

	/**
	 * @return index of the row at screen y, -1 if none
	 */
	public int getRowIndex(int y) {
		if (_rows != null && y >= getMenuY() && y < getMenuY() + getMenuHeight()) {
			for (int i = 0; i < _rows.length; i++) {
				// y - _transY turns the screen y into unscrolled row coordinates; the 5 px gaps
				// hit no row.
				if (y - _transY >= _rows[i].getY() && y - _transY < _rows[i].getY() + _rows[i].getHeight()) {
					return i;
				}
			}
		}
		return -1;
	}

	public int getSelectedIndex() {
		return _selected;
	}

	/**
	 * Unselects the old row (onAction 2), selects the new one (onAction 1) and scrolls it into view.
	 */
	public void setSelected(int index) {
		// Out-of-range indexes are ignored, so next() on the last row and prev() on the first do
		// nothing.
		if (_rows == null || index < 0 || index >= _rows.length) {
			return;
		}
		if (_selected < _rows.length) {
			_rows[_selected].onAction(2);
		}
		_selected = index;
		Row row = _rows[index];
		row.onAction(1);
		// First align the row top if it is above the area, then its bottom if below; a row taller
		// than the area ends bottom-aligned.
		int top = row.getY() - getMenuY();
		if (top + _transY < 0) {
			_transY = -top;
		}
		if (top + row.getHeight() + _transY > getMenuHeight()) {
			_transY = getMenuHeight() - top - row.getHeight();
		}
		scroll(0);
	}

	public String getSelectedItemName() {
		// The first cell's toString; for a TextLabel that is its text.
		return _rows[_selected].getCellAt(0).toString();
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

	public int getMenuY() {
		return _header == null ? _y : _y + _header.getHeight() + 5;
	}

	public int getMenuHeight() {
		// Height below the header and its 5 px gap: height 200 with a 20 px header gives 175.
		return _height - getMenuY() + _y;
	}

	public int getMenuWidth() {
		return _width;
	}

	public int getTransY() {
		return _transY;
	}

	public void setPosition(int x, int y) {
		_x = x;
		_y = y;
		layout();
	}

	public void setSize(int width, int height) {
		_width = width;
		_height = height;
		layout();
	}

	/**
	 * @param mode 3 for a view-only list (next()/prev() scroll), else a selectable list
	 */
	public void setRows(Row[] rows, int mode) {
		_rows = rows;
		_selected = 0;
		_transY = 0;
		_step = 0;
		for (int i = 0; rows != null && i < rows.length; i++) {
			// Ownership is set before layout so later content changes in a row lay this container
			// out again.
			rows[i].owner = this;
			setColors(rows[i]);
		}
		if (rows != null && rows.length > 0) {
			if (mode == 3) {
				// Each step scrolls by the first row's height plus the 5 px gap; the first row is
				// not marked selected.
				_step = rows[0].getHeight() + 5;
			} else {
				rows[0].onAction(1);
			}
		}
		layout();
	}

	/**
	 * Shows a text page: the text wrapped to the width, scrolled by lines, under the title.
	 */
	public void setText(String text, String title, int fontType, Font font, GraphicFont gFont, int anchor) {
		TextLabel label = new TextLabel(text, fontType, font, gFont, 100);
		label.setAnchor(anchor);
		setTitle(title, fontType, font, gFont, anchor);
		setRows(new Row[] { new Row(_width, new Cell[] { label }) }, 3);
		// Set after setRows, which resets _step: a text page scrolls one font line per step.
		_step = (font != null ? font : Font.getDefaultFont()).getHeight();
	}

	public void setMenu(String[] items, String title, int fontType, Font font, GraphicFont gFont, int anchor) {
		Row[] rows = new Row[items.length];
		for (int i = 0; i < items.length; i++) {
			TextLabel label = new TextLabel(items[i], fontType, font, gFont, 100);
			label.setAnchor(anchor);
			rows[i] = new Row(_width, new Cell[] { label });
		}
		setTitle(title, fontType, font, gFont, anchor);
		setRows(rows, 2);
	}

	/**
	 * Sets a one-label header; an empty or null title removes it.
	 */
	public void setTitle(String title, int fontType, Font font, GraphicFont gFont, int anchor) {
		Row header = null;
		if (title != null && title.length() > 0) {
			TextLabel label = new TextLabel(title, fontType, font, gFont, 100);
			label.setAnchor(anchor);
			header = new Row(_width, new Cell[] { label });
			setColors(header);
		}
		setHeader(header);
	}

	public void setHeader(Row header) {
		_header = header;
		layout();
	}

	public void setTextColors(int normalColor, int selectedColor) {
		_textColors[0] = normalColor;
		_textColors[1] = selectedColor;
		for (int i = 0; _rows != null && i < _rows.length; i++) {
			setColors(_rows[i]);
		}
		if (_header != null) {
			setColors(_header);
		}
	}

	private void setColors(Row row) {
		for (int i = 0; i < row.cells.length; i++) {
			// Only TextLabel cells take colours; other cells keep their own.
			if (row.cells[i] instanceof TextLabel) {
				((TextLabel) row.cells[i]).setColor(_textColors[0], 1);
				((TextLabel) row.cells[i]).setColor(_textColors[1], 2);
			}
		}
	}

	public void setVAnchor(int anchor) {
		_vAnchor = anchor;
		layout();
	}

	public void setFocusVisible(boolean visible) {
		_focusVisible = visible;
	}

	public void replaceContentAt(int rowIndex, int cellIndex, Object content) {
		_rows[rowIndex].getCellAt(cellIndex).replaceContent(content);
	}
}
