package com.lanravex.zft;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android that Robolectric leaves out: it creates the app's services, hands their
 * binders to bindService, and delivers the intents that the app starts services with, until the
 * app is idle.
 */
public class Host {
	private final Application app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	public Host(Application app) {
		this.app = app;
		// A new process: no receivers of an earlier run's app are left.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The screen binds with the start action, or with the play action once the binding was lost.
		bindable(AudioService.class, "com.lanravex.zft.audio.action.START");
		bindable(AudioService.class, "com.lanravex.zft.audio.action.PLAY");
		// A device decodes the tracks; Robolectric's MediaPlayer plays only the sources it is told
		// of. Every asset (opened as a file descriptor) and the stand-in server's remote track play
		// for two seconds, as the shipped tones do, and its live stream for an hour.
		// An asset's descriptor is known by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try {
			for (String name : app.getAssets().list(Playlist.DEFAULT_FOLDER))
				media(assetSource(app, Playlist.DEFAULT_FOLDER + "/" + name), 2000);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		media(app.getString(R.string.remote_track_url), 2000);
		media(app.getString(R.string.live_stream_url), 3600000);
	}

	static String assetSource(Application app, String path) throws IOException {
		try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
			return "asset@" + afd.getStartOffset();
		}
	}

	private static void media(String source, int durationMillis) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
				new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
	}

	/**
	 * Launches the screen as Android launches a launcher activity, then runs until idle.
	 */
	public ActivityController<Audio548608> launch(Intent intent) {
		ActivityController<Audio548608> controller = Robolectric.buildActivity(Audio548608.class, intent);
		controller.setup().visible();
		run();
		return controller;
	}

	public <S extends Service> S service(Class<S> serviceClass) {
		return serviceClass.cast(controller(serviceClass).get());
	}

	private void bindable(Class<? extends Service> serviceClass, String action) {
		Intent intent = new Intent(action, null, app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), controller(serviceClass).get().onBind(intent));
	}

	private ServiceController<? extends Service> controller(Class<? extends Service> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass.getName(), controller);
		}
		return controller;
	}

	/**
	 * Delivers started intents and runs the main looper and the services' worker threads until
	 * nothing is left to do. An IntentService that stopped itself once its work was done is
	 * destroyed, as Android does; the next intent creates it anew.
	 */
	@SuppressWarnings("unchecked")
	public void run() {
		ShadowApplication shadowApp = shadowOf(app);
		for (int round = 0; round < 100; round++) {
			boolean delivered = false;
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				delivered = true;
				try {
					Class<? extends Service> serviceClass =
							(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
					controller(serviceClass).withIntent(intent).startCommand(0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			for (ServiceController<? extends Service> controller : services.values().toArray(new ServiceController[0])) {
				Service service = controller.get();
				if (service instanceof IntentService) {
					Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
					if (!shadowOf(looper).isPaused())
						shadowOf(looper).idle();
					shadowOf(Looper.getMainLooper()).idle();
					if (shadowOf(service).isStoppedBySelf() && !shadowOf(looper).isPaused()) {
						controller.destroy();
						services.remove(service.getClass().getName());
					}
				}
			}
			if (!delivered && shadowApp.peekNextStartedService() == null)
				return;
		}
	}
}
