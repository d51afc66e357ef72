package com.sylarel.airportsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's part that Robolectric leaves out: one instance of each service, its binder handed
 * to bindService, each started intent delivered to onStartCommand, and the loopers run until the
 * work they queue is done.
 */
final class Device {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	/**
	 * The services named here are created at once, so that a bindService call finds their binder.
	 */
	@SafeVarargs
	Device(Class<? extends Service>... bound) {
		for (Class<? extends Service> cls : bound) {
			service(cls);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		ServiceController<T> controller = (ServiceController<T>) services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls, controller);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
					controller.get().onBind(new Intent(app, cls)));
		}
		return controller.get();
	}

	/**
	 * Delivers started intents and runs every looper until a few rounds in a row find nothing to
	 * do, or ten seconds pass. The short sleeps give AsyncTask threads time to finish.
	 */
	void settle() {
		long end = System.currentTimeMillis() + 10000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
			boolean worked = false;
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; worked = true) {
				try {
					Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(cls);
					services.get(cls).withIntent(intent).startCommand(0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				ShadowLooper shadow = shadowOf(looper);
				if (!shadow.isIdle()) {
					worked = true;
					shadow.idle();
				}
			}
			if (worked) {
				quiet = 0;
			} else {
				quiet++;
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
