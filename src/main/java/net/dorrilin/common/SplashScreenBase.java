package net.dorrilin.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.dorrilin.common.services.FirebaseMessageServiceBase;

/**
 * Launch activity: shows an image, checks Google Play services, then routes to district choice,
 * login or home and finishes.
 */
public abstract class SplashScreenBase extends PLActivity
{
	protected enum ENUM_GOOGLEPLAY_STATUS
	{
		VALID,			//available and up to date
		UPDATE_REQUIRED,	//available but update is required
		MISSING,		//not available or invalid
		OTHER,			//other errors
	}
	
	@Override
	protected String getAnalyticsViewTitle()
	{
		// this is a no-op activity so no analytics
		
		return "";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// show the launch screen image
		
		ImageView imageView = new ImageView(this);
		
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
		    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// An out-of-memory error while decoding the launch image is swallowed so startup can carry
		// on without it.
		try
		{
			imageView.setImageResource(R.drawable.launchscreen);
			
			setContentView(imageView);
		}
		catch (OutOfMemoryError error)
		{
			PLLog.printStackTrace(error);
			
			// do nothing to allow the app to launch
		}
	}

	protected abstract void setup();
	
	protected abstract void goToLogin();
	
	protected abstract void goToHomeScreen();
	
	protected abstract void goToChooseDistrict();
	
	protected abstract Boolean checkNeedsLogin();
	
	// The startup checks run once per screen; a later resume leaves that run to finish alone.
	private boolean startupStarted;
	
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		if (startupStarted)
		{
			return;
		}
		startupStarted = true;
		
		// run the startup checks on a background thread
		
		Handler handler = new Handler();
		final SplashScreenBase splash = this;
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// sleep for a second before continuing
				
				try
				{
					// A fixed one-second delay on the background thread keeps the splash image on
					// screen.
					Thread.sleep(1 * 1000);
				}
				catch (InterruptedException error)
				{
					
					error.printStackTrace();
				}
							
				// check for GooglePlay services
				
				ENUM_GOOGLEPLAY_STATUS googlePlayStatus = getGoogleAPIStatus(splash);
				
				if (googlePlayStatus == ENUM_GOOGLEPLAY_STATUS.VALID)
				{
				    // init google play
					
					FirebaseMessageServiceBase.setupPushNotifications(splash);
					
				    // setup() runs before the virtual host is read, and both that check and
				    // checkNeedsLogin run off the UI thread.
				    setup();
					
					// did we have a virtual host?
				    
				    final boolean has_virtualhost = PLUtil.validateString(PLUtil.getVirtualHost());
				    
				    PLUtil.analyticsSetVirtualHost();
					
				    // if the deprecation check is stale, ask the server whether this version must be updated
				    if (has_virtualhost && PLUtil.isNetworkOn() && PLUtil.isResourceStale(PLUtil.Resource.DEPRECATED))
				    {
				    	if (Api.Deprecated())
				    	{
				    		// deprecated, means the device should be updated
				    		
					    	runOnUiThread(new Runnable()
					    	{
					    		@Override
					    		public void run()
					    		{
							    	PLUtil.getAlertDialogBuilder(splash).setTitle(R.string.ModalDialog_Alert_Title_RequiredUpdate).setMessage(R.string.ModalDialog_Alert_Prompt_RequiredUpdate)
										.setNegativeButton(R.string.ModalDialog_Button_Exit, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												// if they choose to exit, send them out the door...
												
												finish();
											}
										})
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												try
												{
													startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
												}
												catch (ActivityNotFoundException anfe)
												{
													startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
												}
												
												finish();
											}
										})
							    		.show();	
					    		}
					    	});
					    	// Stops here so routing and finish() do not run while the update
					    	// dialog is open; the check stays stale, so the next start asks again.
					    	return;
				    	}
				    	
				    	PLUtil.setUpdatedTime(PLUtil.Resource.DEPRECATED);
				    }
				    
				    // without a virtual host choose a district, otherwise go to login
				    // if it is required and the user is not logged in, else go home
				    
				    boolean logged_in = PLUtil.isLoggedIn();
				    
				    Boolean needsLogin = checkNeedsLogin();
				    
				    // A null from checkNeedsLogin means the check failed, which is why the result
				    // is a Boolean and not a boolean.
				    if (needsLogin == null)
				    {
				    	// something bad happened, show an alert dialog and don't continue
				    	
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								PLUtil.getAlertDialogBuilder(splash)
									.setTitle(R.string.error)
									.setMessage(getString(R.string.error_occurred))
									.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											// if they choose to exit, send them out the door...
											
											finish();
										}
									})
									.show();	
							}
						});
						return;
				    }
				    
				    // With no virtual host, the district must be chosen first whatever the login
				    // state.
				    if (!has_virtualhost)
				    {
					    goToChooseDistrict();
				    }
				    else if (needsLogin && !logged_in)
				    {
					    goToLogin();
				    }
				    else
				    {
					    goToHomeScreen();
				    }
				    
				    // close the splash screen activity, to prevent future use of back-arrow
				    
				    finish();
				}
				else
				{
					// SERVICE_UPDATING and version-update results get the update message, missing
					// or invalid get the required message, and everything else gets the generic
					// one.
					final int fAlertMsgId = googlePlayStatus == ENUM_GOOGLEPLAY_STATUS.UPDATE_REQUIRED             ?
					                        R.string.ModalDialog_Alert_Prompt_GooglePlayRequiredUpdate :
						                    googlePlayStatus == ENUM_GOOGLEPLAY_STATUS.MISSING            ?
						                    R.string.ModalDialog_Alert_Prompt_GooglePlayRequired       :
						                    R.string.ModalDialog_Alert_Prompt_GooglePlayOther;
				    
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Only an exit button is given, so the user cannot go past a failed
							// services check.
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(splash, android.R.style.Theme_Material_Light_Dialog_Alert);
							
							alertBuilder.setMessage(fAlertMsgId)
							           .setNegativeButton(R.string.ModalDialog_Button_Exit, new DialogInterface.OnClickListener()
							           {
							               public void onClick(DialogInterface dialog, int id)
							               {
											// if they choose to exit, send them out the door...

											finish();
							               }
							           });
							alertBuilder.show();
						}
					});
				}
			}
		};
		
		new Thread(runnable).start();
	}
	
	/**
	 * Check the status of the Google Play Services API
	 * 
	 * @return    the status of the service on this device
	 */
	protected final ENUM_GOOGLEPLAY_STATUS getGoogleAPIStatus(final Context activity)
	{
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		
		// check whether google play services available and version info is up to
		// date.
		
		int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
		
		if (resultCode == ConnectionResult.SUCCESS)
		{
			return ENUM_GOOGLEPLAY_STATUS.VALID;
		}
		else if (resultCode == ConnectionResult.SERVICE_UPDATING || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
		{
			return ENUM_GOOGLEPLAY_STATUS.UPDATE_REQUIRED;
		}
		else if (resultCode == ConnectionResult.SERVICE_MISSING || resultCode == ConnectionResult.SERVICE_INVALID)
		{
			return ENUM_GOOGLEPLAY_STATUS.MISSING;
		}
		else
		{
			return ENUM_GOOGLEPLAY_STATUS.OTHER;
		}
	}
}
