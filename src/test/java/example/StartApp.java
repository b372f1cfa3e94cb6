package example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selravia.mcu.Login;
import com.selravia.mcu.MyIntentService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.VideoServer;

/**
 * Starts the app as a phone would, with Robolectric as the host: the stand-in video server on loopback,
 * MCUApplication, then the launcher activity Login. The host's part: it runs the service the app starts,
 * lets the main looper run, and leaves a picture of the screen and its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		VideoServer server = new VideoServer();
		server.start();
		System.setProperty("mcu.server.list.url", server.getCityListUrl());
		try {
			Activity login = Robolectric.buildActivity(Login.class).setup().get();
			// Only the first started service is taken; handleIntent runs it on this thread before
			// the looper is drained.
			Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null) {
				Robolectric.buildIntentService(MyIntentService.class, service).create().handleIntent();
			}
			// Runs what the activity and the service posted to the main thread, so the screen
			// drawn below reflects their results.
			ShadowLooper.idleMainLooper();

			show(login.getWindow().getDecorView(), "login");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				show(dialog.getWindow().getDecorView(), "dialog");
			}
		} finally {
			server.stop();
		}
	}

	private static void show(View root, String name) throws Exception {
		// Width is fixed at 480 and height capped at 800. The bitmap takes the measured height,
		// and a measured height of 0 would make createBitmap throw.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, 480, root.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(480, root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start/" + name + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + png.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped along with all its children, so only texts a user
		// could see are printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
