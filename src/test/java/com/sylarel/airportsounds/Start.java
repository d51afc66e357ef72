/*
 * Drives the app under Robolectric the way a launch would. device() lists the two services to
 * bind, and open() builds and sets up the launcher activity, lets that device settle and then lays
 * the window out at 480 by 800. list() and row() then read the row views of that laid-out list by
 * adapter position. The media player's duration provider is set before setup, so it is already in
 * place for any player the activity creates while it comes up.
 */
package com.sylarel.airportsounds;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would: the manifest's launcher activity, with the device's part done
 * by Device. It prints the screen's title and each row of its list and saves a screenshot at
 * target/screen.png. Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Opens the launcher activity, with the device running the services it starts and binds.
	 */
	static ActivityController<Audio236899> open(Device device) {
		Application app = RuntimeEnvironment.getApplication();
		// MediaPlayer is a shadow: each sound is taken to last three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The launch intent carries the action and category a launcher would send; the activity
		// class itself is fixed to Audio236899 by the next line.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Audio236899> controller = Robolectric.buildActivity(Audio236899.class, launch).setup();
		// Settling only after setup() matters: the services are started and bound while the
		// activity is created, started and resumed.
		device.settle();
		// The list only has row views to read once it has been measured and laid out.
		layOut(controller.get());
		return controller;
	}

	/**
	 * The device, with the two services that the screen binds.
	 */
	static Device device() {
		Application app = RuntimeEnvironment.getApplication();
		return new Device()
				.bind(new Intent("com.sylarel.airportsounds.audio.action.START", null, app, AudioService.class))
				.bind(new Intent(app, AudioCacheService.class));
	}

	static void layOut(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force the 480 by 800 size whatever the views ask for; start() draws into a
		// bitmap of the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	static ListView list(Activity activity) {
		return (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
	}

	static String row(Activity activity, int position) {
		// getChildAt counts only the row views shown, so the first visible position is subtracted:
		// position 5 with row 3 at the top gives child 2.
		View row = list(activity).getChildAt(position - list(activity).getFirstVisiblePosition());
		return ((TextView) row.findViewById(R.id.title)).getText() + " - " + ((TextView) row.findViewById(R.id.description)).getText();
	}

	@Test
	public void start() throws Exception {
		Audio236899 activity = open(device()).get();
		System.out.println(activity.getTitle());
		// getChildCount is the number of rows laid out within the 800-pixel height, not the
		// adapter's item count.
		for (int i = 0; i < list(activity).getChildCount(); i++) {
			System.out.println(row(activity, i));
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		activity.getWindow().getDecorView().draw(new Canvas(bitmap));
		// The path is relative to the working directory, which is the project root when Maven runs
		// the test.
		try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
