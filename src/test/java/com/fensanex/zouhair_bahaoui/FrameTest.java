package com.fensanex.zouhair_bahaoui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void appStartsWithItsTitleTracksAndIdleControls() {
		Host.bindServices();
		Application app = RuntimeEnvironment.getApplication();
		// The manifest makes Audio537775 the launcher's screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Audio537775.class.getName(), launch.getComponent().getClassName());
		Audio537775 activity = Robolectric.buildActivity(Audio537775.class, launch).setup().get();
		// The playlist manager expands the shipped tracks as Android would run it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (Audio537775_PlaylistManager.class.getName().equals(started.getComponent().getClassName())) {
				Robolectric.buildIntentService(Audio537775_PlaylistManager.class, started).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio537775_track_titles);
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			View row = recycler.findViewHolderForAdapterPosition(i).itemView;
			assertEquals(titles[i], text(row, R.id.title));
		}
		assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	/** An AspectRatioImageView from layout attributes, holding a 200x100 drawable. */
	private static AspectRatioImageView imageView(Activity activity, String... attrs) {
		AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		int[] ids = {R.attr.aspectFrom, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio};
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i] != null) {
				builder.addAttribute(ids[i], attrs[i]);
			}
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int[] measure(View view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void aspectRatioImageViewSizesByItsAttributes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// By width: height follows at the drawable's 2:1 ratio.
		assertEquals("300x150", size(measure(imageView(activity, "width"), 300, 1000)));
		// By height: width follows.
		assertEquals("100x50", size(measure(imageView(activity, "height"), 300, 50)));
		// Both: the smaller scale fits 200x100 into 300x100.
		assertEquals("200x100", size(measure(imageView(activity, "width|height"), 300, 100)));
		// Neither: ImageView measures as given.
		assertEquals("300x70", size(measure(imageView(activity), 300, 70)));

		// Tethered to an ancestor 400 wide at half its width, padding 20: the width is capped at
		// 180 + 20, so the height is 90 + 20.
		FrameLayout outer = new FrameLayout(activity);
		outer.setId(R.id.scrollview);
		FrameLayout inner = new FrameLayout(activity);
		outer.addView(inner);
		outer.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView tethered = imageView(activity, "width", null, "@id/scrollview", "0.5");
		tethered.setPadding(10, 10, 10, 10);
		inner.addView(tethered);
		assertEquals("200x110", size(measure(tethered, 300, 1000)));
		// By height, at half the ancestor's height: the height is capped at 180 + 20.
		AspectRatioImageView byHeight = imageView(activity, "height", "0.5", "@id/scrollview");
		byHeight.setPadding(10, 10, 10, 10);
		inner.addView(byHeight);
		assertEquals("380x200", size(measure(byHeight, 1000, 1000)));
		// Both ratios at 1: no cap.
		AspectRatioImageView untethered = imageView(activity, "width", "1.0", "@id/scrollview", "1.0");
		untethered.setPadding(10, 10, 10, 10);
		inner.addView(untethered);
		assertEquals("300x160", size(measure(untethered, 300, 1000)));
		// In a window, with no ancestor of that id: the walk ends at the root and nothing caps.
		FrameLayout content = new FrameLayout(activity);
		content.addView(imageView(activity, "width", null, "@id/scrollview", "0.5"));
		activity.setContentView(content);
		assertEquals("300x150", size(measure(content.getChildAt(0), 300, 1000)));
	}

	private static String size(int[] wh) {
		return wh[0] + "x" + wh[1];
	}

	/** A grid 1600 px wide with 3 default spans, laid out in a window, then detached and attached again. */
	private static int spanCountOnScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		recycler.setLayoutManager(manager);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(recycler, new FrameLayout.LayoutParams(1600, 800));
		activity.setContentView(frame);
		shadowOf(Looper.getMainLooper()).idle();
		frame.removeView(recycler);
		frame.addView(recycler, new FrameLayout.LayoutParams(1600, 800));
		shadowOf(Looper.getMainLooper()).idle();
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
	public void columnGridPicksTheSpanCountOnATablet() {
		// screen 1200, default 3 -> columns of 400; 1600 / 4 fits best
		assertEquals(4, spanCountOnScreen());
	}

	@Test
	@Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
	public void columnGridKeepsTheDefaultOnAPhone() {
		assertEquals(3, spanCountOnScreen());
	}
}
