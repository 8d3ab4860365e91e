/*
 * Backs a list of titled rows built from maps with keys "title", "url" and "download", showing
 * each row as a PDF book when the menu string is "Books" and as an MP3 track otherwise. getView
 * picks an icon from the download marker and from whether the file already exists under external
 * storage. It also wires the icon's click either to open the local file or to start a background
 * download. The two AsyncTask classes fetch the server file into the matching folder and drive the
 * row's progress bar. When done, they set the icon and delete a file that never reached 100%; both
 * first check the target path with isInsideFolder.
 */
package com.evtaza.razvinetwork;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Row data; getView calls equals on each row's "download" value, so every map it binds needs
	 * that key.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Static, so every adapter instance shares the inflater set by the most recent constructor.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Only "Books" selects PDF rows; any other value, including this empty default, gives MP3
	 * rows.
	 */
	String activity_menu = "";
	/**
	 * Read buffer size for both downloads: 1,048,576 bytes.
	 */
	private static final int MEGABYTE = 1024 * 1024;

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d,
			String activity_menu) {
		// Any failure here, such as a null activity, is swallowed and leaves the static inflater
		// as it was.
		try {
			activity = a;
			mylist = d;
			this.activity_menu = activity_menu;

			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {

		}
	}

	public int getCount() {
		return mylist.size();
	}

	/**
	 * Returns the position itself, not the row map; code that needs the row data reads mylist.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Kept in each row's tag so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView tv_title;
		public ImageView iv_icon;
		ProgressBar progressBar;

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		final ViewHolder holder;

		// Only fresh rows are inflated and tagged; a recycled convertView already carries its
		// holder.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.item, null);

			holder = new ViewHolder();
			holder.tv_title = vi.findViewById(R.id.tv_title);
			holder.iv_icon = vi.findViewById(R.id.iv_icon);
			holder.progressBar = vi.findViewById(R.id.progress);

			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		// Both typefaces are created from assets each time a row is bound.
		final Typeface Latoblack = Typeface.createFromAsset(
				activity.getAssets(), "fonts/DroidSans-Bold.ttf");
		final Typeface Latobold = Typeface.createFromAsset(
				activity.getAssets(), "fonts/DroidSans.ttf");

		final String str_title;
		final String str_url;
		final String str_download;

		if (activity_menu.equals("Books")) {
			HashMap<String, String> pdfhashdata = mylist.get(position);

			str_title = pdfhashdata.get("title");
			str_url = pdfhashdata.get("url");
			str_download = pdfhashdata.get("download");

			holder.tv_title.setText(str_title);
			holder.tv_title.setTypeface(Latoblack);

			// A marker of "1" shows the folder icon; otherwise the icon tells whether the PDF
			// already exists under testthreepdf on external storage.
			if (str_download.equals("1")) {
				holder.iv_icon.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.dirpdf6));

			} else {
				File dwnldfiledir = new File(
						Environment.getExternalStorageDirectory()
								+ "/testthreepdf/" + str_title + ".pdf");
				if (dwnldfiledir.exists()) {
					holder.iv_icon.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.pdf1));
				} else {
					holder.iv_icon.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.pdf2));

				}
			}

			// An existing file is opened even with no connection; a missing one is downloaded only
			// when connected.
			holder.iv_icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only "0" rows react to taps; the listener is replaced on every bind and
					// captures this row's final values.
					if (str_download.equals("0")) {

						File dwnldfiledir = new File(
								Environment.getExternalStorageDirectory()
										+ "/testthreepdf/" + str_title
										+ ".pdf");
						if (checkInternetStatus() || dwnldfiledir.exists()) {
							if (!dwnldfiledir.exists()) {
								// The URL is the server path plus the row's relative url, and the
								// name is the title plus ".pdf", which doInBackground joins to the
								// folder.
								DownloadFile downloadFile = new DownloadFile(
										holder.progressBar, holder.iv_icon);
								downloadFile.execute(Constants.server_path
										+ str_url, str_title + ".pdf");
							} else {
								/** PDF reader code */
								Uri path = Uri.fromFile(dwnldfiledir);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(path, "application/pdf");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

								try {
									// With no app able to view PDFs this throws, and a toast is
									// shown instead.
									activity.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(
											activity,
											"No Application available to view PDF",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}

				}
			});

		} else {
			// Non-Books rows read the same three keys but map to MP3 files under Music.
			HashMap<String, String> mp3hashdata = mylist.get(position);

			str_title = mp3hashdata.get("title");
			str_url = mp3hashdata.get("url");
			str_download = mp3hashdata.get("download");

			holder.tv_title.setText(str_title);
			holder.tv_title.setTypeface(Latoblack);

			// Same icon rule as the PDF branch: folder icon for "1", otherwise music or download
			// icon depending on whether the MP3 exists.
			if (str_download.equals("1")) {
				holder.iv_icon.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.dir7));

			} else {
				File dwnldfiledir = new File(
						Environment.getExternalStorageDirectory() + "/Music/"
								+ str_title + ".mp3");
				if (dwnldfiledir.exists()) {
					holder.iv_icon.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.music6));
				} else {
					holder.iv_icon.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.dwnld1));

				}
			}

			holder.iv_icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (str_download.equals("0")) {

						File dwnldfiledir = new File(
								Environment.getExternalStorageDirectory()
										+ "/Music/" + str_title + ".mp3");
						if (checkInternetStatus() || dwnldfiledir.exists()) {
							if (!dwnldfiledir.exists()) {
								DownloadMP3File mp3File = new DownloadMP3File(
										holder.progressBar, holder.iv_icon);
								mp3File.execute(Constants.server_path + str_url,
										str_title + ".mp3");
							} else {
								/** MP3 player code: toggles play/stop */
								Uri path = Uri.fromFile(dwnldfiledir);
								try {

									// Playback state lives in the shared Constants.player, so
									// tapping any downloaded row stops whatever is playing, and
									// only the tapped row's icon returns to the music icon.
									if (Constants.player.isPlaying()) {
										Constants.player.stop();
										holder.iv_icon.setImageDrawable(activity
												.getResources().getDrawable(
														R.drawable.music6));
									} else {
										// The player is reset before each new source so every
										// start plays the tapped file.
										Constants.player.reset();
										Constants.player
												.setAudioStreamType(AudioManager.STREAM_MUSIC);
										Constants.player.setDataSource(
												activity, path);
										// prepare is synchronous; if it fails, the icon stays and
										// a toast says so.
										Constants.player.prepare();
										Constants.player.start();
										holder.iv_icon
												.setImageDrawable(activity
														.getResources()
														.getDrawable(
																R.drawable.pause4));
									}

								} catch (Exception e) {
									Toast.makeText(activity, "Unable to play MP3",
											Toast.LENGTH_SHORT).show();
								}

							}
						}
					}

				}
			});

		}

		return vi;
	}

	/**
	 * Downloads a PDF off the UI thread; execute takes the full URL and the file name.
	 * onPostExecute judges success by the deletefile_flag field, not by the returned string.
	 */
	private class DownloadFile extends
			AsyncTask<String, String, String> {

		ProgressBar progressBar;
		File pdfFile;
		/**
		 * Stays "true" unless a progress value of exactly 100 arrives; "true" at the end means the
		 * file is treated as incomplete.
		 */
		String deletefile_flag = "true";
		ImageView img_icon;

		public DownloadFile(ProgressBar progress, ImageView img_icon) {
			this.progressBar = progress;
			this.img_icon = img_icon;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reset first, since a recycled row's bar may still show a prior download's value.
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... url) {
			String fileUrl = url[0];
			String SDCardRoot = Environment.getExternalStorageDirectory()
					.toString();

			String fileName = url[1];
			File folder = new File(SDCardRoot, "testthreepdf");
			// The mkdir result is ignored; when the folder already exists this changes nothing.
			folder.mkdir();

			pdfFile = new File(folder, fileName);
			// Canonical paths decide this, so a title like "../x" that resolves outside
			// testthreepdf ends the task before any file is created. pdfFile is nulled so
			// onPostExecute deletes nothing.
			if (!isInsideFolder(folder, pdfFile)) {
				pdfFile = null;
				return deletefile_flag;
			}

			try {
				pdfFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// Only spaces are encoded; for example "a b.pdf" becomes "a%20b.pdf".
				fileUrl = fileUrl.replaceAll(" ", "%20");

				URL pdfUrl = new URL(fileUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) pdfUrl
						.openConnection();
				urlConnection.connect();

				InputStream inputStream = urlConnection.getInputStream();
				FileOutputStream fileOutputStream = new FileOutputStream(
						pdfFile);
				int totalSize = urlConnection.getContentLength();

				byte[] buffer = new byte[MEGABYTE];
				int bufferLength = 0;
				long total = 0;
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					total += bufferLength;
					// total is a long, so 100 * total cannot overflow int on large files. For
					// example, 1,048,576 of 2,097,152 bytes gives 50, and the final read gives
					// 100, which flips the flag.
					int percent = (int) (100 * total / totalSize);
					publishProgress("" + percent);

					fileOutputStream.write(buffer, 0, bufferLength);
				}
				// With no Content-Length the size reads -1, so reading to the end completes it.
				if (totalSize < 0) {
					publishProgress("100");
				}
				fileOutputStream.close();
				inputStream.close();
				urlConnection.disconnect();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return deletefile_flag;
		}

		@Override
		protected void onProgressUpdate(String... progress) {

			System.out.println("else downloading PDF: " + progress[0]);

			// Runs on the UI thread before onPostExecute. A transfer that stops short of 100
			// leaves the flag "true".
			if (Integer.parseInt(progress[0]) == 100) {
				deletefile_flag = "false";
			}
			progressBar.setProgress(Integer.parseInt(progress[0]));

		}

		@Override
		protected void onPostExecute(String result) {

			progressBar.setVisibility(View.GONE);

			System.out.println("else downloading PDF complete: "
					+ result);

			// The download icon for an incomplete file and the PDF icon for a complete one,
			// matching getView's choice for a missing or present file.
			img_icon.setImageDrawable(activity.getResources().getDrawable(
					deletefile_flag.equals("true") ? R.drawable.pdf2 : R.drawable.pdf1));

			/**
			 * Delete the local PDF file when the download did not reach 100%
			 */
			if (pdfFile != null && pdfFile.exists()) {
				if (deletefile_flag.equals("true")) {
					pdfFile.delete();
				}
			}

		}

	}

	/**
	 * Same flow as DownloadFile, but it writes into Music and uses the MP3 row icons.
	 */
	private class DownloadMP3File extends
			AsyncTask<String, String, String> {

		ProgressBar progressBar;
		File mp3File;
		String deletefile_flag = "true";
		ImageView img_icon;

		public DownloadMP3File(ProgressBar progress, ImageView img_icon) {
			this.progressBar = progress;
			this.img_icon = img_icon;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... url) {
			String fileUrl = url[0];
			String SDCardRoot = Environment.getExternalStorageDirectory()
					.toString();

			String fileName = url[1];
			File folder = new File(SDCardRoot, "Music");
			folder.mkdir();

			mp3File = new File(folder, fileName);
			// An MP3 name that resolves outside Music ends the task with the flag still "true" and
			// nothing to delete.
			if (!isInsideFolder(folder, mp3File)) {
				mp3File = null;
				return deletefile_flag;
			}

			try {
				mp3File.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				fileUrl = fileUrl.replaceAll(" ", "%20");

				URL mp3Url = new URL(fileUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) mp3Url
						.openConnection();
				urlConnection.connect();

				InputStream inputStream = urlConnection.getInputStream();
				FileOutputStream fileOutputStream = new FileOutputStream(
						mp3File);
				int totalSize = urlConnection.getContentLength();

				byte[] buffer = new byte[MEGABYTE];
				int bufferLength = 0;
				long total = 0;
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					total += bufferLength;
					// Same percentage rule as the PDF task; only an exact 100 marks the file
					// complete.
					int percent = (int) (100 * total / totalSize);
					publishProgress("" + percent);

					fileOutputStream.write(buffer, 0, bufferLength);
				}
				// With no Content-Length the size reads -1, so reading to the end completes it.
				if (totalSize < 0) {
					publishProgress("100");
				}
				fileOutputStream.close();
				inputStream.close();
				urlConnection.disconnect();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return deletefile_flag;
		}

		@Override
		protected void onProgressUpdate(String... progress) {

			System.out.println("else downloading MP3: " + progress[0]);

			if (Integer.parseInt(progress[0]) == 100) {
				deletefile_flag = "false";
			}
			progressBar.setProgress(Integer.parseInt(progress[0]));

		}

		@Override
		protected void onPostExecute(String result) {

			progressBar.setVisibility(View.GONE);

			System.out.println("else downloading MP3 complete: "
					+ result);

			// The download icon if incomplete, the music icon if complete.
			img_icon.setImageDrawable(activity.getResources().getDrawable(
					deletefile_flag.equals("true") ? R.drawable.dwnld1 : R.drawable.music6));

			/**
			 * Delete the local MP3 file when the download did not reach 100%
			 */
			if (mp3File != null && mp3File.exists()) {
				if (deletefile_flag.equals("true")) {
					mp3File.delete();
				}
			}

		}
	}

	/**
	 * Appending the separator stops a sibling such as "testthreepdf2" from matching the
	 * "testthreepdf" prefix; a path that cannot be resolved counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * True when either the Wi-Fi or the mobile network reports connected. Any exception, such as a
	 * missing network entry, leaves it false.
	 */
	public boolean checkInternetStatus() {
		Boolean check = false;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobNetInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (networkInfo.isConnected()) {
				check = true;
			} else if (mobNetInfo.isConnected()) {
				check = true;

			} else {
				check = false;
			}

		} catch (Exception e) {
			System.out.println("MyService1 checkNetworkStatus error: "
					+ e.toString());
		}

		return check;
	}

}
