/*
 * Robolectric tests of AppActivity's launch, recording and playback. They reuse IYouPayTest's
 * waitFor so that work on other threads can finish while the main looper is idled. Recording reads
 * from a ShadowAudioRecord source that makes a two-channel 440 Hz tone at 8000 frames a second.
 * The checks read the written WAV header and the first MP3 frame header field by field.
 */
package org.cocos2dx.javascript;

import static com.welmeto.iyoupay.IYouPayTest.waitFor;
import static com.welmeto.iyoupay.IYouPayTest.waitForAppInit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	/** also the README's start: AppActivity through the manifest's launcher intent */
	@Test
	public void launcherIntentStartsAppActivityWhichInitsPaySdk() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The intent comes from the manifest's launcher entry, so this fails if AppActivity stops
		// being launched from it or the pay SDK init no longer answers 0.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("launcher intent: " + launch);
		Activity app = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("started " + app.getClass().getName() + ", waiting for the pay SDK's init");
		waitForAppInit();
	}

	@Test
	public void recordingGivesWavWithHeaderAndMp3() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		double[] phase = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Each 4-byte frame holds the same 16-bit sample, low byte first, in both
				// channels. The phase advances 2π·440/8000 per frame, giving a 440 Hz tone of
				// amplitude 8000, and a trailing partial frame is left untouched.
				for (int i = offset; i + 3 < offset + size; i += 4, phase[0] += 2 * Math.PI * 440 / 8000) {
					short s = (short) (8000 * Math.sin(phase[0]));
					data[i] = data[i + 2] = (byte) s;
					data[i + 1] = data[i + 3] = (byte) (s >> 8);
				}
				try {
					// For example, a 3200-byte read sleeps 100 ms, the time of the 800 frames it
					// holds.
					Thread.sleep(size / 32); // 8000 frames of 4 bytes a second
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the reading thread can still see it.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice/clip").getPath();
		AppActivity.startRecord(path);
		// Half a second is about 16000 bytes at the source's pace.
		Thread.sleep(500);
		AppActivity.stopRecord();

		File raw = new File(path + ".raw"), wav = new File(path + ".wav"), mp3 = new File(path + ".mp3");
		// The WAV must be exactly the .raw PCM plus a 44-byte header, while the MP3 only has to be
		// non-empty.
		waitFor(() -> wav.length() == raw.length() + 44 && mp3.length() > 0);
		ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(Files.readAllBytes(wav.toPath()), 0, 4, "US-ASCII"));
		// The RIFF size at offset 4 excludes the 8 bytes of the tag and the size itself. Offset 22
		// holds the channels, 24 the sample rate and 40 the data length.
		assertEquals(wav.length() - 8, header.getInt(4));
		assertEquals(2, header.getShort(22));
		assertEquals(8000, header.getInt(24));
		assertEquals(raw.length(), header.getInt(40));
		assertTrue(raw.length() > 0);

		byte[] frame = Files.readAllBytes(mp3.toPath());
		assertEquals(0xff, frame[0] & 0xff);
		assertEquals(0xe0, frame[1] & 0xe0); // frame sync
		assertEquals(0, (frame[1] >> 3) & 3); // MPEG 2.5, whose rate index 2 is 8000 Hz
		assertEquals(1, (frame[1] >> 1) & 3); // layer III
		// Bits 3-2 of the third byte hold that rate index.
		assertEquals(2, (frame[2] >> 2) & 3);
		assertTrue(((frame[3] >> 6) & 3) != 3); // two channels, not mono
	}

	@Test
	public void recordingFailuresNeitherRecordNorCrash() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice");
		AudioRecorder recorder = new AudioRecorder();
		recorder.setmPath(new File(dir, "clip").getPath());
		// With external storage not mounted, start throws before the voice directory is made.
		assertThrows(IOException.class, recorder::start); // no SD card
		assertFalse(dir.exists());

		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions from any thread instead of letting them end the run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// A directory sitting where clip.raw should go means the raw file can't be created.
			// The test then checks that neither start nor stop lets an exception escape on any
			// thread.
			assertTrue(new File(dir, "clip.raw/other").mkdirs()); // the raw file can't be made
			AppActivity.startRecord(new File(dir, "clip").getPath());
			Thread.sleep(300);
			AppActivity.stopRecord();
			Thread.sleep(300);
			assertEquals(List.of(), crashes);
		} finally {
			// Puts the earlier handler back so later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void playbackEndReachesScripts() throws Exception {
		Robolectric.setupActivity(AppActivity.class);
		String clip = "/sdcard/voice/clip.mp3";
		// Registers 400 ms of fake media with no preparation delay at this path. Idling for a
		// second lets playback complete and finishPlay log a script whose key is the path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(400, 0));
		AppActivity.playAudio(clip);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream()
				.anyMatch(log -> log.msg.contains("'" + clip + "'")));
	}
}
