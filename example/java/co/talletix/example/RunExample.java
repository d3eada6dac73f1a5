/*
 * Runs the example app against a local RewardsServer. The server's base URL goes into the
 * "talletix.server" system property, which NetworkConnection reads to redirect API calls. That
 * property must be set before the activity is built and sends its first request. The polling loop
 * then gives the SDK up to 30 seconds to show a dialog before the status and texts are printed,
 * and the server is stopped on every exit path.
 */
package co.talletix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.talletix.android.sdk.Talletix;
import co.talletix.stubs.RewardsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the rewards server stand-in and the example app under Robolectric, waits for the ribbon,
 * then prints the SDK's status and the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		RewardsServer server = new RewardsServer(RewardsServer.loadData(), 0);
		server.start();
		System.setProperty("talletix.server", server.getBaseUrl());
		try {
			ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			Dialog ribbon = null;
			for (long end = System.currentTimeMillis() + 30000; ribbon == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
				// Robolectric's main looper runs queued work only when idled, so the main-thread
				// callbacks that RequestManager posts, and the dialog they lead to, appear only
				// here.
				shadowOf(Looper.getMainLooper()).idle();
				ribbon = ShadowDialog.getLatestDialog();
			}
			System.out.println("Talletix status: " + Talletix.getInstance(activity).getStatus()
					+ " (1 idle, 2 fetching, 3 preloaded, 4 displaying)");
			if (ribbon == null) {
				System.out.println("No ribbon was shown.");
				return;
			}
			System.out.println("Texts on screen:");
			printTexts(ribbon.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	/**
	 * Depth-first walk: a view prints only if it is a shown TextView, and every ViewGroup recurses
	 * into each child.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
