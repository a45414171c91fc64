/*
 * Handles notification actions without a layout. For the call, SMS and add actions it clears
 * notifications of the given type, then opens the dialer, the SMS composer or the entry editor for
 * the number. It finishes on every action, including unknown ones.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.Intent;
import android.os.Bundle;

import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import fennevio.apps.rootcallblocker.ui.base.BaseThemedActivity;
import fennevio.apps.rootcallblocker.utils.ContactHelper;

import tiny.lib.misc.utils.IntentUtils;

public class FakeActionActivity extends BaseThemedActivity {

    public static Intent createActionIntent(final String action) {
        return IntentUtils.forClass(FakeActionActivity.class).setAction(action);
    }
    
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        if ("ACTION_NOTIFY_EVENT_CALL".equals(intent.getAction())) {
            // A missing "type" extra gives -1.
            int type = intent.getIntExtra("type", -1);
            String number = intent.getStringExtra("extra_number");
            intent.getStringExtra("extra_name");
            Notifications.getInstance().clearType(type);
            startActivity(ContactHelper.createDialIntent(number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if ("ACTION_NOTIFY_EVENT_SMS".equals(intent.getAction())) {
            int type = intent.getIntExtra("type", -1);
            String number = intent.getStringExtra("extra_number");
            intent.getStringExtra("extra_name");
            Notifications.getInstance().clearType(type);
            startActivity(ContactHelper.createSmsIntent(number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if ("ACTION_NOTIFY_EVENT_ADD".equals(intent.getAction())) {
            int type = intent.getIntExtra("type", -1);
            String number = intent.getStringExtra("extra_number");
            intent.getStringExtra("extra_name");
            Notifications.getInstance().clearType(type);
            // An entry with type 0 and no name: createIntent then names it after its number unless
            // that number is special.
            Entry e = new Entry();
            e.entryNumber = number;
            e.entryType = 0;
            // NEW_TASK is added because this activity finishes right after starting the next one.
            startActivity(EntryEditorActivity.createIntentWithoutBrowser(e).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        
        finish();
    }

    /**
     * Returning false means no content view is set up; the activity only dispatches and finishes.
     */
    @Override
    public final boolean shouldSetupContent() {
        return false;
    }
    
}
