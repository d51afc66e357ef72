/*
 * Test helper that plays the system's part around services under Robolectric. Tests create it with
 * the services they use, start intents through the application, and call settle before asserting;
 * bind must come before the code under test calls bindService.
 */
package com.sylarel.airportsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The device's part that Robolectric leaves out: one instance of each service, its binder handed
 * to bindService, each started intent delivered to onStartCommand, and the loopers run until the
 * work they queue is done.
 */
final class Device {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * FilterComparison compares intents by action, data, type, class, package and categories while
	 * ignoring extras, so it can serve as a set key.
	 */
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	/**
	 * Grows by one per delivered intent, giving each onStartCommand a distinct start id.
	 */
	private int startId;

	/**
	 * The services named here are created at once.
	 */
	@SafeVarargs
	Device(Class<? extends Service>... services) {
		for (Class<? extends Service> cls : services) {
			service(cls);
		}
	}

	/**
	 * A bindService call with this intent gets the binder of the service it names.
	 */
	Device bind(Intent intent) {
		bindIntents.add(new Intent.FilterComparison(intent));
		// The service is created on demand, and its onBind result is what the shadow returns to
		// bindService for this intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controllerFor(intent).get().onBind(intent));
		return this;
	}

	private ServiceController<? extends Service> controllerFor(Intent intent) {
		try {
			// The intent must name its component explicitly; an unknown class fails the test with
			// an AssertionError.
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(cls);
			return services.get(cls);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		ServiceController<T> controller = (ServiceController<T>) services.get(cls);
		if (controller == null) {
			// create runs onCreate once; later calls return the same instance.
			controller = Robolectric.buildService(cls).create();
			services.put(cls, controller);
		}
		return controller.get();
	}

	/**
	 * Delivers started intents and runs every looper until a few rounds in a row find nothing to
	 * do, or ten seconds pass. The short sleeps give AsyncTask threads time to finish.
	 */
	void settle() {
		long end = System.currentTimeMillis() + 10000;
		// A round counts as quiet when it delivers nothing and finds every looper idle; three
		// quiet rounds in a row, each followed by a 30 ms sleep, end the wait.
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
			boolean worked = false;
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; worked = true) {
				// Robolectric queues a bind intent as started too; binding starts no service.
				if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
					// Flags are 0, and ids count up across all services.
					controllerFor(intent).withIntent(intent).startCommand(0, ++startId);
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
