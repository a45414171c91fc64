package fennevio.apps.rootcallblocker;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.DatabaseDefinition;
import fennevio.apps.rootcallblocker.phone.SystemEventsReceiver;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppLicenseChecker;
import fennevio.apps.rootcallblocker.utils.LicenseChecker;

import tiny.lib.misc.Strings;
import tiny.lib.misc.context.AppContext;
import tiny.lib.sorm.DbSchema;

public class RcbApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // First of all: AppConfig, Notifications, DataFactory and the tables read these when
        // their classes load.
        AppContext.context = this;
        AppContext.instance = this;
        AppContext.application = this;

        // Services, before anything looks them up.
        Strings.register(DbSchema.class, new DatabaseDefinition());
        Strings.register(LicenseChecker.class, new AppLicenseChecker());

        DataFactory.Holder.instance.performUpgrades();

        // The language chosen in the settings; a change restarts the process to get here again.
        Configuration config = getResources().getConfiguration();
        config.locale = AppConfig.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // Since Android 8 a manifest receiver gets no package broadcasts; they are asked for here.
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addDataScheme("package");
        registerReceiver(new SystemEventsReceiver(), packages);
    }
}
