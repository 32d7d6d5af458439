// Stand-in for the game maker's portal client library ("wrapper"), which is not available here:
// one post or text item of a portal screen (text, optional base64 image, optional URL).
package com.lannolor.wrapper;

import java.io.Serializable;

public class ButtonControl implements Serializable {

	private String text;

	private String imgBase64;

	private String url;

	public ButtonControl(String text, String imgBase64, String url) {
		this.text = text;
		this.imgBase64 = imgBase64;
		this.url = url;
	}

	public String getText() {
		return text;
	}

	public String getImgBase64() {
		return imgBase64;
	}

	public String getUrl() {
		return url;
	}
}
