/*
 * start takes the intent from firstIntent and builds each activity through to resumed. It runs the
 * main looper's pending work, then follows the next explicit intent the activity started,
 * remembering the last activity not finishing. print then walks that activity's window views. The
 * window is then laid out at 480x800 and drawn to a bitmap.
 */
package fennevio.apps.rootcallblocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way a phone does: Robolectric creates the Application class from the manifest,
 * the enabled launcher activity (or -Dstart.activity=class, with -Dstart.extras=key=value,...) is
 * launched to resumed, activities it starts are followed, and the screen that stays is printed
 * (visible texts and view ids) and drawn to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent intent = firstIntent();
		Activity shown = null;
		// Five hops at most, so activities that keep starting each other still end the run.
		for (int hop = 0; intent != null && hop < 5; hop++) {
			System.out.println("START " + intent.getComponent().getClassName() + " " + intent.getExtras());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			// Work posted during startup runs here, so activities started from it are seen below.
			ShadowLooper.idleMainLooper();
			Activity activity = controller.get();
			// An activity that finishes, such as one that only forwards to another, is passed
			// over; the last one still open is kept.
			if (!activity.isFinishing()) {
				shown = activity;
			}
			intent = shadowOf(activity).getNextStartedActivity();
			// An intent without a component cannot be loaded by class name, so the walk stops
			// there.
			if (intent != null && intent.getComponent() == null) {
				intent = null;
			}
		}
		if (shown == null) {
			throw new AssertionError("no screen stayed open");
		}
		System.out.println("SCREEN " + shown.getClass().getName());
		View root = shown.getWindow().getDecorView();
		print(root, "");
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG " + png.getAbsolutePath());
	}

	private static Intent firstIntent() throws Exception {
		String name = System.getProperty("start.activity", "");
		Intent intent;
		if (name.isEmpty()) {
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			intent = null;
			for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
				ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
				int state = pm.getComponentEnabledSetting(component);
				// Enabled means enabled at run time, or left at the default with the manifest flag
				// on; the first such match in query order is used.
				boolean enabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						|| (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && info.activityInfo.enabled);
				if (enabled) {
					// Keeps the launcher action and category but swaps the package filter for the
					// explicit component.
					intent = new Intent(main).setPackage(null).setComponent(component);
					break;
				}
			}
			if (intent == null) {
				throw new AssertionError("no enabled launcher activity");
			}
		} else {
			intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
		}
		// Each pair splits at its first '=': "a=1,b=x=y" gives a="1" and b="x=y". Pairs with no
		// key or no '=' are skipped, and every value is a String.
		for (String pair : System.getProperty("start.extras", "").split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return intent;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		// Views without an id carry -1 and are not named.
		if (view.getId() > 0) {
			try {
				id = " #" + view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				// An id with no resource entry prints as its number.
				id = " #" + view.getId();
			}
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Views with neither id nor text print nothing, but their children are still walked one
		// level deeper.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + id + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
