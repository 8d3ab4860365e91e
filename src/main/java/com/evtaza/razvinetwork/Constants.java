/*
 * Holds static, process-wide state that other classes read directly: the server base URL, which
 * the tests overwrite, and one shared MediaPlayer.
 */
package com.evtaza.razvinetwork;

import android.media.MediaPlayer;

public class Constants {

	/**
	 * Base URL that each row's url is appended to; a setting that points at this machine by
	 * default.
	 */
	public static String server_path = "http://localhost:8080/";

	/**
	 * The one player that every MP3 row shares.
	 */
	public static MediaPlayer player = new MediaPlayer();

}
