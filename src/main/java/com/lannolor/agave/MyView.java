package com.lannolor.agave;

/**
 * A view shown and hidden by Main through its UI-thread handler.
 */
public interface MyView {

	/**
	 * Both methods run on the UI thread, so they may touch Android views.
	 */
	public void showMe();

	public void hideMe();
}
