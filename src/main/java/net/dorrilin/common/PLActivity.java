package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * Base of every screen: keeps the tasks and Volley requests it started and cancels them when it
 * ends, shows loading, empty and error states, reports the screen to analytics and loads
 * organizations and directories for its subclasses.
 */
public abstract class PLActivity extends FragmentActivity implements Organization.OrganizationsLoadedCallback {

  /**
   * The options menu, kept by subclasses that change its items later.
   */
  public Menu action_menu;

  /**
   * Both lists are guarded by synchronizing on the list itself; onDestroy cancels and empties
   * them.
   */
  private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

  private final List<Request<?>> volleyRequests = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Callers pass the screen's title as the "title" extra.
    String title = getIntent().getStringExtra("title");
    // Without the extra the activity keeps its own title.
    if (title != null) {
      setTitle(title);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Sent on every resume, so coming back to the screen counts as another view.
    String viewTitle = getAnalyticsViewTitle();
    if (viewTitle != null) {
      PLUtil.analyticsSendView(viewTitle);
    }
  }

  @Override
  protected void onDestroy() {
    synchronized (tasks) {
      for (AsyncTask<?, ?, ?> task : tasks) {
        // cancel(true) also interrupts a task already running; a cancelled task gets onCancelled
        // instead of onPostExecute.
        task.cancel(true);
      }
      tasks.clear();
    }
    synchronized (volleyRequests) {
      for (Request<?> request : volleyRequests) {
        // A cancelled Volley request delivers no response or error to its listener.
        request.cancel();
      }
      volleyRequests.clear();
    }
    // Both lists are drained before the activity is destroyed, so their callbacks do not reach the
    // destroyed screen.
    super.onDestroy();
  }

  /**
   * The screen name sent to analytics when the screen shows; null sends nothing.
   */
  protected String getAnalyticsViewTitle() {
    return null;
  }

  public void addTask(AsyncTask<?, ?, ?> task) {
    // A null task is ignored.
    if (task != null) {
      synchronized (tasks) {
        tasks.add(task);
      }
    }
  }

  public void addVolleyRequest(Request<?> request) {
    // Requests stay listed until removeVolleyRequest or onDestroy; null is not filtered out here
    // as it is in addTask.
    synchronized (volleyRequests) {
      volleyRequests.add(request);
    }
  }

  public void removeVolleyRequest(Request<?> request) {
    synchronized (volleyRequests) {
      volleyRequests.remove(request);
    }
  }

  /**
   * Called by PLBitmapLoader when an image this screen asked for is in the cache.
   */
  public void bitmapLoaded(String cacheKey) {
  }

  /**
   * Shows or hides the loading overlay of the layout, if it has one.
   */
  public void showLoading(boolean loading) {
    View overlay = findViewById(R.id.loading_overlay);
    if (overlay != null) {
      overlay.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
  }

  public void setEmptyText(CharSequence msg) {
    View empty = findViewById(android.R.id.empty);
    if (empty instanceof TextView) {
      ((TextView) empty).setText(msg);
      empty.setVisibility(View.VISIBLE);
    }
  }

  public void setEmptyText(int resid) {
    setEmptyText(getText(resid));
  }

  /**
   * Stops the loading state and shows the message in the empty view, or in a dialog when the
   * layout has none.
   */
  public void showError(final String msg) {
    // May be called from any thread: the work is posted to the main thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A screen that is closing shows no error.
        if (isFinishing()) {
          return;
        }
        showLoading(false);
        // Layouts with an empty view get the message inline; others get a dialog.
        if (findViewById(android.R.id.empty) != null) {
          setEmptyText(msg);
        } else {
          PLUtil.getAlertDialogBuilder(PLActivity.this).setTitle(R.string.error).setMessage(msg)
            .setPositiveButton(android.R.string.ok, null).show();
        }
      }
    });
  }

  /**
   * Downloads the file at url with the signed-in user's token; with launchExternal it is then
   * opened in an app that handles its type.
   */
  public void downloadUrl(String url, boolean launchExternal) {
    if (launchExternal) {
      // Both kinds of task go through addTask, so leaving the screen cancels the download.
      addTask(PLUtil.executePooledAsyncTask(new FileLauncher(url, this, null)));
    } else {
      addTask(PLUtil.executePooledAsyncTask(new DownloadUrlAsyncTask(url, this, null, true, true)));
    }
  }

  @Override
  public void organizationsLoaded(List<Organization> organizations) {
  }

  /**
   * Loads the directory from the cache, or from the server when the cache is stale, then calls
   * {@link #directoryLoaded(Directory)}. An id of zero reports a null directory at once.
   */
  public void loadDirectory(final int directoryID) {
    // An id of 0 means no directory: the callback runs at once with null and nothing is fetched.
    if ( directoryID == 0 ) {
      this.directoryLoaded( null );
    }
    else {
      Directory directory = null;
      // Locate this directory in the local database

      if ( !PLUtil.isResourceStale( PLUtil.Resource.DIRECTORY, directoryID ) ) {
        // A stale cached directory is not read, so directory stays null and a fresh copy is
        // fetched below.
        directory = DatabaseUtil.queryForId( Directory.class, directoryID );
      }
      // Also true when the directory was skipped above as stale, not only when it is absent from
      // the database.
      if ( directory == null ) {
        // Directory not found in Parentlink Database

        Api.DirectoryGet( directoryID, new VolleyListener<JSONObject>( this ) {
          @Override
          public void onErrorResponse( final VolleyError error ) {
            super.onErrorResponse( error );
            // On failure directoryLoaded is never called, so subclasses see only the error.
            PLActivity.this.showError( PLActivity.this.getString( R.string.unable_to_retrieve, "directory information" ) );
          }

          @Override
          public void onResponse( final JSONObject response ) {
            super.onResponse( response );
            Directory loaded = Directory.fromJSON( response );
            if ( DatabaseUtil.createOrUpdate( loaded ) ) {
              // The freshness time is updated only when the database write succeeds, so a failed
              // save is fetched again next time.
              PLUtil.setUpdatedTime( PLUtil.Resource.DIRECTORY, directoryID );
            }
            // Called with the fresh copy even when the database write failed.
            PLActivity.this.directoryLoaded( loaded );
          }
        } );
      }
      else {
        // A fresh cached copy is reported synchronously, before loadDirectory returns.
        this.directoryLoaded( directory );
      }
    }
  }

  /**
   * Called once a directory asked for with {@link #loadDirectory(int)} has been loaded.
   */
  protected void directoryLoaded(Directory directory) {
  }
}
