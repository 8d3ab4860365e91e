/*
 * Reads the row list from the launching Intent and sets a LazyAdapter built from it and the menu
 * string as this list screen's adapter.
 */
package com.evtaza.razvinetwork;

import android.app.ListActivity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's start: shows the Intent's extra "mylist" through LazyAdapter, as PDF rows when the
 * extra "activity_menu" is "Books" and as MP3 rows otherwise.
 */
public class MainActivity extends ListActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<HashMap<String, String>> mylist = (ArrayList<HashMap<String, String>>) getIntent()
				.getSerializableExtra("mylist");
		// A launch with no "mylist" extra, as from the launcher, gets an empty list rather than
		// passing null to the adapter.
		if (mylist == null) {
			mylist = new ArrayList<HashMap<String, String>>();
		}
		setListAdapter(new LazyAdapter(this, mylist, getIntent()
				.getStringExtra("activity_menu")));
	}

}
