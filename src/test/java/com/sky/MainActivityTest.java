/*
 * Robolectric tests of MainActivity's startup. On a first start it unpacks the bundled assets to
 * external storage behind a progress dialog, shows a toast and starts Main on the image. If
 * unpacking fails, it shows a failure toast, leaves no image and finishes. If the image already
 * exists, it starts Main at once. The helpers run the main looper until background work is done,
 * check the started intent and compare copied files with their assets byte for byte.
 */
package com.sky;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	File storage = Environment.getExternalStorageDirectory();
	/**
	 * Path where the tests expect the activity to put the image and where they look for it.
	 */
	File iso = new File(storage, "Android/obb/com.sky/layxj.iso");

	@Before
	public void deviceStorage() {
		new File(storage, "Android").mkdirs();
	}

	void idleUntil(BooleanSupplier done) throws Exception {
		// Waits at most 500 rounds of about 10 ms, so roughly five seconds. On timeout it returns
		// without failing, and the caller's assertions report the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Gives work on other threads time to move on before the looper runs its posted tasks
			// again.
			Thread.sleep(10);
		}
	}

	void assertGameOpened(MainActivity activity) throws Exception {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(iso.getPath(), intent.getDataString());
		assertEquals("1", intent.getStringExtra("flag"));
		// The started intent must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(activity.isFinishing());
	}

	void assertCopied(MainActivity activity, String asset, File file) throws Exception {
		try (InputStream in = activity.getAssets().open(asset)) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void firstStartUnpacksTheDataPackThenOpensTheGame() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("正在解压数据包", shadowOf(dialog).getTitle());
		assertGameOpened(activity);
		assertFalse(dialog.isShowing());
		assertEquals("数据包解压完成,祝您游戏愉快！", ShadowToast.getTextOfLatestToast());
		assertCopied(activity, "layxj.iso", iso);
		assertCopied(activity, "PSP/DATA.BIN", new File(storage, "PSP/DATA.BIN"));
	}

	@Test
	public void firstStartThatFailsToUnpackKeepsNoImageAndOpensNoGame() throws Exception {
		// A plain file named PSP means no PSP directory can be made there, so copying PSP/DATA.BIN
		// fails. The test then expects that the partly written image has been deleted.
		new File(storage, "PSP").createNewFile();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		idleUntil(activity::isFinishing);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("数据包解压失败", ShadowToast.getTextOfLatestToast());
		assertFalse(iso.exists());
	}

	@Test
	public void laterStartOpensTheGameAtOnce() throws Exception {
		iso.getParentFile().mkdirs();
		iso.createNewFile();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// No dialog means the unpack step was skipped entirely.
		assertNull(ShadowDialog.getLatestDialog());
		// The game is already started when setup returns, with no looper idling in between.
		assertNotNull(shadowOf(activity).peekNextStartedActivity());
		assertGameOpened(activity);
		// A length of zero shows the existing empty image was kept, not overwritten by the asset.
		assertEquals(0, iso.length());
		assertFalse(new File(storage, "PSP").exists());
	}
}
