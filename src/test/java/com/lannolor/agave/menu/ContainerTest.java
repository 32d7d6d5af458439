/*
 * Tests the menu Container's key, tap and drag scrolling and selection, a TextLabel's wrapping to
 * its row's width, and an ImageLabel's placement, with rows built on the platform's default font.
 */
package com.lannolor.agave.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.deathrace.GameTestRunner;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameTestRunner.class)
public class ContainerTest {

	private Font font;

	/** Ten one-line rows in a menu exactly two rows high */
	private Container list(int mode) {
		font = Font.getDefaultFont();
		Row[] rows = new Row[10];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new Row(100, new Cell[] { new TextLabel("row " + i, 1, font, null, 100) });
		Container c = new Container(100, 2 * font.getHeight() + 5, 182);
		c.setRows(rows, mode);
		c.setPosition(0, 10);
		return c;
	}

	@Test
	public void keysTapsAndDragsScrollAndSelect() {
		Container c = list(2);
		int step = font.getHeight() + 5;
		c.keyPressed(87);
		assertEquals(0, c.getTransY());
		// Only this second press of 87 scrolls: the selection reaches row 2 and the view moves up
		// one step.
		c.keyPressed(87);
		assertEquals(2, c.getSelectedIndex());
		assertEquals(-step, c.getTransY());
		c.keyPressed(85);
		c.keyPressed(85);
		assertEquals(0, c.getSelectedIndex());
		assertEquals(0, c.getTransY());
		// One pixel below row 1's top as it sits on screen, its own y shifted by the current
		// scroll.
		int y = c.getRowAt(1).getY() + c.getTransY() + 1;
		c.pointerPressed(5, y);
		c.pointerReleased(5, y);
		assertEquals(1, c.getSelectedIndex());
		c.pointerPressed(5, 11);
		// Dragging from y 11 to 1 scrolls by the same 10 pixels; dragging down to 500 stops at 0,
		// so the list never scrolls above its first row.
		c.pointerDragged(5, 1);
		assertEquals(-10, c.getTransY());
		c.pointerDragged(5, 500);
		assertEquals(0, c.getTransY());
		c.pointerReleased(5, 500);

		// A view-only list scrolls on next(), so Rankings' loop ends with the row in view
		c = list(3);
		// Only next() moves this mode's view; the loop stops once the scroll reaches 8 * step - 5
		// less the view's height.
		while (Math.abs(c.getTransY()) < 8 * step - 5 - c.getHeight())
			c.next();
		assertTrue(c.getRowAt(7).getY() + c.getRowAt(7).getHeight() + c.getTransY() <= c.getMenuY() + c.getMenuHeight());
	}

	@Test
	public void textLabelWrapsToItsWidth() {
		font = Font.getDefaultFont();
		TextLabel label = new TextLabel("aaa bbb ccc ddd\neee", 1, font, null, 100);
		// The row narrows the label to the width of "aaa bbb", so the text breaks into three
		// lines.
		new Row(font.stringWidth("aaa bbb"), new Cell[] { label });
		// Guards the next assert, which a zero-height font would pass as 3 * 0.
		assertTrue(font.getHeight() > 0);
		assertEquals(3 * font.getHeight(), label.getHeight());
	}

	@Test
	public void imageLabelDrawsItsImageAtTheBottom() {
		// a cell taller than its image, anchored at the bottom, keeps one pixel under it
		Sprite img = new Sprite(new Image(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), 4, 4);
		ImageLabel label = new ImageLabel(img, 100);
		label.setSize(10, 20);
		label.setAnchor(Graphics.LEFT | Graphics.BOTTOM);
		label.draw(new Graphics(new Canvas(Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888))));
		assertEquals(20 - 1 - 4, img.getY());
	}
}
