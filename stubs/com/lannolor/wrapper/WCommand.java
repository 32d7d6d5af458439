// Stand-in for the game maker's portal client library ("wrapper"), which is not available here:
// a soft command of a portal screen (id sent back through WrapperController.menuAction, name shown on the button).
package com.lannolor.wrapper;

import java.io.Serializable;

public class WCommand implements Serializable {

	public int id;

	public String name;

	public WCommand(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
