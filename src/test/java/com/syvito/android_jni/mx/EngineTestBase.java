package com.syvito.android_jni.mx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubGL;

/**
 * What the tests share: a content file in the engine stand-in's form, a setting as an app makes
 * one, the app's callback, the stand-in GL, and running the main looper's messages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected final LoggingCallback callback = new LoggingCallback();
	protected final GL10 gl = StubGL.create();

	protected MatrixEngineSetting setting(String content) throws IOException {
		File file = folder.newFile();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(content);
		}
		MatrixEngineSetting setting = new MatrixEngineSetting();
		setting.filename = file.getPath();
		setting.callback = callback;
		setting.tempPath = folder.newFolder().getPath();
		setting.appDocumentsPath = folder.newFolder().getPath();
		return setting;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A private field's value, for state that nothing else shows. */
	protected static Object field(Object owner, String name) throws ReflectiveOperationException {
		for (Class<?> c = owner.getClass();; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
