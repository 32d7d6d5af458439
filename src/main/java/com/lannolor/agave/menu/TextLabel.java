package com.lannolor.agave.menu;

import com.lannolor.agave.ui.GraphicFont;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text cell, wrapped to its width at spaces and broken at '\n'. Only system fonts are drawn
 * (fontType 1); the GraphicFont is ignored.
 */
public class TextLabel extends Cell {

	private String _text;

	private Font _font;

	private String[] _lines;

	/** Colour 1 unselected (onAction 2, 3), colour 2 selected (onAction 1) */
	private int[] _colors = { 0xffffffff, 0xffffffff };

	private boolean _selected;

	public TextLabel(String text, int fontType, Font font, GraphicFont gFont, int percentageWidth) {
		super(percentageWidth);
		// A null font falls back to the default system font, which also measures the text.
		_font = font != null ? font : Font.getDefaultFont();
		_text = text;
		// super.setSize skips the override; width 0 means no wrapping, so the first height is that
		// of the unwrapped text.
		super.setSize(0, wrap(0));
	}

	/**
	 * Splits the text into lines no wider than width (no limit when width <= 0); a word wider than
	 * width keeps a line of its own.
	 * 
	 * @return height of the text
	 */
	private int wrap(int width) {
		Vector lines = new Vector();
		// Limit -1 keeps trailing empty pieces, so a trailing '\n' adds an empty line and "" gives
		// one line.
		String[] paragraphs = _text.split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			String[] words = paragraphs[p].split(" ", -1);
			String line = words[0];
			for (int i = 1; i < words.length; i++) {
				String longer = line + " " + words[i];
				// The length check stops a break that would emit an empty line, as when a
				// paragraph starts with a space.
				if (width > 0 && line.length() > 0 && _font.stringWidth(longer) > width) {
					lines.addElement(line);
					line = words[i];
				} else {
					line = longer;
				}
			}
			lines.addElement(line);
		}
		_lines = new String[lines.size()];
		lines.copyInto(_lines);
		// 3 lines at 14 px give a height of 42.
		return _lines.length * _font.getHeight();
	}

	/**
	 * Wraps the text to the new width; the height never gets below the text height.
	 */
	public void setSize(int width, int height) {
		super.setSize(width, Math.max(height, wrap(width)));
	}

	/**
	 * @param which 1 for the unselected colour, 2 for the selected one
	 */
	public void setColor(int argb, int which) {
		// which outside 1..2 throws ArrayIndexOutOfBoundsException.
		_colors[which - 1] = argb;
	}

	public void draw(Graphics g) {
		Font font = g.getFont();
		g.setFont(_font);
		g.setColor(_colors[_selected ? 1 : 0]);
		int anchor = getAnchorType();
		int x = getX();
		int hAnchor = Graphics.LEFT;
		if ((anchor & Graphics.HCENTER) != 0) {
			x += getWidth() / 2;
			hAnchor = Graphics.HCENTER;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x += getWidth();
			hAnchor = Graphics.RIGHT;
		}
		int y = getY();
		// free is the slack below the text; BOTTOM and BASELINE both push the block down by all of
		// it.
		int free = getHeight() - _lines.length * _font.getHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			y += free / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y += free;
		}
		for (int i = 0; i < _lines.length; i++) {
			// Lines are always drawn TOP-anchored; the vertical anchor was applied through y.
			g.drawString(_lines[i], x, y + i * _font.getHeight(), Graphics.TOP | hAnchor);
		}
		g.setFont(font);
	}

	public void think() {}

	public void onAction(int actionType) {
		_selected = actionType == 1;
	}

	/**
	 * @param content the new text (a String)
	 */
	public void replaceContent(Object content) {
		_text = (String) content;
		// Unlike setSize, the height becomes exactly the text height; a non-String content throws
		// ClassCastException.
		super.setSize(getWidth(), wrap(getWidth()));
		onContentChange();
	}

	public String toString() {
		return _text;
	}
}
