/*
 * Launches Audio537775 from the package's launch intent under Robolectric with native graphics,
 * runs by hand each service the activity starts, then prints the visible text tree and writes a
 * PNG of the window to target/Audio537775.png. Services are created lazily through the services
 * map, one instance per class. The bind intents for AudioService and AudioCacheService are
 * registered with Host before launch and skipped when they show up again in the started-service
 * queue.
 */
package com.fensanex.zouhair_bahaoui;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (mvn -q -Pstart test): launches Audio537775 as the launcher would, with Robolectric
 * as the host, prints what the screen shows and writes target/Audio537775.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The host's decoder: every source opens, as a device's would for the shipped tones.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Any source opens with a 1000 ms duration and no preparation delay.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// The host's part: the services that the activity binds answer with their binders, and
		// the services it starts run, one instance each, as Android runs them.
		Application app = RuntimeEnvironment.getApplication();
		// filterEquals below compares action, data, type, component and categories, so this bind
		// intent must match the one the activity sends.
		Intent bindAudio = new Intent("com.fensanex.zouhair_bahaoui.audio.action.START", null, app, AudioService.class);
		Intent bindCache = new Intent(app, AudioCacheService.class);
		Host.bind(bindAudio, service(AudioService.class));
		Host.bind(bindCache, service(AudioCacheService.class));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Audio537775 activity = Robolectric.buildActivity(Audio537775.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Runs until the queue is empty; a service started while another is handled is queued and
		// handled in a later pass.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.filterEquals(bindAudio) || started.filterEquals(bindCache)) {
				continue; // the host lists binds with the starts
			}
			Service service = service(Class.forName(started.getComponent().getClassName()));
			// onHandleIntent is protected, so it is called through reflection, synchronously;
			// getDeclaredMethod only finds it when the concrete class itself declares it.
			if (service instanceof IntentService) {
				java.lang.reflect.Method onHandleIntent =
						service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(service, started);
			} else {
				// Other services get onStartCommand with flags 0 and start id 1.
				service.onStartCommand(started, 0, 1);
			}
			// Drained after each service so its posted work settles before the next intent.
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		print(root, "");
		// The bitmap has the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/Audio537775.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window: target/Audio537775.png");
	}

	/**
	 * One service per class, so later starts of the same class reach the same instance.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();

	private Service service(Class<?> type) {
		if (!services.containsKey(type)) {
			services.put(type, (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get());
		}
		return services.get(type);
	}

	/**
	 * Skips an invisible view and its whole subtree; each level indents its children two more
	 * spaces.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// A TextView with text prints as its resource entry name and text, or just the text
			// when it has no id.
			String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(indent + id + ": " + ((TextView) view).getText());
		} else if (view.getId() != View.NO_ID && view.getContentDescription() != null) {
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
