/*
 * Wizard page that asks for the phone-state permission when Next is pressed; only after a grant
 * does it open the main activity at page 1 and finish the activity hosting the wizard.
 */
package fennevio.apps.rootcallblocker.ui.wizard;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources.IdRes;
import fennevio.apps.rootcallblocker.AppResources.LayoutRes;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.utils.PermissionHelper;

import tiny.lib.misc.context.AppContext;

public class PermissionsGrantPage extends WizardPageModel
{
	@Override
	protected void onCreated( Bundle savedInstanceState )
	{
		super.onCreated(savedInstanceState);		
		
		setTitle("Permissions");		
		setContent( LayoutRes.wizard_simple_text_content );
		
		TextView text = (TextView) findViewByIdEx(IdRes.text);
		text.setText("To work effectively, RCB needs permission to make and manage phone calls.\n\nYou must ALLOW when prompted.");
		
		View button = findViewByIdEx(IdRes.button);
		button.setVisibility(View.GONE);
	}

	@Override
	public boolean onNextClicked()
	{
		PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionResultListener()
		{
			
			@Override
			public void onResult(boolean isGranted)
			{
				// On denial the listener does nothing, so the wizard activity is finished only
				// after a grant.
				if (isGranted)
				{
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
					// application context rather than from an activity.
					Intent intent = RcbMainActivity.intentForPage(1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppContext.context.startActivity(intent);	
					PermissionsGrantPage.this.getActivity().finish();
				}	
			}
			
		}, Manifest.permission.READ_PHONE_STATE);
		
		return (true);
	}
}
