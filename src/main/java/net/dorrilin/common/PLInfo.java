/*
 * Shows an information screen whose layout, website link and terms link depend on the current
 * market setting. load picks these in a switch on the market code and is run on creation and after
 * each market change. In developer mode, tapping the background steps the stored market to the
 * next entry in the market list and reloads the screen. The two link buttons log an analytics
 * event and open their URL with ACTION_VIEW.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class PLInfo
		extends PLActivity {

	// ****************************************************************************
	// Properties
	// ****************************************************************************

	private static List<String> markets = PLUtil.newArrayList( new String[]{ "K12", "GOVERNMENT", "ASSOCIATION", "PARLANT" } );

	// ****************************************************************************
	// Fields
	// ****************************************************************************

	private String url;

	private String termsUrl;

	// ****************************************************************************
	// Button callbacks
	// ****************************************************************************

	public void backgroundClicked( View v ) {
		// Outside developer mode, background taps do nothing.
		if ( PLUtil.isDeveloperMode() ) {
			this.changeMarket();
		}
	}

	// Cycles to the next market and reloads the view
	private void changeMarket() {
		// Steps through the list with wraparound: "GOVERNMENT" at index 1 becomes "ASSOCIATION" at
		// 2, and "PARLANT" at 3 gives (3+1)%4 = 0, "K12". An unknown market has index -1, giving
		// index 0.
		SettingsManager.setString( Setting.Market, markets.get( ( markets.indexOf( PLUtil.getMarket() ) + 1 ) % markets.size() ) );

		// Reloads so the layout and both URLs match the market just stored.
		this.load();
	}

	// ****************************************************************************
	// Business Logic
	// ****************************************************************************

	public void dismissSplash( View v ) {
		this.finish();
	}

	// ****************************************************************************
	// Activity Life Cycle
	// ****************************************************************************

	private void load() {
		// Pick the website, terms and layout for the current market
		String marketCode = PLUtil.getMarket();

		// Default terms link; only the K12 case and the fallback replace it.
		this.termsUrl = "http://www.portal-alpha.example/terms";
		int contentLayout;
		switch ( marketCode ) {
			case "GOVERNMENT":
				this.url = "http://portal-beta.example";
				contentLayout = R.layout.splash_cloudspeaker;
				break;
			case "ASSOCIATION":
				this.url = "http://portal-gamma.example";
				contentLayout = R.layout.splash_ms;
				break;
			case "PARLANT":
				this.url = "http://portal-alpha.example";
				contentLayout = R.layout.splash_parlant;
				break;
			case "K12":
				this.url = "http://www.portal-delta.example/k12/index.aspx";
				this.termsUrl = "http://www.portal-delta.example/Footer/Terms-of-Use.aspx";
				contentLayout = R.layout.splash_parentlink;
				break;
			// Any market not listed gets the same website, terms and layout as K12.
			default:
				this.url = "http://www.portal-delta.example/k12/index.aspx";
				this.termsUrl = "http://www.portal-delta.example/Footer/Terms-of-Use.aspx";
				contentLayout = R.layout.splash_parentlink;
		}

		// Replaces the whole view on each load, so the version view must be looked up again and
		// refilled below.
		this.setContentView( contentLayout );

		TextView versionView = (TextView) this.findViewById( R.id.version );
		versionView.setText( PLUtil.getFormattedVersionString() );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		this.load();
	}

	// ****************************************************************************
	// Button callbacks
	// ****************************************************************************

	public void viewTermsAndConditions( View v ) {
		PLLog.debug( "View Terms of Service" );
		PLUtil.analyticsTrackEvent( this, "View terms and conditions" );
		// Opens whichever terms URL the most recent load chose.
		this.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( this.termsUrl ) ) );
	}

	public void visitParentlink( View v ) {
		PLLog.debug( "View Website: " + this.url );
		PLUtil.analyticsTrackEvent( this, "View website" );
		// Opens the website URL chosen by the most recent load.
		this.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( this.url ) ) );
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Powered by";
	}
}
