// Stand-in for the Unity game that hosts the plug-in (the example): under Robolectric it builds the player
// Activity, calls FacebookBridge as the game does, hosts the screens the plug-in starts and hands their results back.
package standins;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.evvivan.u3d.plugins.facebook.FacebookBridge;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.widget.FriendPickerFragment;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a script: {@code mvn -q test -Dtest=UnityHost -Dscript=stubs/example.script}. A line is a FacebookBridge
 * method and its arguments as the game passes them (words; "" for an empty string; $appId, $appSecret and
 * $server stand for the seeded app and the game server stand-in; png for a small PNG), or a player line:
 * {@code page answer}, {@code page cancel}, {@code pick ID ID...}, {@code close}. After each line the main looper
 * is pumped until quiet; every message to the game is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHost {
	/** Activities the plug-in started for a result, as {controller, request code}. */
	private static final List<Object[]> hosted = new ArrayList<Object[]>();
	private static Activity player;
	/** Background tasks (AsyncTasks, the SDK's requests) handed over and not yet finished. */
	private static final AtomicInteger running = new AtomicInteger();
	/** Runs them on AsyncTask's pool, counting each from its hand-over to its end. */
	private static final Executor counted = task -> {
		running.incrementAndGet();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try {
				task.run();
			} finally {
				running.decrementAndGet();
			}
		});
	};

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script");
		Assume.assumeTrue("no -Dscript given", script != null && !script.isEmpty());
		launch();
		for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
			call(line);
		}
	}

	/**
	 * Installs the Graph stand-in (once per JVM) with the seed data, resets the bridge, the SDK's active session and
	 * UnityPlayer's record, and builds the player Activity with INTERNET granted as UnityPlayer.currentActivity.
	 * AsyncTasks and the SDK's requests run through a counting executor, so that pump() knows when they are done.
	 */
	public static Activity launch() {
		try {
			GraphApi.reset();
			setStatic(FacebookBridge.class, "instance", null);
			setStatic(Session.class, "activeSession", null);
			setStatic(Session.class, "staticContext", null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		GameServers.clear();
		synchronized (UnityPlayer.messages) {
			UnityPlayer.messages.clear();
		}
		hosted.clear();
		ShadowPausedAsyncTask.overrideExecutor(counted);
		Settings.setExecutor(counted);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// The game's package is signed, as an installed APK is.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] {
				new Signature("3082016a30820113a0030201020204556e6974") };
		player = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = player;
		return player;
	}

	/**
	 * Runs the main looper and hosts the screens until no background task is running and the main looper has
	 * nothing due: a task posts its result to the main looper before it counts as finished.
	 */
	public static void pump() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			main.idle();
			if (tend()) {
				continue;
			}
			if (running.get() == 0 && main.isIdle()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException(running.get() + " background tasks still running after 60 s");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** init with the seeded app, login on init, Graph scores (no server URLs); then answers the login page. */
	public static void initAndLogin() {
		try {
			JSONObject app = GraphApi.app();
			FacebookBridge.getInstance().init(app.getString("id"), app.getString("secret"), true, false, false, false,
					false, false, false, true, true, "", "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		pump();
		DialogPages.answer();
		pump();
	}

	/** Runs one script line (see the class comment), then pumps. */
	public static void call(String scriptLine) {
		String line = scriptLine.trim();
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		}
		System.out.println("> " + line);
		List<String> words = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		String name = words.remove(0);
		if (name.equals("page")) {
			if (!(words.contains("cancel") ? DialogPages.cancel() : DialogPages.answer())) {
				System.out.println("(no dialog is shown)");
			}
		} else if (name.equals("pick")) {
			pick(words);
		} else if (name.equals("close")) {
			close();
		} else {
			invoke(name, words);
		}
		pump();
	}

	private static void invoke(String name, List<String> words) {
		for (Method method : FacebookBridge.class.getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == words.size()) {
				Object[] args = new Object[words.size()];
				for (int i = 0; i < args.length; i++) {
					args[i] = value(words.get(i), method.getParameterTypes()[i]);
				}
				try {
					Object result = method.invoke(FacebookBridge.getInstance(), args);
					if (method.getReturnType() != void.class) {
						System.out.println("< " + name + " = " + result);
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(name + " threw", e.getCause());
				}
				return;
			}
		}
		throw new IllegalArgumentException("FacebookBridge has no method " + name + " with " + words.size() + " arguments");
	}

	private static Object value(String word, Class<?> type) {
		try {
			word = word.replace("$appId", GraphApi.app().getString("id"))
					.replace("$appSecret", GraphApi.app().getString("secret"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		if (word.contains("$server")) {
			word = word.replace("$server", GameServers.start());
		}
		if (type == int.class) {
			return Integer.parseInt(word);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(word);
		} else if (type == byte[].class) {
			return word.equals("png") ? GraphApi.PNG.clone() : word.getBytes(StandardCharsets.UTF_8);
		}
		return word.equals("null") ? null : word;
	}

	/** Builds the activities the plug-in started for a result, and hands back the results of those that finished. */
	private static boolean tend() {
		boolean acted = false;
		List<Activity> callers = new ArrayList<Activity>();
		callers.add(player);
		for (Object[] h : hosted) {
			callers.add(((ActivityController<?>) h[0]).get());
		}
		for (Activity caller : callers) {
			ShadowActivity.IntentForResult started;
			// Robolectric only records startActivityForResult and starts nothing. This loop does
			// what Android would do, building each recorded screen, including those started from
			// screens already hosted.
			while ((started = shadowOf(caller).getNextStartedActivityForResult()) != null) {
				host(started.intent, started.requestCode);
				acted = true;
			}
		}
		for (Object[] h : new ArrayList<Object[]>(hosted)) {
			ActivityController<?> controller = (ActivityController<?>) h[0];
			Activity activity = controller.get();
			if (activity.isFinishing()) {
				hosted.remove(h);
				controller.pause();
				// The result is not delivered to the caller's onActivityResult, as Android would
				// do. It goes to the bridge through loadProfilePicture, after the finished screen
				// is paused and before it is stopped and destroyed.
				handBack((Integer) h[1], shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				controller.stop().destroy();
				acted = true;
			}
		}
		return acted;
	}

	private static void host(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			// LoginActivity finishes at once unless it knows who called it.
			shadowOf(controller.get()).setCallingPackage(player.getPackageName());
			hosted.add(new Object[] { controller, requestCode });
			System.out.println("(screen) " + type.getSimpleName() + " opened, request code " + requestCode);
			controller.setup();
		} catch (ClassNotFoundException e) {
			System.out.println("(screen) " + intent + " cannot be opened here");
		}
	}

	/** As the game does: the result Intent parcelled, as hex, to loadProfilePicture("requestCode|||resultCode|||hex"). */
	private static void handBack(int requestCode, int resultCode, Intent data) {
		Parcel parcel = Parcel.obtain();
		parcel.writeValue(data != null ? data : new Intent());
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		System.out.println("(screen) closed with result " + resultCode + ", handed back");
		FacebookBridge.getInstance().loadProfilePicture(requestCode + "|||" + resultCode + "|||" + hex);
	}

	/** The player taps the friends with these ids in the friend picker on screen, then presses done. */
	private static void pick(List<String> ids) {
		for (Object[] h : hosted) {
			Activity activity = ((ActivityController<?>) h[0]).get();
			Fragment picker = activity instanceof FragmentActivity
					? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("friend_picker") : null;
			if (picker instanceof FriendPickerFragment) {
				ListView list = (ListView) picker.getView().findViewById(com.facebook.android.R.id.com_facebook_picker_list_view);
				for (int i = 0; i < list.getCount(); i++) {
					Object row = list.getItemAtPosition(i);
					if (row instanceof GraphObject && ids.contains(((GraphObject) row).getProperty("id"))) {
						list.performItemClick(null, i, list.getItemIdAtPosition(i));
					}
				}
				activity.findViewById(com.facebook.android.R.id.com_facebook_picker_done_button).performClick();
				return;
			}
		}
		System.out.println("(no friend picker is shown)");
	}

	/** The player closes the screen on top: its close button (the leaderboard's), else back. */
	private static void close() {
		if (hosted.isEmpty()) {
			System.out.println("(no screen is shown)");
			return;
		}
		Activity top = ((ActivityController<?>) hosted.get(hosted.size() - 1)[0]).get();
		View button = top.findViewById(top.getResources().getIdentifier("leaderboard_close", "id", top.getPackageName()));
		if (button != null) {
			button.performClick();
		} else {
			top.onBackPressed();
		}
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
