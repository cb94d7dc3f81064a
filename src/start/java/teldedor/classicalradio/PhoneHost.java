package teldedor.classicalradio;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.os.*;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;
import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import stubs.StationServer;

/**
 * The start's host: runs the app under Robolectric as a phone would. It does the system's part for
 * what the app asks (starts its activities and services, binds its services, waits for background
 * work) and carries out steps as a user would: tap:TEXT, longpress:ROW:ENTRY, menu:ENTRY (or
 * menu:ENTRY>SUBENTRY), up, back, dialog:BUTTON, allow and deny (the system's permission request
 * or write-settings page that the app opened), wait:MS. After each step it prints what the screen
 * shows and writes target/screens/NN-STEP.png.
 *
 * <p>Robolectric only records bindService (and hands the app a null binder), so bindService and
 * unbindService go to this host through {@link Binding}, a shadow of ContextImpl; and
 * {@link ManagedDialogs} gives activities the framework's managed dialogs. A test that uses the host
 * needs {@code @Config(sdk = 35, shadows = {PhoneHost.Binding.class, PhoneHost.ManagedDialogs.class})}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PhoneHost.Binding.class, PhoneHost.ManagedDialogs.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {
	static final int SERVER_PORT = 8751;
	private static final int DESTROYED = 0, STOPPED = 1, PAUSED = 2, RESUMED = 3;
	private static PhoneHost host;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication system = shadowOf(app);
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<Task> stack = new ArrayList<>();
	private final Map<String, Running> services = new LinkedHashMap<>();
	private final List<Bind> binds = new CopyOnWriteArrayList<>();
	private final List<String> news = new CopyOnWriteArrayList<>();
	private int toastsSeen;
	/** The system's screen (permission request, write-settings page) that the app opened, until "allow" or "deny", and who opened it. */
	private Intent asking;
	private Activity asker;
	/** The default sounds of the system's settings, as last reported. */
	private final Map<String, String> sounds = new HashMap<>();
	private int screens;

	/** An activity of the back stack and its state. */
	private static final class Task {
		ActivityController<? extends Activity> controller;
		int state;
	}

	/** A service the host created. */
	private static final class Running {
		ServiceController<? extends Service> controller;
		boolean started;
		int lastStartId;
		final Map<Intent.FilterComparison, IBinder> binders = new LinkedHashMap<>();
	}

	/** A binding that the app made and has not undone. */
	private static final class Bind {
		Context context;
		ServiceConnection connection;
		String service;
	}

	/** The start: launches the app and runs the steps of the system property "steps" (a|b|c). */
	@Test
	public void start() {
		for (File old : Objects.requireNonNullElse(new File("target/screens").listFiles(), new File[0])) {
			old.delete();
		}
		PhoneHost phone = launch();
		String steps = System.getProperty("steps", "");
		for (String step : steps.isEmpty() || steps.startsWith("${") ? new String[0] : steps.split("\\|")) {
			phone.step(step);
		}
	}

	/** Starts the stand-in station server, launches the manifest's launcher activity and settles. */
	public static PhoneHost launch() {
		if (!(Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext()) instanceof Binding)
				|| !(Shadow.extract(new Activity()) instanceof ManagedDialogs)) {
			throw new IllegalStateException("PhoneHost needs @Config(shadows = {PhoneHost.Binding.class, PhoneHost.ManagedDialogs.class})");
		}
		startServer();
		ShadowMediaPlayer.setMediaInfoProvider(PhoneHost::mediaInfo);
		host = new PhoneHost();
		// a newly installed app: storage mounted, no right to change the system settings
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.writeSettings(AppOpsManager.MODE_DEFAULT);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(launcher, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
		}
		host.startActivity(launcher.setClassName(host.app, found.get(0).activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.settle();
		host.report("launch");
		return host;
	}

	/** Starts the stand-in station server once in this JVM (one started by hand may hold the port). */
	static void startServer() {
		if (System.getProperty("phonehost.server") == null) {
			System.setProperty("phonehost.server", "started");
			try {
				StationServer.start(SERVER_PORT);
			} catch (IllegalStateException e) {
				System.out.println("(" + e.getMessage() + ")");
			}
		}
	}

	/** Every data source prepares: a file lasts a minute, a live stream (a URL naming no file) never ends. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(Object dataSource) {
		String source = String.valueOf((Object) ReflectionHelpers.getField(dataSource, "dataSource"));
		if (!source.matches("(?i)(https?|rtsp)://.*") || source.matches("(?i).*/[^/?]+\\.[a-z0-9]{2,4}(\\?.*)?")) {
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		}
		ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
		live.events.clear();
		live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		return live;
	}

	/** The resumed activity, or null once the last one has finished. */
	public Activity current() {
		return stack.isEmpty() ? null : top().controller.get();
	}

	/** The running instance of one of the app's services, created by this host, or null. */
	public <T extends Service> T service(Class<T> cls) {
		Running running = services.get(cls.getName());
		return running == null ? null : cls.cast(running.controller.get());
	}

	/** Carries out one step, settles, prints and returns the screen dump and writes a PNG. */
	public String step(String step) {
		String verb = step.replaceAll(":.*", "");
		String arg = step.substring(Math.min(step.length(), verb.length() + 1));
		if (current() == null && !verb.equals("wait")) {
			throw fail("no activity to " + step);
		} else if (verb.equals("tap")) {
			click(find(arg), arg);
		} else if (verb.equals("longpress")) {
			String row = arg.substring(0, Math.max(0, arg.lastIndexOf(':')));
			View view = find(row);
			if (view == null || !view.performLongClick()) {
				throw fail("no row to long-press: " + row);
			}
			settle();
			click(topDialog() == null ? null : find(arg.substring(row.length() + 1)), arg);
		} else if (verb.equals("menu")) {
			pickMenu(arg);
		} else if (verb.equals("up")) {
			shadowOf(current()).clickMenuItem(android.R.id.home);
		} else if (verb.equals("back") && topDialog() != null) {
			topDialog().onBackPressed();
		} else if (verb.equals("back")) {
			current().onBackPressed();
		} else if (verb.equals("dialog")) {
			click(topDialog() == null ? null : find(arg), "dialog button " + arg);
		} else if (verb.equals("allow") || verb.equals("deny")) {
			answer(verb.equals("allow"));
		} else if (verb.equals("wait")) {
			for (long left = Long.parseLong(arg.trim()); left > 0; left -= 1000) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 1000)));
				settle();
			}
		} else {
			throw new IllegalArgumentException("unknown step: " + step);
		}
		settle();
		return report(step);
	}

	private String report(String step) {
		String dump = String.format("== %02d %s ==%n", screens, step) + dump();
		System.out.print(dump);
		System.out.flush();
		writePng(String.format("%02d-%s.png", screens++, step.replaceAll("[^A-Za-z0-9._-]+", "_")));
		return dump;
	}

	private AssertionError fail(String what) {
		return new AssertionError(what + "\n" + dump());
	}

	// ---- the system's part ----

	/** Does the system's part until nothing is pending (twice in a row, 20 ms apart). */
	public void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int quiet = 0, round = 0; quiet < 2; round++) {
			if (round == 1000) {
				System.out.println("(still busy after 1000 rounds)");
				return;
			}
			looper.idle();
			boolean busy = waitForBackground();
			looper.idle();
			busy |= activities();
			busy |= services();
			busy |= !looper.isIdle();
			quiet = busy ? 0 : quiet + 1;
			if (quiet == 1) {
				LockSupport.parkNanos(20_000_000); // real time, for threads that are no looper
			}
		}
	}

	/** Lets IntentService workers and other background loopers, and AsyncTasks, finish; true if any was busy. */
	private boolean waitForBackground() {
		boolean busy = false;
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				try {
					busy |= !shadowOf(looper).isIdle();
					shadowOf(looper).idle();
				} catch (RuntimeException e) {
					// a looper that is quitting
				}
			}
		}
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int waited = 0; pool.getTaskCount() != pool.getCompletedTaskCount() && waited < 60000; waited += 5) {
			busy = true;
			LockSupport.parkNanos(5_000_000);
		}
		return busy;
	}

	/** Starts the activities that the app started and closes the finished ones; true if any. */
	private boolean activities() {
		List<Intent> started = new ArrayList<>();
		for (Intent next; (next = system.getNextStartedActivity()) != null; ) {
			started.add(0, next);
		}
		for (Intent next : started) {
			startActivity(next);
		}
		List<Task> closing = new ArrayList<>();
		for (int i = stack.size() - 1; i >= 0; i--) {
			Task task = stack.get(i);
			if (task.controller.get().isFinishing()) {
				down(stack.remove(i), PAUSED);
				closing.add(task);
			}
		}
		Task top = top();
		if (top != null && top.state != RESUMED) {
			if (top.state == STOPPED) {
				top.controller.restart();
			}
			top.controller.resume();
			top.state = RESUMED;
		}
		for (Task task : closing) {
			down(task, DESTROYED);
		}
		return !started.isEmpty() || !closing.isEmpty();
	}

	private Task top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Pauses, stops or destroys an activity, as far as asked; a destroyed one's bindings are undone. */
	private void down(Task task, int state) {
		if (task.state == RESUMED && state < RESUMED) {
			task.controller.pause();
		}
		if (task.state >= PAUSED && state < PAUSED) {
			task.controller.stop();
		}
		if (task.state >= STOPPED && state < STOPPED) {
			task.controller.destroy();
			for (Bind bind : binds) {
				if (bind.context == task.controller.get().getBaseContext()) {
					unbind(bind.connection);
				}
			}
		}
		task.state = Math.min(task.state, state);
	}

	/** An activity of the app comes on top of the back stack; another app's intent is only reported. */
	private void startActivity(Intent intent) {
		ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
		if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
			news.add("intent: " + describe(intent));
			if (Arrays.asList(PackageManager.ACTION_REQUEST_PERMISSIONS, Settings.ACTION_MANAGE_WRITE_SETTINGS).contains(intent.getAction())) {
				asking = intent;
				asker = current();
			}
			return;
		}
		ActivityInfo info = target.activityInfo;
		Task top = top();
		int found = -1;
		for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < stack.size(); i++) {
			found = stack.get(i).controller.get().getClass().getName().equals(info.name) ? i : found;
		}
		if (found >= 0) {
			// FLAG_ACTIVITY_CLEAR_TOP: those above it close; a singleTop one gets the intent, another is made anew
			down(top, PAUSED);
			while (stack.size() > found + 1) {
				Task above = stack.remove(stack.size() - 1);
				above.controller.get().finish();
				down(above, DESTROYED);
			}
			top = top();
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
				top.controller.newIntent(intent);
				return;
			}
			stack.remove(found);
			top.controller.get().finish();
			down(top, DESTROYED);
			top = top();
		}
		Task task = new Task();
		if (top != null) {
			down(top, PAUSED);
		}
		task.controller = Robolectric.buildActivity(load(info.name, Activity.class), new Intent(intent));
		stack.add(task);
		task.controller.setup();
		task.state = RESUMED;
		if (top != null) {
			down(top, STOPPED);
		}
	}

	private static <T> Class<? extends T> load(String name, Class<T> kind) {
		try {
			return Class.forName(name).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("the manifest names a class that is not built: " + name, e);
		}
	}

	/** Creates and starts the services that the app started, stops the stopped ones; true if any. */
	private boolean services() {
		boolean changed = false;
		for (Intent intent; (intent = system.getNextStartedService()) != null; changed = true) {
			String name = resolveService(intent);
			if (name == null) {
				news.add("service intent: " + describe(intent));
				continue;
			}
			Running running = create(name, intent);
			running.started = true;
			running.controller.get().onStartCommand(new Intent(intent), 0, ++running.lastStartId);
		}
		for (Intent intent; (intent = system.getNextStoppedService()) != null; changed = true) {
			String name = resolveService(intent);
			if (services.containsKey(name)) {
				services.get(name).started = false;
				destroyIfUnused(name);
			}
		}
		for (String name : new ArrayList<>(services.keySet())) {
			Running running = services.get(name);
			ShadowService shadow = shadowOf(running.controller.get());
			if (shadow.isStoppedBySelf()) {
				// stopSelf() stops; stopSelf(id) and stopSelfResult(id) only with the latest start's id
				int id = shadow.getStopSelfId() != 0 ? shadow.getStopSelfId() : shadow.getStopSelfResultId() != 0 ? shadow.getStopSelfResultId() : -1;
				ReflectionHelpers.setField(shadow, "selfStopped", false);
				ReflectionHelpers.setField(shadow, "stopSelfId", 0);
				ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
				if (id < 0 || id == running.lastStartId) {
					running.started = false;
					destroyIfUnused(name);
					changed = true;
				}
			}
		}
		return changed;
	}

	/** The class name of the app's service that an intent names, or null for another app's. */
	private String resolveService(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		return info == null || !info.serviceInfo.packageName.equals(app.getPackageName()) ? null : info.serviceInfo.name;
	}

	private Running create(String name, Intent intent) {
		Running running = services.get(name);
		if (running == null) {
			running = new Running();
			running.controller = Robolectric.buildService(load(name, Service.class), new Intent(intent));
			services.put(name, running);
			running.controller.create();
		}
		return running;
	}

	private boolean bound(String name) {
		for (Bind bind : binds) {
			if (bind.service.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** A service that is neither started nor bound is destroyed and forgotten. */
	private void destroyIfUnused(String name) {
		Running running = services.get(name);
		if (running != null && !running.started && !bound(name)) {
			services.remove(name);
			running.controller.destroy();
		}
	}

	/** bindService: then, on the main thread, create the service if need be and hand its binder to the app. */
	private boolean bind(Context context, Intent intent, ServiceConnection connection, Executor executor) {
		String name = resolveService(intent);
		if (name == null) {
			news.add("bind intent: " + describe(intent));
			return false;
		}
		Bind bind = new Bind();
		bind.context = context;
		bind.connection = connection;
		bind.service = name;
		binds.add(bind);
		Intent copy = new Intent(intent);
		main.post(() -> {
			if (binds.contains(bind)) {
				Running running = create(name, copy);
				Intent.FilterComparison key = new Intent.FilterComparison(copy);
				if (!running.binders.containsKey(key)) {
					running.binders.put(key, running.controller.get().onBind(copy));
				}
				IBinder binder = running.binders.get(key);
				ComponentName component = new ComponentName(app.getPackageName(), name);
				Runnable deliver = () -> {
					if (binder != null) {
						connection.onServiceConnected(component, binder);
					} else {
						connection.onNullBinding(component);
					}
				};
				(executor != null ? executor : (Executor) Runnable::run).execute(deliver);
			}
		});
		return true;
	}

	/** unbindService: then, once no binding to the service is left, onUnbind, and destroy it unless started. */
	private void unbind(ServiceConnection connection) {
		for (Bind bind : binds) {
			if (bind.connection == connection) {
				binds.remove(bind);
				main.post(() -> {
					Running running = services.get(bind.service);
					if (running != null && !bound(bind.service)) {
						for (Intent.FilterComparison key : running.binders.keySet()) {
							running.controller.get().onUnbind(key.getIntent());
						}
						running.binders.clear();
						destroyIfUnused(bind.service);
					}
				});
			}
		}
	}

	/** bindService and unbindService of every context go to the host. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class Binding extends ShadowContextImpl {
		@RealObject private Context context;

		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			return host != null && host.bind(context, intent, connection, null);
		}

		@Implementation
		protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
			return host != null && host.bind(context, intent, connection, executor);
		}

		@Implementation
		protected void unbindService(ServiceConnection connection) {
			if (host != null) {
				host.unbind(connection);
			}
		}
	}

	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	/**
	 * The user answers the system's screen that the app opened, and the app gets its result: the
	 * permission request grants or denies (a denied permission shows its rationale next time, as on
	 * a phone); on the write-settings page the switch is turned on, or not, before going back.
	 */
	private void answer(boolean allow) {
		Intent request = asking, result = null;
		if (request == null || !asker.equals(current())) {
			throw fail("no screen of the system is open");
		}
		asking = null;
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
			String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			int[] results = new int[names.length];
			Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			for (String name : names) {
				if (allow) {
					system.grantPermissions(name);
				} else {
					system.denyPermissions(name);
					shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
				}
			}
			result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		} else if (allow) {
			writeSettings(AppOpsManager.MODE_ALLOWED);
		}
		shadowOf(asker).receiveResult(request, result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
	}

	/**
	 * Managed dialogs as the framework has them: Robolectric's showDialog prepares a dialog only when
	 * it creates it, and its removeDialog leaves the dialog on the screen.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@ForType(Activity.class)
		interface Framework {
			@Direct boolean showDialog(int id, Bundle args);

			@Direct void dismissDialog(int id);

			@Direct void removeDialog(int id);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Framework.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Framework.class, realActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Framework.class, realActivity).removeDialog(id);
		}
	}

	// ---- the user's part ----

	/** The topmost showing dialog, or null. */
	private static Dialog topDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The view to tap for a text, content description or id name: in the open dialog, else on the screen. */
	private View find(String what) {
		if (topDialog() != null || current() == null) {
			return topDialog() == null ? null : findIn(topDialog().getWindow().getDecorView(), what);
		}
		View root = current().getWindow().getDecorView();
		View view = findIn(root, what);
		for (View list : views(root)) {
			// a row further down a list: scroll to each position in turn
			RecyclerView.Adapter<?> recycled = list instanceof RecyclerView ? ((RecyclerView) list).getAdapter() : null;
			android.widget.Adapter adapter = list instanceof AbsListView ? ((AbsListView) list).getAdapter() : null;
			int count = recycled != null ? recycled.getItemCount() : adapter != null ? adapter.getCount() : 0;
			for (int p = 0; p < count && view == null; p++) {
				if (recycled != null) {
					((RecyclerView) list).scrollToPosition(p);
				} else {
					((AbsListView) list).setSelection(p);
				}
				settle();
				view = findIn(root, what);
			}
		}
		return view;
	}

	/** The clickable view (or list row) holding a shown view whose text, description or id name is what. */
	private static View findIn(View root, String what) {
		for (View view : views(root)) {
			String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
			int id = view.getId();
			String name = id >>> 24 != 0 && id != View.NO_ID ? view.getResources().getResourceEntryName(id) : null;
			if (what.equalsIgnoreCase(text) || what.equalsIgnoreCase(String.valueOf(view.getContentDescription())) || what.equals(name)) {
				for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
					if (v.isClickable() || v.isLongClickable() || v.getParent() instanceof AdapterView) {
						return v;
					}
				}
			}
		}
		return null;
	}

	/** A tap: performClick, or for a row of a ListView, performItemClick. */
	private void click(View view, String what) {
		if (view == null) {
			throw fail("nothing to tap: " + what);
		} else if (view.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
	}

	/** Picks an entry of the activity's options menu ("Share", or "Shuffle>On" in a submenu), as a tap would. */
	private void pickMenu(String path) {
		Menu menu = shadowOf(current()).getOptionsMenu();
		if (menu != null) {
			// opening the overflow prepares the menu
			current().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		}
		MenuItem item = null;
		for (String title : path.split(">")) {
			menu = item == null ? menu : item.getSubMenu();
			item = null;
			for (int i = 0; menu != null && i < menu.size(); i++) {
				MenuItem entry = menu.getItem(i);
				item = entry.isVisible() && entry.isEnabled() && title.equalsIgnoreCase(String.valueOf(entry.getTitle())) ? entry : item;
			}
			if (item == null) {
				throw fail("no menu entry " + path);
			}
		}
		if (menu instanceof MenuBuilder) {
			((MenuBuilder) menu).performItemAction(item, 0);
		} else {
			current().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}
	}

	// ---- what the screen shows ----

	private String dump() {
		StringBuilder out = new StringBuilder();
		Activity activity = current();
		if (activity == null) {
			out.append("(no activity: the app is closed)\n");
		} else {
			out.append("title: ").append(activity.getTitle()).append("   (").append(activity.getClass().getSimpleName()).append(")\n");
			describe(activity.getWindow().getDecorView(), out, "");
			String menu = entries(shadowOf(activity).getOptionsMenu());
			out.append(menu.isEmpty() ? "" : "menu: " + menu + "\n");
		}
		for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
			if (dialog.isShowing()) {
				out.append("dialog:\n");
				describe(dialog.getWindow().getDecorView(), out, "  ");
			}
		}
		List<Toast> toasts = system.getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			out.append("toast: ").append((Object) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text")).append('\n');
		}
		for (String line : news) {
			out.append(line).append('\n');
		}
		news.clear();
		for (String setting : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT}) {
			String value = Settings.System.getString(app.getContentResolver(), setting);
			if (!Objects.equals(value, sounds.put(setting, value))) {
				out.append("setting: ").append(setting).append(" = ").append(value).append('\n');
			}
		}
		return out.toString();
	}

	/** The visible entries of a menu, a checked one with *, a submenu's in parentheses. */
	private static String entries(Menu menu) {
		List<String> entries = new ArrayList<>();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				entries.add(item.getTitle() + (item.isChecked() ? "*" : "") + (item.hasSubMenu() ? " > (" + entries(item.getSubMenu()) + ")" : ""));
			}
		}
		return String.join(" | ", entries);
	}

	/** Texts of shown TextViews and Buttons, [descriptions] of image buttons, and list rows. */
	private static void describe(View root, StringBuilder out, String indent) {
		if (!root.isShown()) {
			return;
		} else if (root instanceof RecyclerView || root instanceof AdapterView) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				List<String> texts = new ArrayList<>();
				for (View text : views(((ViewGroup) root).getChildAt(i))) {
					if (text instanceof TextView && ((TextView) text).getText().length() > 0) {
						texts.add(((TextView) text).getText().toString().replace('\n', ' '));
					}
				}
				out.append(indent).append("row: ").append(String.join(" | ", texts)).append('\n');
			}
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				describe(((ViewGroup) root).getChildAt(i), out, indent);
			}
		} else if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
			out.append(indent).append(root instanceof Button ? "button: " : "text: ").append(((TextView) root).getText().toString().replace("\n", " / ")).append('\n');
		} else if ((root instanceof ImageView || root instanceof TextView) && root.isClickable() && root.getContentDescription() != null) {
			out.append(indent).append('[').append(root.getContentDescription()).append("]\n");
		}
	}

	/** The shown views of a tree, depth first. */
	private static List<View> views(View root) {
		List<View> found = new ArrayList<>();
		if (root.isShown()) {
			found.add(root);
			for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i)));
			}
		}
		return found;
	}

	/** Action, data, type, component and extras (an intent in an extra, such as a chooser's, too). */
	private static String describe(Intent intent) {
		StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
		out.append(intent.getData() != null ? " " + intent.getData() : "").append(intent.getType() != null ? " type=" + intent.getType() : "");
		out.append(intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : "");
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
			Object value = extras.get(key);
			out.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value instanceof String[] ? Arrays.toString((String[]) value) : value);
		}
		return out.toString();
	}

	/** The activity's window, and over it the open dialog's, drawn into target/screens/NAME. */
	private void writePng(String name) {
		View decor = current() == null ? null : current().getWindow().getDecorView();
		if (decor == null || decor.getWidth() <= 0 || decor.getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		View top = topDialog() == null ? null : topDialog().getWindow().getDecorView();
		if (top != null && top.getWidth() > 0) {
			canvas.drawColor(0x99000000);
			canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		File file = new File("target/screens", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			System.out.println("(no PNG: " + e + ")");
		}
	}
}
