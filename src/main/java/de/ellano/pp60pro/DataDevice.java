package de.ellano.pp60pro;

import android.app.Application;
import android.nfc.Tag;

public class DataDevice extends Application {

	private Tag currentTag;

	public void setCurrentTag(Tag tag) {
		currentTag = tag;
	}

	public Tag getCurrentTag() {
		return currentTag;
	}
}
