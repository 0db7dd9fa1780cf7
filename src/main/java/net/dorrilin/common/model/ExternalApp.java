/*
 * Describes an external app that can be opened from this one, keyed by the server's externalAppID
 * and cached in the database. lookupOrCreate inserts or updates the row from JSON inside a
 * DatabaseUtil block, and both static launch methods call it before the instance launch. launch
 * tries, in order, the installed package named by intent, then its store page, then storeUrl, then
 * mobileUrl, and shows an alert when none is set.
 */
package net.dorrilin.common.model;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "ExternalApp")
public class ExternalApp {
    @DatabaseField(id=true, columnName="_id") private Integer id;
    @DatabaseField private String name;
    @DatabaseField private String mobileUrl;
    @DatabaseField private String intent;
    @DatabaseField private String storeUrl;
    
    @Override
    public String toString() {
        return String.format("<ExternalApp:%s>", this.id);
    }

    
    /**
     * A malformed JSON string is logged and gives null, which makes launch(String) return false.
     */
    public static ExternalApp lookupOrCreate(String json) {
        try {
            return lookupOrCreate(new JSONObject(json));
        } catch (JSONException e) {
            PLLog.error("Error parsing external app json", e);
        }
        return null;
    }
    
	public static ExternalApp lookupOrCreate(final JSONObject jsonApp) {
	    return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<ExternalApp>() {
	        @Override
	        public ExternalApp databaseTransaction(Data db) throws SQLException {
	            Dao<ExternalApp,Integer> apps = db.getExternalApps();
	            // optInt gives 0 when externalAppID is absent, so such JSON looks up and stores
	            // the row with id 0.
	            ExternalApp app = apps.queryForId(jsonApp.optInt("externalAppID"));
	            if (app == null) {
	                app = ExternalApp.fromJSON(jsonApp);
	            } else {
	                app.updateFromJSON(jsonApp);
	            }
	            apps.createOrUpdate(app);
	            // Reloads the row after the write so the returned object matches what was stored.
	            apps.refresh(app);
	            return app;
	        }
	    });
	}
	
	/**
	 * true only means an app record was obtained and launch was attempted, not that any activity
	 * opened.
	 */
	public static boolean launch(String json, Context context) {
	    ExternalApp app = lookupOrCreate(json);
	    if (app != null) {
	        app.launch(context);
	        return true;
	    } else {
	        return false;
	    }
	}
	
	public static boolean launch(JSONObject json, Context context) {
	    ExternalApp app = lookupOrCreate(json);
        if (app != null) {
            app.launch(context);
            return true;
        } else {
            return false;
        }
	    
	}
	
	public void launch(Context context) {
	    PLLog.debug("Launching app " + name);
	    
	    // optString stores "" for absent keys, so an empty string is treated the same as a missing
	    // one in every branch here.
	    if (this.intent != null && this.intent.length() > 0) {
	        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(this.intent);
	        if (launchIntent != null) {
	            context.startActivity(launchIntent);
	        } else {
	            // Not installed: open its store page, falling back to the web store
	            try {
	                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.intent));
	                // FLAG_ACTIVITY_NEW_TASK allows this start from a context that is not an
	                // activity.
	                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                context.startActivity(intent);
	            } catch (ActivityNotFoundException e) {
	                // Runs only when no installed app handles the market: link, opening the web
	                // store page for the same package instead.
	                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.intent)));
	            }
	        }
	    } else if (this.storeUrl != null && this.storeUrl.length() > 0) {
	        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.storeUrl)));
	    } else if (this.mobileUrl != null && this.mobileUrl.length() > 0) {
	        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.mobileUrl)));
	    } else {
	    	AlertDialog.Builder alert = PLUtil.getAlertDialogBuilder(context);
	    	alert.setTitle(R.string.cannot_launch_external_app_title);
	    	alert.setMessage(context.getString(R.string.cannot_launch_external_app_message, name));
	    	alert.setNeutralButton(context.getString(R.string.ok), null);
	    	alert.show();
	    }
	}
	
	private static ExternalApp fromJSON(JSONObject json) {
	    ExternalApp app = new ExternalApp();
	    app.updateFromJSON(json);
	    return app;
	}
	
	private void updateFromJSON(JSONObject json) {
	    // Every field is overwritten, and missing keys become "" or, for the id, 0.
	    this.id = json.optInt("externalAppID");
	    this.name = json.optString("name");
	    this.mobileUrl = json.optString("mobileUrl");
	    this.intent = json.optString("androidIntent");
	    this.storeUrl = json.optString("androidStoreUrl");
	}

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileUrl() {
        return this.mobileUrl;
    }

    public void setMobileUrl(String url) {
        this.mobileUrl = url;
    }

    public String getIntent() {
        return this.intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setStoreUrl(String url) {
        this.storeUrl = url;
    }
    public String getStoreUrl(String url) {
        return this.storeUrl;
        
    }    
}
