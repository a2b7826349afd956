package com.syvito.android_jni.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadow.api.Shadow;

public class MatrixEngineJniLibTest extends EngineTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	private MatrixEngineSetting setting;
	private HttpServer server;
	private final List<String> serverSaw = new ArrayList<String>();

	@Before
	public void setUp() throws IOException {
		setting = setting("480 320 3");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The engine as the wallpaper builds it, with the application as context and owner. */
	private RecordingJniLib engine() {
		return new RecordingJniLib(app, app, setting);
	}

	private static byte[] sjis(String text) {
		return text.getBytes(Charset.forName("Shift_JIS"));
	}

	private static void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void soundPlaysPausesSeeksLoopsAndEnds() throws Exception {
		RecordingJniLib engine = engine();
		assertNull(engine.soundOpen(sjis(folder.getRoot() + "/missing.wav")));
		Object player = engine.soundOpen(sjis(folder.newFile("shot.wav").getPath()));

		engine.soundPlay(player);
		idle();
		assertTrue(engine.soundGetPlaying(player));
		engine.soundPause(player);
		assertFalse(engine.soundGetPlaying(player));
		engine.soundPause(player);
		assertTrue(engine.soundGetPlaying(player));
		engine.soundPauseOnly(player);
		engine.soundPauseOnly(player);
		assertFalse(engine.soundGetPlaying(player));

		MediaPlayer mp = (MediaPlayer) field(player, "mp");
		engine.soundSeek(player, 400);
		engine.soundSetLoop(player, true);
		engine.soundSetVolume(player, 0.5f);
		idle();
		assertEquals(400, mp.getCurrentPosition());
		assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0);
		engine.soundPause(player);
		idleFor(2000);
		assertTrue(engine.soundGetPlaying(player));
		assertFalse(engine.soundGetPlayEnd(player));

		engine.soundSetLoop(player, false);
		engine.soundStop(player);
		assertFalse(engine.soundGetPlaying(player));
		engine.soundPlay(player);
		idleFor(2000);
		assertTrue(engine.soundGetPlayEnd(player));
		engine.soundClearPlayEnd(player);
		assertFalse(engine.soundGetPlayEnd(player));

		engine.soundClose(player);
		assertFalse(engine.soundGetPlaying(player));
		assertFalse(((List<?>) field(engine, "mpList")).contains(player));
	}

	/** Records the calls that reach a pool's streams; each play gets stream 41. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		final List<String> calls = new ArrayList<String>();

		@Override
		@Implementation
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
			calls.add("play " + soundId + " loop " + loop);
			return 41;
		}

		@Implementation
		protected void stop(int streamId) {
			calls.add("stop " + streamId);
		}

		@Implementation
		protected void setLoop(int streamId, int loop) {
			calls.add("loop " + streamId + " " + loop);
		}

		@Implementation
		protected void _setVolume(int streamId, float left, float right) {
			calls.add("volume " + streamId + " " + left);
		}
	}

	@Test
	@Config(shadows = RecordingSoundPool.class)
	public void soundPoolTakesMediaPlayersAndIsRebuiltAfterPause() throws Exception {
		RecordingJniLib engine = engine();
		Object player = engine.soundOpen(sjis(folder.newFile("a.wav").getPath()));
		assertSame(player, engine.soundChangeToSoundPool(player));

		assertTrue(engine.soundCreateSoundPool(4));
		assertFalse(engine.soundCreateSoundPool(2));
		Object pooled = engine.soundChangeToSoundPool(player);
		assertTrue(pooled instanceof CustomSoundPool);
		assertSame(pooled, engine.soundChangeToSoundPool(pooled));
		engine.soundSetLoop(pooled, true);
		engine.soundPlay(pooled);
		engine.soundSetVolume(pooled, 0.5f);
		engine.soundStop(pooled);
		RecordingSoundPool pool = Shadow.extract(field(engine, "spool"));
		assertEquals("[loop 0 0, loop 0 -1, play 1 loop -1, volume 41 0.5, stop 41]", pool.calls.toString());

		engine.onPause();
		assertNull(field(engine, "spool"));
		engine.resumeSounds();
		assertNotNull(field(engine, "spool"));
		assertSame(field(engine, "spool"), field(pooled, "spool"));
		assertEquals(4, field(engine, "spoolMaxStreams"));

		engine.soundDeleteSoundPool();
		Object other = engine.soundOpen(sjis(folder.newFile("b.wav").getPath()));
		assertSame(other, engine.soundChangeToSoundPool(other));
	}

	private String startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			serverSaw.add(exchange.getRequestMethod() + " " + path + " " + read(exchange.getRequestBody()) + " " + auth);
			int code = path.equals("/bad") ? 400 : 200;
			if (path.equals("/auth") && auth == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"game\"");
				code = 401;
			}
			byte[] body = code == 200 ? "hello".getBytes() : new byte[0];
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString();
	}

	/** Runs one request to its end, and gives what reached the engine. */
	private List<String> request(String url, File out, byte[] post, int method) throws InterruptedException {
		RecordingJniLib engine = engine();
		Object http = engine.httpOpen(7, url.getBytes(), out.getPath().getBytes(), null, null, post, method, false);
		assertTrue(engine.httpConnect(http));
		for (int i = 0; i < 500 && !engine.calls.toString().contains("httpStatus 9"); i++) {
			Thread.sleep(10);
		}
		return engine.calls;
	}

	@Test
	public void httpGetWritesTheBodyAndReportsEachStage() throws Exception {
		File out = new File(folder.getRoot(), "out.txt");

		List<String> calls = request(startServer() + "/file", out, null, 1);

		assertEquals("hello", new String(Files.readAllBytes(out.toPath())));
		assertEquals("[httpStatus 3 0 0, httpStatus 4 0 5, httpStatus 6 0 5, httpStatus 7 0 5, httpStatus 7 5 5, "
				+ "httpResult 0, httpStatus 9 5 5]", calls.toString());
	}

	@Test
	public void httpReportsErrorsAndSendsPostsAndCredentials() throws Exception {
		String base = startServer();
		File out = new File(folder.getRoot(), "out.txt");

		assertTrue(request(base + "/bad", out, null, 1).contains("httpResult 400"));
		assertTrue(request(base + "/file", new File("/dev/full"), null, 1).contains("httpResult 4"));
		assertTrue(request(base + "/post", out, "score=10".getBytes(), 0).contains("httpResult 0"));
		String credentials = base.replace("http://", "http://player:secret@");
		assertTrue(request(credentials + "/auth", out, null, 1).contains("httpResult 0"));
		assertEquals(Arrays.asList("GET /bad  null", "GET /file  null", "POST /post score=10 null", "GET /auth  null",
				"GET /auth  Basic cGxheWVyOnNlY3JldA=="), serverSaw);

		assertNull(engine().httpOpen(7, "not a url".getBytes(), out.getPath().getBytes(), null, null, null, 1, false));
		assertEquals("http://game.test/stage/2.dat",
				new String(engine().httpCombineUrl("http://game.test/stage/1.dat".getBytes(), "2.dat".getBytes())));
		assertEquals("http://game.test/a", new String(engine().httpCombineUrl(null, "http://game.test/a".getBytes())));
	}

	private SensorManager sensors(int... types) {
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int type : types) {
			shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
		}
		setting.sensorManager = manager;
		return manager;
	}

	@Test
	public void sensorCommandsRegisterSensorsWhoseReadingsReachTheEngine() throws Exception {
		ShadowSensorManager manager = shadowOf(sensors(Sensor.TYPE_ACCELEROMETER));
		RecordingJniLib engine = engine();
		engine.mxeOpen(setting.filename, null);

		assertTrue(engine.embeddedSetState(MatrixEngineJniLib.ExCommand_AccelerometerSensor, 7));
		assertEquals(1, manager.getListeners().size());
		assertEquals(3, ((int[]) field(field(engine, "sensor"), "rates"))[0]);
		Sensor accelerometer = manager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 1, 2, 3 }).setAccuracy(2).build());
		assertEquals("[open, accelerometer 2 1.0 2.0 3.0]", engine.calls.toString());

		assertTrue(engine.embeddedSetState(MatrixEngineJniLib.ExCommand_AccelerometerSensor, 0));
		assertTrue(manager.getListeners().isEmpty());
	}

	@Test
	public void steadyOrientationReadingsGiveOneScreenOrientationChange() {
		ShadowSensorManager manager = shadowOf(sensors(Sensor.TYPE_ORIENTATION));
		RecordingJniLib engine = engine();
		engine.mxeOpen(setting.filename, null);
		engine.embeddedSetState(MatrixEngineJniLib.ExCommand_OrientationSensor, 2);

		Sensor orientation = manager.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
		for (int i = 0; i < 30; i++) {
			manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
					.setValues(new float[] { 0, 0, 0 }).build());
		}

		assertEquals("[open, screenOrientation 2]", engine.calls.toString());
	}

	@Test
	public void pauseAndResumeReRegisterSensorsUnlessTextureRestoreModeIs1() {
		ShadowSensorManager manager = shadowOf(sensors(Sensor.TYPE_LIGHT));
		int[] modes = { MatrixEngineSetting.TRM_DO_NOTHING, MatrixEngineSetting.TRM_CONTENTS_RELOAD };
		for (int mode : modes) {
			setting.textureRestoreMode = mode;
			RecordingJniLib engine = engine();
			engine.mxeOpen(setting.filename, null);
			engine.embeddedSetState(MatrixEngineJniLib.ExCommand_LightSensor, 2);

			engine.onPause();
			assertTrue(manager.getListeners().isEmpty());
			engine.onResume();
			assertEquals(mode == MatrixEngineSetting.TRM_DO_NOTHING ? 1 : 0, manager.getListeners().size());
			engine.mxeClose();
		}
	}

	@Test
	public void commandsFillTheDocumentsPathAndStartActivities() {
		RecordingJniLib engine = engine();
		byte[] path = setting.appDocumentsPath.getBytes();
		byte[] buffer = new byte[path.length + 8];
		assertEquals(path.length, engine.embeddedGetByteString(MatrixEngineJniLib.ExCommand_AppDocumentsPath, buffer));
		assertEquals(setting.appDocumentsPath, new String(buffer, 0, path.length));
		assertEquals(0, engine.embeddedGetByteString(MatrixEngineJniLib.ExCommand_AppDocumentsPath, new byte[path.length - 1]));

		assertTrue(engine.embeddedSetString(MatrixEngineJniLib.ExCommand_StartActivity,
				sjis("android.intent.action.MAIN com.example.game com.example.game.Menu")));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("android.intent.action.MAIN com.example.game/.Menu",
				started.getAction() + " " + started.getComponent().flattenToShortString());
		assertFalse(engine.embeddedSetString(MatrixEngineJniLib.ExCommand_StartActivity, sjis("android.intent.action.MAIN com.example.game")));
		assertNull(shadowOf(app).getNextStartedActivity());

		engine.urlExecute(sjis("http://game.test/help"));
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://game.test/help", started.getAction() + " " + started.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		shadowOf(app).checkActivities(true);
		engine.urlExecute(sjis("http://game.test/help"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void onlyCommandsFrom0x05000000To0x05800000ReachTheAppsCallback() {
		RecordingJniLib engine = engine();
		int[] ids = { 0x04ffffff, 0x05000000, 0x05800000, 0x05800001 };
		String[] expected = { "00000000", "11111111", "11111111", "00000000" };
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			String results = "" + (engine.embeddedGetState(id, new int[1]) ? 1 : 0) + (engine.embeddedSetState(id, 1) ? 1 : 0)
					+ engine.embeddedGetByteString(id, new byte[4]) + (engine.embeddedSetString(id, new byte[1]) ? 1 : 0)
					+ (engine.embeddedGetFloat(id, new float[1]) ? 1 : 0) + (engine.embeddedSetFloat(id, 1f) ? 1 : 0)
					+ engine.embeddedGetIntArray(id, new int[1]) + engine.embeddedSetIntArray(id, new int[1]);
			assertEquals(Integer.toHexString(id), expected[i], results);
		}
		assertEquals(16, callback.calls.size());
		assertEquals("getState 0x5000000", callback.calls.get(0));
		assertEquals("setIntArray 0x5800000", callback.calls.get(15));
	}

	@Test
	public void deleteTemporaryAllRemovesFilesButNotFolders() throws IOException {
		RecordingJniLib engine = engine();
		assertEquals(setting.tempPath, new String(engine.getTemporaryPath()));
		File file = new File(setting.tempPath, "a.tmp");
		File folder = new File(setting.tempPath, "sub");
		assertTrue(file.createNewFile() && folder.mkdir());

		engine.deleteTemporaryAll();

		assertFalse(file.exists());
		assertTrue(folder.exists());
	}

	@Test
	public void textRenderedToATextureIsRecordedForTheRedraw() throws Exception {
		RecordingJniLib engine = engine();
		engine.setGL(gl);
		byte[][] lines = { sjis("Stage 1") };
		assertEquals(0, engine.textReRenderToTexture(0));
		engine.textCreateRenderToTextureBackup(4);
		assertEquals(0, engine.textReRenderToTexture(1));
		Bitmap[] bitmaps = (Bitmap[]) field(engine, "bmpTable");

		int[][] sizes = { { 2000, 32 }, { 4, 32 }, { 48, 32 }, { 8, 48 } };
		for (int[] size : sizes) {
			engine.textRenderToTexture(1, 5, size[0], size[1], lines, false, 0, 0, 0xffffffff, 20, 24);
		}
		assertEquals(Arrays.asList(new Bitmap[64]), Arrays.asList(bitmaps));
		RenderToTextureData recorded = ((RenderToTextureData[]) field(engine, "renderToTextureBackup"))[1];
		assertEquals("8x48", recorded.texWidth + "x" + recorded.texHeight);

		engine.textRenderToTexture(2, 5, 64, 32, lines, false, 0, 0, 0xffffffff, 20, 24);
		assertNotNull(bitmaps[3 + 8 * 2]);
		bitmaps[3 + 8 * 2] = null;
		engine.textReRenderToTexture(2);
		assertNotNull(bitmaps[3 + 8 * 2]);
	}
}
