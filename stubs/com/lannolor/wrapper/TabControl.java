// Stand-in for the game maker's portal client library ("wrapper"), which is not available here:
// one tab of the native portal menu (id given to WrapperController.switchTab, label shown on its button).
package com.lannolor.wrapper;

import java.io.Serializable;

public class TabControl implements Serializable {

	private int id;

	private String label;

	public TabControl(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public int getID() {
		return id;
	}

	public String getLabel() {
		return label;
	}
}
