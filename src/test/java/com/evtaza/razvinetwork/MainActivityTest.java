/*
 * Runs MainActivity under Robolectric against a local JDK HTTP server and checks row icons,
 * downloads into external storage, PDF viewing, MP3 playback and connectivity checks. The server
 * records each raw request path in `requested`, so tests can assert exactly what was fetched or
 * that nothing was. Markers in the path select the response: "nolen" sends it chunked, and "cut"
 * sends it truncated. start builds the activity and lays out its rows. download taps an icon, then
 * pumps the main looper until that row's progress bar hides.
 */
package com.evtaza.razvinetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Size of every response body and every pre-created file; comparing a file's length with
	 * BODY.length shows a download was written in full.
	 */
	private static final byte[] BODY = new byte[300000];

	private HttpServer server;
	/**
	 * The server handler adds entries on its own thread while assertions read them on the test
	 * thread, so a copy-on-write list is used.
	 */
	private final List<String> requested = new CopyOnWriteArrayList<String>();
	/**
	 * Expected file locations are built under this root: testthreepdf/ for Books rows and Music/
	 * for MP3 rows.
	 */
	private File sd;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The raw path keeps percent-encoding, so a title with a space can be checked as sent,
			// e.g. "/books/my%20book.pdf".
			requested.add(exchange.getRequestURI().getRawPath());
			String path = exchange.getRequestURI().getPath();
			// For "cut" paths only 150000 of the 300000 declared bytes are written.
			boolean cut = path.contains("cut");
			// A length of 0 sends the body chunked, with no Content-Length.
			exchange.sendResponseHeaders(200, path.contains("nolen") ? 0 : BODY.length);
			OutputStream out = exchange.getResponseBody();
			out.write(BODY, 0, cut ? BODY.length / 2 : BODY.length);
			out.flush();
			// Short of its Content-Length, this drops the connection.
			exchange.close();
		});
		server.start();
		// server_path is static, so it must be set before start builds the activity; each test
		// points it at that test's fresh port.
		Constants.server_path = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		sd = Environment.getExternalStorageDirectory();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once instead of waiting for open exchanges.
		server.stop(0);
	}

	private static HashMap<String, String> row(String title, String url, String download) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("title", title);
		row.put("url", url);
		row.put("download", download);
		return row;
	}

	private MainActivity start(String menu, HashMap<String, String>... rows) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("mylist", new ArrayList<HashMap<String, String>>(List.of(rows)));
		intent.putExtra("activity_menu", menu);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Forces the ListView to create its row views; without it getChildAt would return null.
		shadowOf(activity.getListView()).populateItems();
		return activity;
	}

	private static View rowView(MainActivity activity, int position) {
		// The child index matches the list position only while no row is scrolled off; these lists
		// have at most three rows.
		return activity.getListView().getChildAt(position);
	}

	private static ImageView icon(MainActivity activity, int position) {
		return rowView(activity, position).findViewById(R.id.iv_icon);
	}

	private static ProgressBar bar(MainActivity activity, int position) {
		return rowView(activity, position).findViewById(R.id.progress);
	}

	private static int iconOf(MainActivity activity, int position) {
		// Reads back the resource id the drawable was created from, so icons can be compared with
		// R.drawable constants.
		return shadowOf(icon(activity, position).getDrawable()).getCreatedFromResId();
	}

	/** Taps a row's icon and waits for the download it starts, running its UI steps on the main looper. */
	private static void download(MainActivity activity, int position) throws InterruptedException {
		icon(activity, position).performClick();
		ProgressBar bar = bar(activity, position);
		// Checked right after the click, before the looper runs, so the bar must be shown as part
		// of the tap itself.
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Up to 500 polls of 20 ms, about 10 seconds; each idle runs tasks posted to the main
		// thread, such as progress updates and the final hide, which the paused looper does not
		// run by itself.
		for (int i = 0; i < 500 && bar.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails here if the bar is still showing when the wait runs out.
		assertEquals(View.GONE, bar.getVisibility());
	}

	private File create(String path) throws Exception {
		File file = new File(sd, path);
		// Creates testthreepdf or Music first, since Files.write does not create missing
		// directories.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), BODY);
		return file;
	}

	private void setNetwork(int type, boolean connected) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(
				ConnectivityManager.class);
		// Keeps DetailedState and State in step, so the network reads as connected or disconnected
		// the same way whichever one is checked.
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void booksListShowsTitlesAndPdfIcons() throws Exception {
		create("testthreepdf/Here.pdf");
		// The icon follows the title, not the url: "Here" matches the file Here.pdf, so it shows
		// pdf1, the missing "Away" shows pdf2, and a download value of "1" marks a folder.
		MainActivity activity = start("Books", row("Folder", "f", "1"), row("Here", "h.pdf", "0"),
				row("Away", "a.pdf", "0"));
		assertEquals("Folder", ((TextView) rowView(activity, 0).findViewById(R.id.tv_title)).getText());
		assertEquals(R.drawable.dirpdf6, iconOf(activity, 0));
		assertEquals(R.drawable.pdf1, iconOf(activity, 1));
		assertEquals(R.drawable.pdf2, iconOf(activity, 2));
	}

	@Test
	public void launcherStartShowsEmptyList() {
		// No extras at all, so the activity's empty-list fallback gives zero rows.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(0, activity.getListView().getCount());
	}

	@Test
	public void tappingPdfToDownloadFetchesItAndShowsProgress() throws Exception {
		// The url contains a space and the file is named after the title; the "nolen" row checks
		// that a chunked body with no Content-Length is still saved at full length.
		MainActivity activity = start("Books", row("My Book", "books/my book.pdf", "0"),
				row("No Length", "nolen.pdf", "0"));
		download(activity, 0);
		assertEquals(List.of("/books/my%20book.pdf"), requested);
		File file = new File(sd, "testthreepdf/My Book.pdf");
		assertTrue(file.exists());
		assertEquals(BODY.length, file.length());
		// Once downloaded, the row shows the same icon as a PDF that was already on disk.
		assertEquals(R.drawable.pdf1, iconOf(activity, 0));
		download(activity, 1);
		assertEquals(BODY.length, new File(sd, "testthreepdf/No Length.pdf").length());
	}

	@Test
	public void tappingDownloadedPdfOpensItOrToastsWithNoViewer() throws Exception {
		File file = create("testthreepdf/Here.pdf");
		MainActivity activity = start("Books", row("Here", "h.pdf", "0"));
		icon(activity, 0).performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
		assertEquals("application/pdf", view.getType());

		// With this set, startActivity throws when nothing resolves the intent, and the test
		// expects a toast in place of a crash.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		icon(activity, 0).performClick();
		assertEquals("No Application available to view PDF", ShadowToast.getTextOfLatestToast());
		// Both taps found the file on disk, so neither one fetched anything.
		assertTrue(requested.isEmpty());
	}

	@Test
	public void musicListShowsMp3Icons() throws Exception {
		create("Music/Here.mp3");
		MainActivity activity = start("Music", row("Folder", "f", "1"), row("Here", "h.mp3", "0"),
				row("Away", "a.mp3", "0"));
		assertEquals(R.drawable.dir7, iconOf(activity, 0));
		assertEquals(R.drawable.music6, iconOf(activity, 1));
		// A missing MP3 shows dwnld1, not pdf2 as in Books.
		assertEquals(R.drawable.dwnld1, iconOf(activity, 2));
	}

	@Test
	public void tappingMp3ToDownloadFetchesIt() throws Exception {
		MainActivity activity = start("Music", row("Song", "music/song.mp3", "0"),
				row("No Length", "nolen.mp3", "0"));
		download(activity, 0);
		assertEquals(List.of("/music/song.mp3"), requested);
		assertEquals(BODY.length, new File(sd, "Music/Song.mp3").length());
		assertEquals(R.drawable.music6, iconOf(activity, 0));
		download(activity, 1);
		assertEquals(BODY.length, new File(sd, "Music/No Length.mp3").length());
	}

	@Test
	public void tappingDownloadedMp3PlaysThenStops() throws Exception {
		File file = create("Music/Here.mp3");
		MainActivity activity = start("Music", row("Here", "h.mp3", "0"));
		// The shadow player needs media info for this data source to prepare it: 1000 ms duration,
		// no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(file)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		icon(activity, 0).performClick();
		// Constants.player is the single static player, so its state is read directly.
		assertTrue(Constants.player.isPlaying());
		assertEquals(R.drawable.pause4, iconOf(activity, 0));
		// A second tap on the same row stops playback and puts the music icon back.
		icon(activity, 0).performClick();
		assertFalse(Constants.player.isPlaying());
		assertEquals(R.drawable.music6, iconOf(activity, 0));
	}

	@Test
	public void connectivityGatesOnlyDownloads() throws Exception {
		create("testthreepdf/Here.pdf");
		MainActivity books = start("Books", row("Here", "h.pdf", "0"), row("Away", "a.pdf", "0"));
		LazyAdapter adapter = (LazyAdapter) books.getListAdapter();
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);
		// Expected true when either Wi-Fi or mobile is connected, and false only once both are
		// down.
		assertTrue(adapter.checkInternetStatus());
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		assertTrue(adapter.checkInternetStatus());
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);
		assertFalse(adapter.checkInternetStatus());

		// Offline, files on disk still open and play; a missing one is not fetched.
		icon(books, 0).performClick();
		// Row 0 is on disk and row 1 is not: offline, only the first starts a viewer, and the
		// second never shows its bar.
		icon(books, 1).performClick();
		assertEquals(Intent.ACTION_VIEW,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(View.GONE, bar(books, 1).getVisibility());
		File mp3 = create("Music/Here.mp3");
		MainActivity music = start("Music", row("Here", "h.mp3", "0"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music, Uri.fromFile(mp3)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		icon(music, 0).performClick();
		assertTrue(Constants.player.isPlaying());
		icon(music, 0).performClick();
		assertFalse(Constants.player.isPlaying());
		assertTrue(requested.isEmpty());
		assertFalse(new File(sd, "testthreepdf/Away.pdf").exists());
	}

	@Test
	public void downloadCutShortLeavesNoFile() throws Exception {
		// The server closes after half the body, so a 150000-byte partial file must not remain
		// under Music.
		MainActivity activity = start("Music", row("Cut", "cut.mp3", "0"));
		download(activity, 0);
		assertEquals(1, requested.size());
		assertFalse(new File(sd, "Music/Cut.mp3").exists());
	}

	@Test
	public void titleLeavingItsFolderWritesNothingOutside() throws Exception {
		// The title "../x" would resolve to sd/x.pdf, outside testthreepdf; the test expects the
		// tap to end with no request and nothing written there.
		MainActivity activity = start("Books", row("../x", "x.pdf", "0"));
		download(activity, 0);
		assertTrue(requested.isEmpty());
		assertFalse(new File(sd, "x.pdf").exists());
	}

	@Test
	public void folderRowTapDoesNothing() throws Exception {
		// A folder row's tap shows no progress, starts no activity, keeps its icon and sends no
		// request.
		MainActivity activity = start("Books", row("Folder", "f", "1"));
		icon(activity, 0).performClick();
		assertEquals(View.GONE, bar(activity, 0).getVisibility());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(R.drawable.dirpdf6, iconOf(activity, 0));
		assertTrue(requested.isEmpty());
	}
}
