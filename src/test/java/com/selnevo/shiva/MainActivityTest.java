/*
 * Drives the app end to end under Robolectric: each test launches MainActivity through the
 * launcher intent, sometimes with a MODE or song-index extra, presses its buttons, and checks the
 * screen, the shared static MediaPlayer and the files written. Before each test a local HTTP
 * server serves one song from a temporary folder, a content provider under "media" records rows,
 * and AsyncTask work is queued in tasks instead of run. Tests then advance the main looper
 * (prepare, answerYes, runTasks) so preparation, dialogs and downloads finish in an order the test
 * picks.
 */
package com.selnevo.shiva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaStoreProvider;
import stubs.SongServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Every prepared player reports LENGTH ms, so 185000 ms is 3 min 5 s and shows as "3:05";
	 * BUFFERING is the preparation delay in ms that prepare() idles past.
	 */
	static final int LENGTH = 185000, BUFFERING = 100;

	/**
	 * Filled with 7s in startServices so a downloaded copy can be compared byte for byte.
	 */
	static final byte[] SONG = new byte[3000];
	/**
	 * TYPES, FLAGS, SET and SET_SAVED run parallel by item index of the tone dialog: 0 ringtone, 1
	 * notification, 2 alarm.
	 */
	static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
			RingtoneManager.TYPE_ALARM };
	static final String[] FLAGS = { MediaStore.Audio.Media.IS_RINGTONE,
			MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
	/**
	 * SET holds the toasts expected when the song was already saved, SET_SAVED those expected when
	 * it had to be downloaded first.
	 */
	static final int[] SET = { R.string.ring_set, R.string.sms_set, R.string.alarm_set };
	static final int[] SET_SAVED = { R.string.ring_set_saved, R.string.sms_set_saved, R.string.alarm_set_saved };

	/**
	 * Root of the served files; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	SongServer server;
	MediaStoreProvider mediaStore;
	/**
	 * Filled by the overridden executor; runTasks drains it.
	 */
	final List<Runnable> tasks = new ArrayList<>();

	@Before
	public void startServices() throws Exception {
		// The server has only the first song.
		Arrays.fill(SONG, (byte) 7);
		Files.write(new File(served.newFolder("bhjn", "Bhole_Nath"), "SHIV_SHANKAR_DAMROO.mp3").toPath(), SONG);
		// Listening on the port taken from Lists.domain_name lets the app's own song links reach
		// this server, which maps request paths to files under the folder root.
		server = new SongServer(served.getRoot(), URI.create(Lists.domain_name).getPort());
		// Inserts and deletes the app makes against the media store land here; assertTone reads
		// the rows back.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Downloads run when the test says, so that a cancel can come while one is under way.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	@After
	public void stopServer() {
		// Frees the port so the next test's server can bind it again.
		server.stop();
	}

	@Before
	public void resetPlayer() {
		// The app keeps its player state in statics, which outlive one test.
		MainActivity.mediaPlayer = null;
		// Chained assignments clear the static flags and indices that the previous test's player
		// left behind.
		MainActivity.player_init = MainActivity.player_pause = false;
		MainActivity.genre_index = MainActivity.currentSongIndex = MainActivity.currentPlaylist = 0;
		// The host's part: a device's player knows each track's length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, BUFFERING));
	}

	/**
	 * Builds the intent a device launcher would send; tests add MODE or song-index extras to it.
	 */
	static Intent launcher() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0);
		// Fails if the launcher entry resolves to an activity other than MainActivity.
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
		return intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
	}

	static MainActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume, so the player fragment and
		// its views exist on return.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * Moves the main-looper clock on by BUFFERING ms so the pending prepare completes and its
	 * listener runs.
	 */
	static void prepare() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BUFFERING));
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int image(MainActivity activity, int id) {
		// Returns the resource id the button's drawable was made from, so play, pause and focussed
		// icons can be told apart.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Runs queued tasks in order until none remain, including any queued while running, then idles
	 * the main looper so results posted there, such as toasts, take effect.
	 */
	void runTasks() {
		while (!tasks.isEmpty())
			tasks.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idling after the click lets the dialog's handler finish before the test checks anything.
	 */
	static void answerYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The app saves songs in a folder named by dir_name at the external storage root.
	 */
	static File folder() {
		return new File(Environment.getExternalStorageDirectory(),
				RuntimeEnvironment.getApplication().getString(R.string.dir_name));
	}

	/**
	 * Saved file name of the given song in list 0.
	 */
	static File saved(int song) {
		return new File(folder(), Lists.audio_save_name[0][song]);
	}

	/**
	 * Expected toast text: the message, followed by the folder name when withFolder is true.
	 */
	static String toast(MainActivity activity, int id, boolean withFolder) {
		return activity.getString(id) + (withFolder ? activity.getString(R.string.dir_name) : "");
	}

	/**
	 * Checks that the default tone of TYPES[which] is a media-store row whose _data is saved song
	 * 0 and whose FLAGS[which] column is true.
	 */
	void assertTone(MainActivity activity, int which) {
		Uri tone = RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[which]);
		ContentValues row = mediaStore.rows.get(ContentUris.parseId(tone));
		assertEquals(saved(0).getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(FLAGS[which]));
	}

	@Test
	public void launcherStreamsTheFirstSong() {
		MainActivity activity = start(launcher());
		MediaPlayer player = MainActivity.mediaPlayer;
		// With no extras both genre and song index default to 0, so genre1's image and song1's
		// title show.
		assertEquals(R.drawable.genre1, shadowOf(((ImageView) activity.findViewById(R.id.image_disp)).getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.song1), text(activity, R.id.aarti_title));
		assertEquals(DataSource.toDataSource(Lists.audio_links[0][0]), shadowOf(player).getDataSource());
		// The buffering spinner stays visible until preparation finishes.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.prog_bar_buffering).getVisibility());
		prepare();
		assertTrue(player.isPlaying());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.prog_bar_buffering).getVisibility());
		// LENGTH of 185000 ms formats as 3 minutes 5 seconds.
		assertEquals("3:05", text(activity, R.id.end_text));
	}

	@Test
	public void playPausesAndResumes() {
		MainActivity activity = start(launcher());
		prepare();
		click(activity, R.id.play_stop);
		assertFalse(MainActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play, image(activity, R.id.play_stop));
		click(activity, R.id.play_stop);
		assertTrue(MainActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, image(activity, R.id.play_stop));
	}

	@Test
	public void previousAndNextWrapAtTheEndsOfTheList() {
		MainActivity activity = start(launcher());
		prepare();
		// From song 0, previous wraps to index 16, the last of list 0; next then wraps back to 0.
		click(activity, R.id.previous);
		assertEquals(activity.getString(R.string.song17), text(activity, R.id.aarti_title));
		assertEquals(DataSource.toDataSource(Lists.audio_links[0][16]), shadowOf(MainActivity.mediaPlayer).getDataSource());
		click(activity, R.id.next);
		assertEquals(activity.getString(R.string.song1), text(activity, R.id.aarti_title));
		assertEquals(DataSource.toDataSource(Lists.audio_links[0][0]), shadowOf(MainActivity.mediaPlayer).getDataSource());
	}

	@Test
	public void timeShowsHoursOnlyWhenThereAreAnyAndPadsSeconds() {
		MediaplayerFragment player = (MediaplayerFragment) start(launcher()).getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		// 5000 ms is "0:05", 65000 ms is "1:05", and 3725000 ms is 1 h 2 min 5 s, shown as
		// "1:2:05" with minutes unpadded.
		assertEquals("0:05", player.time_format(5000));
		assertEquals("1:05", player.time_format(65000));
		assertEquals("1:2:05", player.time_format(3725000));
	}

	@Test
	public void downloadSavesTheServedSong() throws Exception {
		MainActivity activity = start(launcher());
		click(activity, R.id.download);
		answerYes();
		// Confirming queues the download, so the progress bar shows before runTasks lets it run.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
		runTasks();
		assertArrayEquals(SONG, Files.readAllBytes(saved(0).toPath()));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
		assertEquals(toast(activity, R.string.dwnld_comp, true), ShadowToast.getTextOfLatestToast());
		// The next press offers a new download, which finds the song saved.
		click(activity, R.id.download);
		assertEquals(activity.getString(R.string.dialog_dwnld),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answerYes();
		assertEquals(toast(activity, R.string.file_exists, true), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledOrFailedDownloadLeavesNoFile() {
		MainActivity activity = start(launcher());
		click(activity, R.id.download);
		answerYes();
		// A second press and yes while the first download is still queued cancels it, so when it
		// runs it ends with the cancelled toast and no file.
		click(activity, R.id.download);
		answerYes();
		runTasks();
		assertFalse(saved(0).exists());
		assertEquals(toast(activity, R.string.cancelled, false), ShadowToast.getTextOfLatestToast());

		// Song 1 is not served, so its download gets a 404 and must report err_saved without
		// leaving a file.
		click(activity, R.id.next);
		click(activity, R.id.download);
		answerYes();
		runTasks();
		assertFalse(saved(1).exists());
		assertEquals(toast(activity, R.string.err_saved, false), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsSetsASavedSongAtOnce() throws Exception {
		MainActivity activity = start(launcher());
		// Putting song 0's file in place lets each tone be set without a download.
		saved(0).getParentFile().mkdirs();
		Files.write(saved(0).toPath(), SONG);
		for (int which = 0; which < 3; which++) {
			click(activity, R.id.ringtone);
			// Item which picks ringtone, notification or alarm, matching TYPES.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
			assertTone(activity, which);
			assertEquals(toast(activity, SET[which], false), ShadowToast.getTextOfLatestToast());
		}
		// Each setting replaces the song's row.
		assertEquals(1, mediaStore.rows.size());
	}

	@Test
	public void setAsDownloadsAnUnsavedSongFirst() {
		MainActivity activity = start(launcher());
		for (int which = 0; which < 3; which++) {
			// Deleting the file each round forces every choice to download first, so the tone is
			// only set once the task has run.
			saved(0).delete();
			click(activity, R.id.ringtone);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
			runTasks();
			assertTone(activity, which);
			assertEquals(toast(activity, SET_SAVED[which], true), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void savedSongsPlayByFileNameSkippingOtherFiles() throws Exception {
		folder().mkdirs();
		for (File file : new File[] { saved(0), saved(1), new File(folder(), "cover.jpg") })
			Files.write(file.toPath(), SONG);
		// File.list has no fixed order, so the start index is looked up instead of assumed.
		int first = Arrays.asList(folder().list()).indexOf(saved(0).getName());
		// MODE 2 plays the saved files, and aud_index is a position in the folder listing.
		MainActivity activity = start(launcher().putExtra("MODE", 2).putExtra(MediaplayerFragment.ARG_aud_index, first));
		assertEquals(saved(0).getName(), text(activity, R.id.aarti_title));
		assertEquals(DataSource.toDataSource(saved(0).getPath()), shadowOf(MainActivity.mediaPlayer).getDataSource());
		// Saved songs need no download, so the button is hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.download).getVisibility());
		// Going round the three files passes the one that is not a song, whatever their order.
		click(activity, R.id.next);
		assertEquals(DataSource.toDataSource(saved(1).getPath()), shadowOf(MainActivity.mediaPlayer).getDataSource());
		click(activity, R.id.next);
		assertEquals(saved(0).getName(), text(activity, R.id.aarti_title));
		// Reopened, the player goes on through the saved files.
		MainActivity reopened = start(launcher().putExtra("MODE", 3));
		click(reopened, R.id.next);
		assertEquals(DataSource.toDataSource(saved(1).getPath()), shadowOf(MainActivity.mediaPlayer).getDataSource());
	}

	@Test
	public void reopeningShowsTheLoadedSongWithoutRestartingIt() {
		MainActivity activity = start(launcher());
		prepare();
		click(activity, R.id.next);
		prepare();
		click(activity, R.id.play_stop);
		// Reopening in MODE 3 must show song2 while leaving the paused player paused, with the
		// play icon.
		MainActivity reopened = start(launcher().putExtra("MODE", 3));
		assertEquals(reopened.getString(R.string.song2), text(reopened, R.id.aarti_title));
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(MainActivity.mediaPlayer).getState());
		assertEquals(R.drawable.play, image(reopened, R.id.play_stop));
	}

	@Test
	public void repeatAndShuffleToggleAndAreKept() {
		MainActivity activity = start(launcher());
		click(activity, R.id.repeat);
		click(activity, R.id.shuffle);
		assertEquals(R.drawable.repeat_focussed, image(activity, R.id.repeat));
		assertEquals(R.drawable.shuffle_focussed, image(activity, R.id.shuffle));
		MainActivity reopened = start(launcher().putExtra("MODE", 3));
		assertEquals(R.drawable.repeat_focussed, image(reopened, R.id.repeat));
		assertEquals(R.drawable.shuffle_focussed, image(reopened, R.id.shuffle));
		// A second click turns repeat back off.
		click(reopened, R.id.repeat);
		assertEquals(R.drawable.repeat, image(reopened, R.id.repeat));
	}

	/**
	 * Prepares the player, then checks it plays the given index of list 0 and the title matches.
	 */
	void assertPlays(MainActivity activity, int song) {
		prepare();
		assertTrue(MainActivity.mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(Lists.audio_links[0][song]), shadowOf(MainActivity.mediaPlayer).getDataSource());
		assertEquals(activity.getString(Lists.audio_display[0][song]), text(activity, R.id.aarti_title));
	}

	@Test
	public void songEndPlaysTheNextTheSameOrARandomOne() {
		// Starting at index 16, the last song, a completion with neither repeat nor shuffle wraps
		// to 0.
		MainActivity activity = start(launcher().putExtra(MediaplayerFragment.ARG_aud_index, 16));
		prepare();
		shadowOf(MainActivity.mediaPlayer).invokeCompletionListener();
		assertPlays(activity, 0);
		// With repeat on, the completion replays song 0.
		click(activity, R.id.repeat);
		shadowOf(MainActivity.mediaPlayer).invokeCompletionListener();
		assertPlays(activity, 0);
		click(activity, R.id.repeat);
		click(activity, R.id.shuffle);
		Set<Integer> picked = new HashSet<>();
		// With shuffle on, 20 completions must reach more than one index, and each pick must be
		// the one loaded and shown.
		for (int i = 0; i < 20; i++) {
			shadowOf(MainActivity.mediaPlayer).invokeCompletionListener();
			picked.add(MainActivity.currentSongIndex);
			assertPlays(activity, MainActivity.currentSongIndex);
		}
		assertTrue(picked.size() > 1);
	}

	@Test
	public void withoutNetworkPlayAndDownloadStartNothing() {
		ConnectivityManager networks = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected before launch so the app's connectivity check
		// fails.
		for (NetworkInfo network : networks.getAllNetworkInfo())
			shadowOf(networks).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		MainActivity activity = start(launcher());
		// Clears toasts from launch so only the click's toast is checked.
		ShadowToast.reset();
		click(activity, R.id.play_stop);
		assertEquals(toast(activity, R.string.net_err, false), ShadowToast.getTextOfLatestToast());
		// No data source means playback never started.
		assertNull(shadowOf(MainActivity.mediaPlayer).getDataSource());
		ShadowToast.reset();
		click(activity, R.id.download);
		answerYes();
		assertEquals(toast(activity, R.string.net_err, false), ShadowToast.getTextOfLatestToast());
		// No download task was queued.
		assertTrue(tasks.isEmpty());
	}
}
