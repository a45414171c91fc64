/*
 * Shows the daemon's options as preferences and writes edits back through a DaemonController. It
 * also polls and shows the daemon's status, restarts the daemon, reboots the device and asks for
 * root. onViewCreated makes the controller and calls readOptions. Once the options load, they fill
 * the preferences and status polling starts. Polling is stopped and restarted around restartDaemon
 * and the pause, resume and destroy callbacks. A restart first copies the preference state into
 * daemonController.options through refreshOptions, then hands the controller to a RestartTask. The
 * checkRunning and optionsReaded flags decide whether the one-second status loop may run.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import fennevio.apps.rootcallblocker.R;
import tiny.lib.misc.Strings;
import tiny.lib.misc.app.ExFragment;
import tiny.lib.misc.root.RootChecker;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.phone.utils.DaemonController;

@tiny.lib.misc.annotations.LayoutId(value = "R.layout.daemon_options_fragment")
public class DaemonOptionsFragment extends ExFragment implements tiny.lib.ui.preference.meta.MetaPreference.OnPreferenceChangedListener
{
	
	private static final String TAG = "DaemonOptionsFragment";
	
	// Disables the dependent preference while the checkbox is checked
	public static final tiny.lib.ui.preference.meta.MetaPreference.DependencyRule CHECKED_TO_DISABLE = new tiny.lib.ui.preference.meta.MetaPreference.DependencyRule() {
		
		@Override
		public final void apply(tiny.lib.ui.preference.meta.MetaPreference metaPreference, tiny.lib.ui.preference.meta.MetaPreference.DependencyHolder holder)
		{
			// The rule acts only on a checkbox and does nothing for other preference types. When
			// the checkbox has visibility 0 and is enabled, the dependent is enabled exactly when
			// the box is unchecked. Otherwise the library's default rule decides.
			if(metaPreference instanceof tiny.lib.ui.preference.meta.MetaCheckBoxPreference) {
				if(metaPreference.getVisibility() == 0 && metaPreference.isEnabled()) {
					holder.dependent.setEnabled(!((tiny.lib.ui.preference.meta.MetaCheckBoxPreference)metaPreference).isChecked());
					return;
				} 
				
				tiny.lib.ui.preference.meta.MetaPreference.DEFAULT_DEPENDENCY_RULE.apply(metaPreference, holder);
			}
		}
	};

    @tiny.lib.misc.annotations.ViewId( value = "R.id.prefRebootDevice" )
    tiny.lib.ui.preference.meta.MetaPreference prefRebootDevice;

    @tiny.lib.misc.annotations.ViewId( value = "R.id.prefRequestRoot" )
    tiny.lib.ui.preference.meta.MetaPreference prefRequestRoot;

    @tiny.lib.misc.annotations.ViewId(value = "R.id.prefUseDefaults")
	tiny.lib.ui.preference.meta.MetaCheckBoxPreference prefUseDefaults;
	
	@tiny.lib.misc.annotations.ViewId(value = "R.id.prefRilOptions")
	tiny.lib.ui.preference.meta.MetaListPreference prefRilOptions;
	
	@tiny.lib.misc.annotations.ViewId(value = "R.id.prefPhoneOptions")
	tiny.lib.ui.preference.meta.MetaMultiSelectListPreference prefPhoneOptions;
	
	@tiny.lib.misc.annotations.ViewId(value = "R.id.prefRestartDaemon")
	tiny.lib.ui.preference.meta.MetaPreference prefRestartDaemon;

    @tiny.lib.misc.annotations.ViewId(value = "R.id.prefDaemonStatus")
	tiny.lib.ui.preference.meta.MetaPreference prefDaemonStatus;
	
	/**
	 * Becomes true only after the first successful read, and startChecking does nothing until
	 * then.
	 */
	private boolean optionsReaded = false;
	
	/**
	 * Volatile because it is cleared by stopChecking and tested by the runnable each time it runs.
	 */
	private volatile boolean checkRunning = false;

    private DaemonController daemonController;

    /**
     * The three status colours are resolved once in onViewCreated and passed to getStatusText on
     * each poll.
     */
    private int colorStatusGood;

    private int colorStatusWait;

    private int colorStatusBad;

    // Polls the daemon status once a second while the fragment is visible
    private final Runnable checkStatusRunnable = new Runnable() {

        @Override
        public final void run() {
            tiny.lib.log.Logger.debug(TAG, "run(): running check...");

            // Dropping any queued copy of itself first keeps at most one pending post. Two loops
            // are therefore never interleaved.
            tiny.lib.misc.Strings.getHandler().removeCallbacks( this );

            if(!checkRunning || !isVisible())
                return;

            // The check itself runs in the background, so this only schedules it. The flags are
            // re-tested afterwards because stopChecking or a hide may have happened meanwhile.
            checkDaemonStatus();

            if(checkRunning && isVisible())
                tiny.lib.misc.Strings.getHandler().postDelayed(checkStatusRunnable, 1000);

        }
    };

    public DaemonOptionsFragment() {
    }

    public DaemonOptionsFragment(Bundle args) {
        super(args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The controller must exist before readOptions, which captures it. refreshOptions, in
        // turn, writes into its options object.
        daemonController = new DaemonController();

        prefUseDefaults.addDependent(prefRilOptions, CHECKED_TO_DISABLE);
        prefUseDefaults.addDependent(prefPhoneOptions, CHECKED_TO_DISABLE);

        colorStatusGood = getResources().getColor(R.color.daemonStatusGood);
        colorStatusWait = getResources().getColor(R.color.daemonStatusWait);
        colorStatusBad = getResources().getColor(R.color.daemonStatusBad);

        readOptions();

        prefRestartDaemon.setOnPreferenceClickListener(new tiny.lib.ui.preference.meta.MetaPreference.OnPreferenceClickListener() {
            @Override
            public final void onClick(tiny.lib.ui.preference.meta.MetaPreference metaPreference)
            {
                restartDaemon();
            }
        });

        prefRebootDevice.setOnPreferenceClickListener(new tiny.lib.ui.preference.meta.MetaPreference.OnPreferenceClickListener() {

            @Override
            public void onClick(tiny.lib.ui.preference.meta.MetaPreference metaPreference) {
                tiny.lib.misc.app.Dialogs.createDialog(R.string.title_restart_device,
                        R.string.confirmRestart, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(DialogInterface.BUTTON_POSITIVE == which)
                            rebootDevice();

                    }
                }, new int[]{R.string.yes, R.string.no}).show();
            }
        });

        prefRequestRoot.setOnPreferenceClickListener(new tiny.lib.ui.preference.meta.MetaPreference.OnPreferenceClickListener() {
            @Override
            public final void onClick(tiny.lib.ui.preference.meta.MetaPreference preference) {
                requestRoot();
            }
        });
	}

    private void requestRoot() {
        // Root is checked and acquired off the UI thread. Each outcome, including any exception,
        // is reported by a long toast on the UI thread using the application context.
        BackgroundExecutor.execute(new tiny.lib.misc.utils.BackgroundTask() {

            @Override
            public final void run() {

                try {
                    tiny.lib.misc.root.RootChecker rc = tiny.lib.misc.root.RootChecker.getInstance();
                    if(rc.hasRoot()) {
                        rc.acquireRoot();
                        onUiThread(new Runnable() {

                            @Override
                            public final void run() {
                                Toast.makeText(tiny.lib.misc.context.AppContext.context, R.string.message_root_gained,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    } else onUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            Toast.makeText(tiny.lib.misc.context.AppContext.context, R.string.message_root_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } catch ( Exception e ) {
                    onUiThread( new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText( tiny.lib.misc.context.AppContext.context, R.string.message_root_failed, Toast.LENGTH_LONG ).show();
                        }
                    } );
                    return;
                }
            }
        });
    }

    private void rebootDevice() {
        tiny.lib.misc.app.Dialogs.runTask(R.string.msgWorking, R.string.msgRebooting, true,
                new tiny.lib.misc.app.Dialogs.DialogCallback() {

            @Override
            public void doWork(tiny.lib.misc.app.Dialogs.DialogHandle handle) {
                // A non-successful reboot command is turned into an exception here. When
                // onFinished gets a false success flag, it offers Retry, which calls rebootDevice
                // again, or Cancel, which leaves it.
                if(!RootChecker.getInstance().execute("reboot").isSuccess()) {
                    throw new RuntimeException("Can't perform reboot!");
                }
            }

            @Override
            public void onFinished(tiny.lib.misc.app.Dialogs.DialogHandle handle, boolean success) {
                super.onFinished(handle, success);
                if(!success) {
                    tiny.lib.misc.app.Dialogs.createDialog( R.string.error, R.string.reboot_failed, true,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(DialogInterface.BUTTON_POSITIVE == which) {
                                    rebootDevice();
                                }
                            }
                    }, new int[]{R.string.retry, R.string.cancel}).show();
                }
            }
        }, 0, false);
    }

	private void readOptions() {
		final DaemonController daemonConnector = daemonController;
        DaemonController.ReadOptionsCallback callback = new DaemonController.ReadOptionsCallback() {
			
			@Override
			public final void onOptionsRead(tiny.lib.phone.daemon.model.DaemonOptions options) {
				// Loading comes first, and optionsReaded is set before startChecking, because
				// startChecking is a no-op while the flag is false.
				loadOptions(options);
				optionsReaded = true;
				startChecking();
			}
			
			@Override
			public final void onError() {
				// On a read failure, Retry repeats the whole read with its progress dialog. Close
				// finishes the hosting activity.
				tiny.lib.misc.app.Dialogs.createDialog(R.string.error, R.string.daemonErrorCommunicating, false, 
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							readOptions();
						} else {
							getActivity().finish();
						}
					}
				}, new int[]{R.string.retry, R.string.close}).show();
			}
		};
		
        tiny.lib.misc.app.Dialogs.runTask(tiny.lib.phone.daemon.R.string.daemonWorkingTitle, tiny.lib.phone.daemon.R.string.gettingDaemonOptions, 
				true, new DaemonController.ReadOptionsTask(daemonConnector, callback), 200, false);
	}
	
	private void loadOptions(tiny.lib.phone.daemon.model.DaemonOptions options) {
		// Listeners are detached so that filling the preferences from code does not report
		// changes. Only the RIL and phone-option listeners are reattached at the end.
		prefRilOptions.setOnPreferenceChangedListener(null);
		prefPhoneOptions.setOnPreferenceChangedListener(null);
		prefUseDefaults.setOnPreferenceChangedListener(null);
		
		prefUseDefaults.setChecked(options.useDefaults);
		
		// Daemon RIL mode to list index
		switch(options.settings.rilMode) {
        // Example: rilMode 0 selects index 3 and rilMode 2 selects index 2. Any value other than
        // 0, 1 or 2, such as 255, selects index 0.
        case 0:
            prefRilOptions.setIndex(3);
            break;
        case 1:
            prefRilOptions.setIndex(1);
            break;
        case 2:
            prefRilOptions.setIndex(2);
            break;
        default:
            prefRilOptions.setIndex(0);
            break;
        }
		
		// The current selection array is edited in place, so the list must have at least three
		// items.
		boolean[] selection = prefPhoneOptions.getSelectedItems();
		
		selection[0] = options.settings.firstPhoneOption;
		selection[1] = options.settings.secondPhoneOption;
		selection[2] = options.settings.thirdPhoneOption;
		
		prefPhoneOptions.setSelectedItems(selection);
		
		prefRilOptions.setOnPreferenceChangedListener(this);
		prefPhoneOptions.setOnPreferenceChangedListener(this);
		
	}
	
	@Override
	public void onChanged(tiny.lib.ui.preference.meta.MetaPreference metaPreference) 
	{	
	}
	
	private void restartDaemon() {
		// Polling stops during the restart and resumes only from onRestarted. If the user cancels
		// the error dialog, polling stays stopped.
		stopChecking();
		
		// The preference state is copied into daemonController.options before the RestartTask
		// receives the controller.
		refreshOptions();
		
		DaemonController daemonConnector = daemonController;

        DaemonController.RestartCallback cb = new DaemonController.RestartCallback() {
			
			@Override
			public final void onRestarted() {
				startChecking();
			}

			@Override
			public final void onError() {
				
				tiny.lib.misc.app.Dialogs.createDialog(R.string.error, R.string.daemonErrorCommunicating, 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							restartDaemon();
						} 
					}
				}, new int[]{R.string.retry, R.string.cancel}).show();
			}
		};
		
        tiny.lib.misc.app.Dialogs.runTask(tiny.lib.phone.daemon.R.string.title_restart, 
				tiny.lib.phone.daemon.R.string.message_restart_daemon, true, 
				new DaemonController.RestartTask(daemonConnector, cb));
	}
	
	private void refreshOptions() {
		// List index to daemon RIL mode
		switch(prefRilOptions.getIndex()) {
        // This reverses the mapping in loadOptions. Index 3 gives mode 0, indexes 1 and 2 keep
        // their number, and index 0 or anything else gives 255. A daemon mode of 255 therefore
        // round-trips as index 0 and back to 255.
        case 1:
            daemonController.options.settings.rilMode = 1;
            break;
        case 2:
            daemonController.options.settings.rilMode = 2;
            break;
        case 3:
            daemonController.options.settings.rilMode = 0;
            break;
        default:
            daemonController.options.settings.rilMode = 255;
            break;
        }
		
		// Only the first three selections are copied, in the same order loadOptions filled them.
		boolean[] selection =  prefPhoneOptions.getSelectedItems();
		daemonController.options.settings.firstPhoneOption = selection[0];
		daemonController.options.settings.secondPhoneOption = selection[1];
		daemonController.options.settings.thirdPhoneOption = selection[2];
		
		daemonController.options.useDefaults = prefUseDefaults.isChecked();
		
	}
	
	private void checkDaemonStatus() {  
		BackgroundExecutor.execute(new tiny.lib.misc.utils.BackgroundTask() {
			
			@Override
			public final void run() {

                final DaemonController statusCtrl = daemonController;
                // The status text is built off the UI thread, coloured with the good, wait or bad
                // colour. Only the finished text is posted to the UI thread.
                final CharSequence summary = DaemonController.getStatusText(
                        colorStatusGood, colorStatusWait, colorStatusBad);

				Strings.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						// Exceptions from setting the summary are swallowed, so a poll that lands
						// after the view is gone has no effect.
						try {
                            prefDaemonStatus.setSummary(summary);
						} catch(Exception ex) {
						}
					}
				});
			}
		});
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		stopChecking();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Polling does not begin here before the first successful read, because startChecking
		// checks optionsReaded.
		startChecking();
	}

	@Override
	public void onDestroyView() {
		// Polling is stopped before the view is torn down, so no queued check reaches the status
		// preference afterwards.
		stopChecking();
		super.onDestroyView();
	}
	
	private void startChecking() {
		if(optionsReaded) {
			// Removing any pending post first means repeated calls, from onResume and from the
			// read or restart callbacks, still leave a single loop.
			Strings.getHandler().removeCallbacks(checkStatusRunnable);
			checkRunning = true;
			Strings.getHandler().post(checkStatusRunnable);
		}
	}
	
	private void stopChecking() {
		// The flag is cleared before removing callbacks, so a run already in progress will not
		// post itself again.
		checkRunning = false;
		Strings.getHandler().removeCallbacks(checkStatusRunnable);
	}
	
}
