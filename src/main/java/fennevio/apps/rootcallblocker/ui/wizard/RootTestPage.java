/*
 * Decides, through AppConfig, whether the app runs in root mode by testing for root, falling back
 * to a no-root mode when that fails. On SDK 26 and up no test runs, and the page shows a failure
 * offering exit or proceeding without root. Otherwise Next, or Retry via Back, requests
 * phone-state permission and then runs a delayed background root check. That check accepts at once
 * when bypass is checked or the daemon already runs, or else starts a DaemonDetector. Each outcome
 * ends in rootGained or rootFailed, which set the flags onNextClicked and onBackClicked read to
 * advance, retry or exit.
 */
package fennevio.apps.rootcallblocker.ui.wizard;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources.ColorResources;
import fennevio.apps.rootcallblocker.AppResources.IdRes;
import fennevio.apps.rootcallblocker.AppResources.LayoutRes;
import fennevio.apps.rootcallblocker.AppResources.StringIds;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.WizardActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.AppUtils;
import fennevio.apps.rootcallblocker.utils.PermissionHelper;

import tiny.lib.system.SeLinuxStatus;
import tiny.lib.log.Logger;
import tiny.lib.misc.Strings;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.root.RootChecker;
import tiny.lib.misc.utils.BackgroundExecutor;
import tiny.lib.misc.utils.BackgroundTask;
import tiny.lib.phone.daemon.service.DaemonServiceHelper;
import tiny.lib.phone.utils.DaemonDetector;
import tiny.lib.phone.utils.DaemonDetector.DetectionListener;

/**
 * Root test page
 */
public class RootTestPage extends WizardPageModel
{
	// ------------------------------- Constants
	// -------------------------------

	/**
	 * The logger tag
	 */
	static private final String TAG = "RootTestPage";

	/**
	 * maximum retries
	 */
	static private final int MAX_RETRIES = 2;

	/**
	 * Progress status message and progress
	 */
	private TextView progressStatus;
	private ProgressBar testProgress;

	/**
	 * mText holds the main message; mSubText is shown only while the progress views are visible.
	 */
	private TextView mText;
	private TextView mSubText;

	/**
	 * Bypass detection request
	 */
	private CheckBox mBypassDetection;

	/**
	 * Retries
	 */
	private int mRetriesCount = 0;

	/**
	 * Should next
	 */
	private boolean shouldGoNext = false;

	/**
	 * noRootModeOn is set by any rootFailed call with retry and is never cleared on this page; it
	 * makes Next pick no-root mode and Back rerun the test. exitAppOnBack, set only on SDK 26 and
	 * up, makes Back prompt to exit instead.
	 */
	private boolean noRootModeOn = false;
	private boolean exitAppOnBack = false;

	/**
	 * Restore in case of Android rotation
	 */
	private boolean mRootGained;

	/**
	 * The real daemon detection mechanism (test)
	 */
	private DaemonDetector daemonStartWizard;

	/**
	 * @see fennevio.apps.rootcallblocker.ui.wizard.WizardPageModel#onCreated(android.os.Bundle)
	 */
	@Override
	protected void onCreated( Bundle savedInstanceState )
	{
		super.onCreated(savedInstanceState);

		// The root-gained flag survives recreation through the bundle, and onShow replays
		// rootGained when it is set.
		if (savedInstanceState != null)
		{
			mRootGained = savedInstanceState.getBoolean("rootGained",
					false);
		}

		setContent(LayoutRes.wizard_root_page_item);

		/*
		 * Get views
		 */
		mText = (TextView) findViewByIdEx(IdRes.text);
		mSubText = (TextView) findViewByIdEx(IdRes.subText);
		progressStatus = (TextView) findViewByIdEx(IdRes.rootTestProgressStatus);
		mBypassDetection = (CheckBox) findViewByIdEx(IdRes.bypassDetection);
		// The bypass checkbox starts visible; Next and Retry hide it before testing, and
		// rootFailed shows it again only when retry is on and bypass is allowed.
		mBypassDetection.setVisibility( View.VISIBLE );

		testProgress = (ProgressBar) findViewByIdEx(IdRes.rootTestProgress);
		testProgress.setMax(100);

		/*
		 * Progress initially hidden
		 */
		showProgress(false, false);
		
		// From SDK 26 the root test is not offered at all: the page opens straight in the failed
		// state with retry on and bypass hidden, and Back becomes an exit prompt.
		if (Build.VERSION.SDK_INT >= 26) 
		{ 
		    this.exitAppOnBack = true; 
		    rootFailed(getString( StringIds.rootFailedInOreoTitle ),
		        getString( StringIds.rootFailedInOreoText ), true, false ); 
		} 
		else 
		{
    		mText.setText(StringIds.wizardPageWelcomeText);
    		setTitle(StringIds.wizardPageWelcomeTitle);
		}
	}

	/**
	 * @see fennevio.apps.rootcallblocker.ui.wizard.WizardPageModel#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("rootGained", mRootGained);
	}

	/**
	 * Test root
	 */
	private void testRoot()
	{

		// Permission must be granted before any test runs; a denial sends the wizard back instead
		// of testing.
		PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionResultListener()
		{
			
			@Override
			public void onResult(boolean isGranted)
			{			
				if (isGranted)
				{
					executeRootTests();
				}
				else
				{
					getWizard().goBack();
				}	
			}
			
		}, Manifest.permission.READ_PHONE_STATE);
	}
	
	private void executeRootTests()
	{
		try
		{
			showProgress(false, false);
			// Resets the title color to the action bar color, undoing the red that an earlier
			// rootFailed may have set.
			getTitleView().setTextColor(
					AppContext.context.getResources().getColor(
							ColorResources.actionbar));
			setTitle(AppContext.context.getString(StringIds.wizardPageRootTestingTitle));
			mText.setText(AppContext.context.getString(StringIds.wizardPageRootTestingText));
			// Both buttons stay disabled during the test; rootGained re-enables only Next, while
			// rootFailed with retry re-enables both.
			getWizard().setNextButtonEnabled(false);
			getWizard().setBackButonEnabled(false);

			/**
			 * Waits briefly before testing root. Executed in background
			 * thread to avoid the lag effect during delay
			 */
			BackgroundExecutor.execute(new BackgroundTask()
			{

				@Override
				public void run()
				{
					try
					{
						Thread.sleep(2000);
					} catch (InterruptedException e)
					{
						// An interrupt is only logged, and the test goes on without the full 2 s
						// wait.
						Logger.log("Error", e);
					}

					// The SDK is checked again so the test path also ends in a failure with Back
					// as exit on SDK 26 and up; rootFailed touches views, so it is run on the UI
					// thread.
					if (Build.VERSION.SDK_INT >= 26) 
					{ 
					    onUiThread(new Runnable() 
					    { 

			                @Override
			                public void run()
			                {
			                    exitAppOnBack = true; 
			                    rootFailed(StringIds.wizardPageRootFailedText, true, false); 
			                }
					        
					    });
					} 
					else 
					{ 
				        // hasRoot runs on this background thread after the delay; release is
				        // called only on the branch where root was found, after the detector has
				        // been started.
				        RootChecker rootChecker = RootChecker.getInstance();
				        if( rootChecker.hasRoot() )
				        {
				            // Start detector
				            startDaemonDetector();
				            
				            rootChecker.release();
				        }
				        else
				        {
				            onUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                    				// The two-argument overload keeps retry on and passes
                    				// showBypass true, so the bypass checkbox is shown again for
                    				// the next attempt.
                    				rootFailed(StringIds.wizardPageRootFailedText, true);
                                }
				            });
				        }
					} 
				}

			});
		} catch (Exception e)
		{
		}
	}

	/**
	 * Start-up daemon and get Detection flag. Called from a background
	 * thread
	 */
	private void startDaemonDetector()
	{
		
		try
		{		
			// Runs on the background thread, so every view change below is posted through
			// Strings.post instead of being made directly.
			if( mBypassDetection == null )
			{
				mBypassDetection = (CheckBox)findViewByIdEx(IdRes.bypassDetection);
			}
			
			// A checked bypass box skips detection entirely and records the same result as a
			// successful detection.
			if( mBypassDetection.isChecked() )
			{
				Strings.post( new Runnable()
				{
					public void run()
					{
						AppConfig.setRootRequested( true );
						rootGained();
						// Each success path writes the root flags (setRootRequested here,
						// setRootMode inside rootGained) before starting the PhoneManager service
						// with ACTION_CONFIG_CHANGED.
						Intent intent = PhoneManager.createIntent("ACTION_CONFIG_CHANGED");
						AppContext.context.startService( intent );
					}					
				});
				return;
			}			
			
			// Detection runs only when the daemon service is not already running; a running daemon
			// counts as success at once in the else branch.
			if (!DaemonServiceHelper.isRunning())
			{
				Strings.post( new Runnable()
				{
					public void run()
					{
						setTitle(StringIds.wizardPageRootServiceTestingTitle);
						mSubText.setText( StringIds.wizardRunningDetectionSubTitle );						
					}
				});
				
				showProgress(true, true);
	
				// rootFailed cancels only the detector held in this field, so an older one is
				// cancelled before the field is overwritten and it becomes unreachable.
				if (daemonStartWizard != null)
				{
					daemonStartWizard.cancel();
				}
				daemonStartWizard = new DaemonDetector();
				DetectionListener listener = new DetectionListener(mText, testProgress, progressStatus)
				{
	
					@Override
					public void onError( Exception e )
					{
						// An error gives a retryable failure whose message ends with a tappable
						// send-report link; the two-argument rootFailed also shows the bypass
						// checkbox again.
						Logger.error( TAG, "onBaseDetectError()", e );
						SpannableStringBuilder ssb = new SpannableStringBuilder();
	
						// Error message with instructions
						ssb.append( AppContext.context.getString(StringIds.wizardPageRootServiceFailedText) );
						ssb.append( "\n" );
						append( ssb, 
								AppContext.context.getString( StringIds.title_send_report ),
								new ClickableSpan()
								{	
									@Override
									public void onClick( View widget )
									{
										Logger.sendReport( AppContext.context, "ERROR_BASE_ROOT_SERVICE_FAILED" );									
									}
								},
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
						
						rootFailed( ssb, true );								
					}
									
					@Override
					public void onDetectionFailed()
					{
						// Detection failed
						AppConfig.setRootRequested( true );
						rootFailed( StringIds.wizardPageDaemonDetectFailed, false );
						Intent intent = PhoneManager.createIntent("ACTION_CONFIG_CHANGED");
						AppContext.context.startService( intent );
					}
	
					@Override
					public void onDetectionSucceeded()
					{
						AppConfig.setRootRequested( true );
						rootGained();
						Intent intent = PhoneManager.createIntent("ACTION_CONFIG_CHANGED");
						AppContext.context.startService( intent );
					}
	
				};
	
				// The attempt count is reset to 0 and the listener attached before the first
				// handler message is sent, because that message carries the attempt count in arg1.
				daemonStartWizard.attempt.set(0);
				daemonStartWizard.listener = listener;
				daemonStartWizard.handler.obtainMessage(1, daemonStartWizard.attempt.get(), 0).sendToTarget();
			}
			else
			{
				Strings.post( new Runnable()
				{				
					@Override
					public void run()
					{
						AppConfig.setRootRequested( true );
						rootGained();
						Intent intent = PhoneManager.createIntent("ACTION_CONFIG_CHANGED");
						AppContext.context.startService( intent );						
					}
				});
			}
		}
		catch( final Exception e )
		{	
			// Any exception while starting detection ends in the same retryable message as
			// onError, plus an extra SELinux warning line when SELinux is present and enforcing.
			final Exception exception = e;
			Logger.error( TAG, e );
			Strings.post( new Runnable()
			{				
				@Override
				public void run()
				{
					Logger.error( TAG, "onBaseDetectError()", exception );
					SpannableStringBuilder ssb = new SpannableStringBuilder();

					// Error message with instructions
					ssb.append( AppContext.context.getString(StringIds.wizardPageRootServiceFailedText) );
					ssb.append( "\n" );
					if (SeLinuxStatus.isPresent() && SeLinuxStatus.isEnforcing())
					{
						ssb.append( AppContext.context.getString(StringIds.wizardPageRootServiceFailedSeLinuxWarning) );
						ssb.append( "\n" );
					}
					append( ssb, 
							AppContext.context.getString( StringIds.title_send_report ),
							new ClickableSpan()
							{	
								@Override
								public void onClick( View widget )
								{
									Logger.sendReport( AppContext.context, "ERROR_BASE_ROOT_SERVICE_FAILED" );									
								}
							},
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
					
					rootFailed( ssb, true );
				}
			});
		}
	}

	/**
	 * Appends the text to the builder with the given span over it
	 */
	private static SpannableStringBuilder append( SpannableStringBuilder ssb,
			CharSequence text, Object what, int flags )
	{
		// Example: with ssb holding "Failed\n" (7 chars) and text "Send report" (11 chars), the
		// span covers 7 to 18, so only the appended text is clickable.
		int start = ssb.length();
		ssb.append( text );
		ssb.setSpan( what, start, ssb.length(), flags );
		return ssb;
	}

	/**
	 * Shows or hides the progress views
	 * 
	 * @param visible
	 * @param indeterminate
	 */
	private void showProgress( final boolean visible, final boolean indeterminate )
	{
		// Posted to the UI thread because callers include the background thread in
		// startDaemonDetector; showing the views resets progress to 0 and clears the status text.
		Strings.runOnUiThread( new Runnable()
		{
			public void run()
			{
				if (visible)
				{
					testProgress.setVisibility(View.VISIBLE);
					progressStatus.setVisibility(View.VISIBLE);
					testProgress.setProgress(0);
					testProgress.setIndeterminate(indeterminate);
					progressStatus.setText(null);
					mSubText.setVisibility( View.VISIBLE );
				}
				else
				{
					testProgress.setVisibility(View.GONE);
					progressStatus.setVisibility(View.GONE);
					mSubText.setVisibility( View.GONE );
				}
			}
		});
	}

	/**
	 * Displays failed root
	 * 
	 * @param resId
	 * @param retry
	 */
	private void rootFailed( int resId, boolean retry )
	{
		// These overloads default to the generic failed title; the int and CharSequence
		// two-argument forms always pass showBypass true, while the (int, boolean, boolean) form
		// lets the caller hide the checkbox.
		rootFailed( getString( StringIds.wizardPageRootFailedTitle),
		        AppContext.context.getString( resId ), retry, true );
	}

    private void rootFailed( int resId, boolean retry, boolean bypass)
    {
        rootFailed( getString( StringIds.wizardPageRootFailedTitle),
                AppContext.context.getString( resId ), retry, bypass );
    }
    
	private void rootFailed( CharSequence text, boolean retry )
	{
		rootFailed( getString( StringIds.wizardPageRootFailedTitle), 
		        text, retry, true );
	}

	private void rootFailed( CharSequence title, final CharSequence message, final boolean retry, boolean showBypass )
	{
		try
		{
			// Cancelling is attempted on every failure, and any exception from it is swallowed so
			// the page still shows the failure.
			if (daemonStartWizard != null)
			{
				daemonStartWizard.cancel();
			}
		} catch (Exception e)
		{

		}

		// Views are touched only while the fragment is attached; otherwise the failure is retried
		// after 500 ms through retryDelayed.
		if (isAdded())
		{
			showProgress(false, false);

			getTitleView().setTextColor(
					getResources().getColor(
					ColorResources.ics_swatch_red_dark));
			mText.setText( message );
			setTitle( title );

			// Without retry, Next becomes a plain Next that onNextClicked lets through via
			// shouldGoNext, and Back is left as it was.
			if (!retry)
			{
				this.shouldGoNext = true;
				getWizard().setNextButtonText(
						AppContext.context.getString(StringIds.next));
				getWizard().setNextButtonEnabled(true);
			}
			else
			{
				// With retry, Back reads Exit or Retry to match what onBackClicked will do for
				// exitAppOnBack, and Next offers proceeding without root, which onNextClicked
				// handles through noRootModeOn.
				this.shouldGoNext = false;
				this.noRootModeOn = true;
    			getWizard().setBackButonEnabled(true);
    			if( this.exitAppOnBack )
    			{
    			    getWizard().setBackButtonText( getString( StringIds.exit ) );
    			}
    			else
    			{
    			    getWizard().setBackButtonText( getString( StringIds.retry ) );    			    
    			}
				getWizard().setNextButtonEnabled(true);
				getWizard().setNextButtonText(getString( StringIds.noRootProceedWithNoRoot ));
				
				if( mBypassDetection == null )
				{
					mBypassDetection = (CheckBox)findViewByIdEx(IdRes.bypassDetection);
				}
				
				if( mBypassDetection != null )
				{
					if( showBypass )
					{
						mBypassDetection.setVisibility( View.VISIBLE );					
					}
					else
					{
						mBypassDetection.setVisibility( View.GONE );					
					}
				}
			}
		}
		else
		{
			Logger.warn( TAG, "rootFailed(): fragment not attached to activity");
			
			if( !retryDelayed( new BackgroundTask()
			{
				public void run()
				{
					// The retry goes through the two-argument overload, so a custom title is
					// replaced by the default failed title and showBypass becomes true.
					rootFailed( message, retry );
				}

			}, 500 ) )
			{			
				try
				{
					AppUtils.showRestartDialog( AppContext.context, WizardActivity.createIntent(), StringIds.rcb_app_name, StringIds.root_failed_restart );
				}
				catch( Exception e )
				{
					Logger.log( TAG, "rootFailed()", e );
				}
			}
		}
	}

	/**
	 * Displays successful root
	 */
	private void rootGained()
	{
		// Root mode is stored before the attached check, so it is saved even when the page is no
		// longer shown.
		AppConfig.setRootMode( true );

		if (isAdded())
		{
			showProgress(false, false);

			// mRootGained is set only while attached; onShow, onNextClicked and
			// onSaveInstanceState all read it.
			mRootGained = true;
			setTitle(StringIds.wizardPageRootGainedTitle);
			getWizard().setNextButtonText(
					AppContext.context.getString(StringIds.next));
			getWizard().setNextButtonEnabled(true);
			mText.setText(AppContext.context.getString(StringIds.wizardPageRootGainedText));
		}
		else
		{
			Logger.warn( TAG, "rootGained(): fragment not attached to activity");

			try
			{
				// When detached, the page opens the main activity at page 1 directly; only if that
				// throws does it schedule a retry, and then fall back to a restart dialog.
				Intent intent = RcbMainActivity.intentForPage(1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppContext.context.startActivity(intent);
			}
			catch( Exception e )
			{			
				if( !retryDelayed( new BackgroundTask()
				{
					public void run()
					{
						rootGained();
					}
					
				}, 500 ) )
				{
			        AppUtils.showRestartDialog( AppContext.context, RcbMainActivity.intentForPage(1), StringIds.rcb_app_name, StringIds.root_gained_restart );
				}				
			}
		}
	}

	/**
	 * Schedules the provided runnable after a delay and increments the
	 * retries counter.
	 * 
	 * @param toRun
	 * @param delayMillis
	 * @return <code>True</code> if retry is possible
	 */
	private boolean retryDelayed( Runnable toRun, long delayMillis )
	{
		// Example: with MAX_RETRIES at 2, the first two calls return true and schedule the task,
		// and the third returns false; the counter is shared by rootFailed and rootGained and is
		// never reset.
		mRetriesCount++;

		if (mRetriesCount > MAX_RETRIES)
		{
			Logger.warn( TAG, "retryDelayed(): retry count exceeded");
			return false;
		}

		Logger.log( TAG, "retryDelayed(): retry %s");
		Strings.postDelayed( toRun, delayMillis );
		return true;
	}

	/**
	 * @see fennevio.apps.rootcallblocker.ui.wizard.WizardPageModel#onShow()
	 */
	@Override
	public void onShow()
	{
		super.onShow();

		// Each show re-enables Next and sets Back to an enabled Exit, overriding the state left by
		// a previous visit; with a saved root result the success state is rebuilt.
		getWizard().setNextButtonEnabled(true);
		
		getWizard().setBackButtonText( getString( StringIds.exit ) );
		getWizard().setBackButonEnabled( true );
		
		if (mRootGained)
		{
			rootGained();
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see fennevio.apps.rootcallblocker.ui.wizard.WizardPageModel#onBackClicked()
	 */
	@Override
	public boolean onBackClicked()
	{
	    // The order matters: exit mode wins, then no-root mode hides the bypass box and reruns the
	    // test, then an enabled Back asks to exit; otherwise it returns false.
	    if( exitAppOnBack )
	    {
	        promptFoExit();
	        return true;
	    }
	    
		if (noRootModeOn)
		{			
			try
			{
				if( mBypassDetection == null )
				{
					mBypassDetection = (CheckBox)findViewByIdEx(IdRes.bypassDetection);
				}
				
				mBypassDetection.setVisibility( View.GONE );
			}
			catch( Exception e )
			{	
				Logger.error( TAG, "error", e );				
			}

			// try again button
			testRoot(); 
			return true;
		}
		else if( getWizard().backButton.isEnabled() )
		{					
			promptFoExit();			
			return true;
		}
		return(false);
	}
	
    /**
     * Asks the user to confirm leaving the wizard
     */
    private void promptFoExit()
    {
        Dialogs.create( StringIds.rcb_app_name, 
                StringIds.msgConfirmExit,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        // Only the positive button acts: a WizardActivity host is asked to
                        // exitWizard, and any other host is simply finished.
                        if( DialogInterface.BUTTON_POSITIVE == which )
                        {
                            try
                            {
                                if( getActivity() instanceof WizardActivity )
                                {
                                    ((WizardActivity)getActivity()).exitWizard();
                                }
                                else
                                {
                                    getActivity().finish();
                                }
                            }
                            catch( Exception e )
                            {
                                Logger.error( TAG, "onClick()", e );   
                            }

                        }
                    }
                },
                new int[] { StringIds.yes,
                        StringIds.no }).show();
    }

	/**
	 * (non-Javadoc)
	 * 
	 * @see fennevio.apps.rootcallblocker.ui.wizard.WizardPageModel#onNextClicked
	 */
	@Override
	public boolean onNextClicked()
	{
		// After a failure with retry, Next stores no-root mode (root mode off, root still marked
		// requested) and returns false without testing.
		if (noRootModeOn)
		{
			AppConfig.setRootMode( false );
			AppConfig.setRootRequested( true );			
			return (false);
		}

		// After a success or a failure without retry, Next also returns false without starting
		// another test.
		if (mRootGained || shouldGoNext)
		{
			return (false);
		}

		try
		{
			if( mBypassDetection == null )
			{
				mBypassDetection = (CheckBox)findViewByIdEx(IdRes.bypassDetection);
			}
			
			mBypassDetection.setVisibility( View.GONE );
		}
		catch( Exception e )
		{	
			Logger.error( TAG, "error", e );				
		}

		// Try root and wait
		testRoot();
		// Otherwise Next starts the test and returns true; the result arrives later,
		// asynchronously, through rootGained or rootFailed.
		return (true);
	}
}
