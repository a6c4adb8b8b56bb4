package com.fensanex.zouhair_bahaoui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Android plays and Robolectric leaves to the test: the services that
 * Audio537775 binds answer with their binders.
 */
final class Host {

	static void bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		bind(new Intent("com.fensanex.zouhair_bahaoui.audio.action.START", null, app, AudioService.class),
				Robolectric.setupService(AudioService.class));
		bind(new Intent(app, AudioCacheService.class), Robolectric.setupService(AudioCacheService.class));
	}

	static void bind(Intent intent, Service service) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service.onBind(intent));
	}
}
