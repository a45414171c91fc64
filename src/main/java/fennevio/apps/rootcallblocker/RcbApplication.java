package fennevio.apps.rootcallblocker;

import android.app.Application;

import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.DatabaseDefinition;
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
    }
}
