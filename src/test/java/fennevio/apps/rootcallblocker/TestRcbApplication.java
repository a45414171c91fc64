package fennevio.apps.rootcallblocker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.robolectric.TestLifecycleApplication;

import fennevio.apps.rootcallblocker.billing.BillingStandIn;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.importer.OldDatabaseImporter;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import fennevio.apps.rootcallblocker.ui.base.ActivityActions;
import fennevio.apps.rootcallblocker.ui.fragments.LogsFragment;
import fennevio.apps.rootcallblocker.ui.widgets.InCallPopup;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.SessionManager;
import fennevio.apps.rootcallblocker.utils.cache.BitmapCache;
import fennevio.apps.rootcallblocker.utils.cache.ContactCache;
import fennevio.apps.rootcallblocker.utils.cache.MessageItemCache;
import fennevio.apps.rootcallblocker.utils.incall.InCallWidgetClient;

import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.misc.app.ActivityTracker;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.app.render.RendererHost;
import tiny.lib.misc.cache.memory.BoundedCache;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.root.RootChecker;
import tiny.lib.misc.root.host.RootHost;
import tiny.lib.misc.utils.EventBus;
import tiny.lib.phone.mms.providers.MmsSmsDatabaseHelper;
import tiny.lib.phone.mms.worker.ApnSettings;
import tiny.lib.phone.mms.worker.MmsManager;
import tiny.lib.phone.utils.DaemonController;
import tiny.lib.phone.utils.PhoneBookUtils;
import tiny.lib.phone.utils.Telephony;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.cursor.DbTable;
import tiny.lib.sorm.cursor.ObjectCache;
import tiny.lib.sync.host.CloudStandIn;

/**
 * The Application of every test (robolectric.properties). Robolectric creates a new Application
 * with an empty data folder for each test but keeps the classes, and so the app's statics, of the
 * tests before it. onCreate first puts back what a new process would have there, then starts the
 * app as RcbApplication does: each test starts as on a phone just after install.
 */
public class TestRcbApplication extends RcbApplication implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		// RcbApplication sets these first too; the classes first loaded below then bind to this app
		AppContext.context = this;
		AppContext.instance = this;
		AppContext.application = this;
		try {
			freshProcess();
		} catch (Exception e) {
			throw new IllegalStateException("cannot reset the app's statics", e);
		}
		super.onCreate();
	}

	private void freshProcess() throws Exception {
		// stand-ins of the root side, the store and the cloud
		RootChecker.getInstance().release();
		RootHost.reset();
		System.clearProperty(RootHost.PROPERTY_ROOT);
		System.clearProperty(RootHost.PROPERTY_SIMS);
		System.clearProperty(CloudStandIn.PROPERTY_DIR);
		set(BillingStandIn.class, "listener", null);
		set(BillingStandIn.class, "paid", false);

		// the database handles are on the last test's folder; they are dropped, not closed, as
		// with an ended process: work the last test left running may still read through them
		set(Database.class, "instance", null);
		set(MmsSmsDatabaseHelper.class, "instance", null);
		set(OldDatabaseImporter.class, "database", null);
		set(OldDatabaseImporter.class, "preferences", null);
		set(OldDatabaseImporter.class, "currentListId", 0);
		((Map<?, ?>) get(ObjectCache.class, "caches", null)).clear();
		// the tables stay; cursors and screens of the last test stop listening to them
		for (DbTable<?> table : new DbTable<?>[] {DataFactory.instance.entryLists, DataFactory.instance.entries,
				DataFactory.instance.schedules, DataFactory.instance.logEntries, DataFactory.instance.offerNotifies,
				DataFactory.instance.autoReplies}) {
			observers(get(DbTable.class, "observers", table)).clear();
		}
		for (Object list : ((Map<?, ?>) get(PersistentDbObject.class, "listeners", null)).values()) {
			observers(list).removeIf(l -> !(l instanceof DbTable));
		}

		// services, settings, session, events, screens
		((Map<?, ?>) get(Strings.class, "services", null)).clear();
		set(AppConfig.class, "instance", construct(AppConfig.class, this));
		set(AppConfig.class, "multiSim", null);
		set(AppConfig.class, "backupTypes", null);
		AppConfig.repairEntries = false;
		SessionManager.SingletonHolder.instance = new SessionManager();
		((Map<?, ?>) get(EventBus.class, "registrations", EventBus.getInstance())).clear();
		Dialogs.setActivity(null);
		((Collection<?>) get(ActivityTracker.class, "records", null)).clear();
		set(ActivityTracker.class, "registeredWith", null);
		set(ActivityTracker.class, "current", new java.lang.ref.WeakReference<Object>(null));
		set(ActivityActions.class, "mainHandler", null);
		set(ActivityActions.class, "screenReceiver", null);
		set(ActivityActions.class, "screenWasOff", true);
		set(ActivityActions.class, "sessionLocked", false);
		((Collection<?>) get(ActivityActions.class, "screenOffListeners", null)).clear();
		set(Class.forName(Notifications.class.getName() + "$InstanceHolder"), "instance", construct(Notifications.class, this));
		InCallPopup.InstanceHolder.instance = construct(InCallPopup.class);
		InCallWidgetClient.InstanceHolder.instance = construct(InCallWidgetClient.class);
		set(LogsFragment.class, "mShowcaseShowed", false);
		LogsFragment.NAMES_CACHE.clear();
		RendererHost.Renderer.resume();

		// what the phone side read or cached
		for (BoundedCache<?, ?> cache : new BoundedCache<?, ?>[] {ContactCache.getInstance(),
				BitmapCache.BitmapCacheHolder.getInstance(), MessageItemCache.MessageItemCacheHolder.INSTANCE}) {
			((Map<?, ?>) get(BoundedCache.class, "map", cache)).clear();
			set(BoundedCache.class, "size", 0, cache);
		}
		((Collection<?>) get(MmsManager.class, "listeners", MmsManager.get())).clear();
		MmsManager.get().setAutoDownload(false);
		MmsManager.get().setRoamingAutoDownload(false);
		set(ApnSettings.class, "mmsc", null);
		set(ApnSettings.class, "proxy", null);
		set(ApnSettings.class, "port", 0);
		set(Telephony.class, "countryIso", null);
		set(PhoneBookUtils.class, "defaultPhoto", null);
		set(DaemonController.class, "restarting", false);
		Logger.tag = "tiny.lib";
		((Collection<?>) get(Logger.class, "recent", null)).clear();
	}

	/** The list inside an ObserverList. */
	private static Collection<?> observers(Object list) throws Exception {
		return (Collection<?>) get(list.getClass(), "observers", list);
	}

	private static Object get(Class<?> owner, String name, Object target) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static void set(Class<?> owner, String name, Object value) throws Exception {
		set(owner, name, value, null);
	}

	private static void set(Class<?> owner, String name, Object value, Object target) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static <T> T construct(Class<T> type, Object... args) throws Exception {
		for (Constructor<?> constructor : type.getDeclaredConstructors()) {
			if (constructor.getParameterCount() == args.length) {
				constructor.setAccessible(true);
				return type.cast(constructor.newInstance(args));
			}
		}
		throw new NoSuchMethodException(type.getName());
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
	}
}
