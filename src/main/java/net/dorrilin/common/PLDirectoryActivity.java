package net.dorrilin.common;

import android.os.Bundle;

import com.android.volley.VolleyError;

import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * An abstract activity class that loads Organization and Directory contacts.
 */
public abstract class PLDirectoryActivity
    extends PLActivity {

  // ****************************************************************************
  // Properties
  // ****************************************************************************

  protected Directory directory;

  /**
   * Zero means no directory was passed; loadDirectory then reports completion without loading one.
   */
  protected int directoryID;

  protected Organization org;

  /**
   * Zero means no organization was passed; setup then skips the organization lookup.
   */
  protected int orgID;

  // ****************************************************************************
  // Activity Lifecycle
  // ****************************************************************************

  @Override
  protected void onCreate( final Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    // Missing extras default to 0, which the loading steps treat as "none requested".
    this.directoryID = this.getIntent().getIntExtra( "directoryID", 0 );
    this.orgID = this.getIntent().getIntExtra( "orgID", 0 );
  }

  @Override
  protected void onDestroy() {
    // Cancels the pending organization callback registered under this tag, so a fetch finishing
    // later does not call back into a destroyed activity.
    Organization.cancelOrgLoadedCallback( "PLDirectoryActivity" );
    super.onDestroy();
  }


  // ****************************************************************************
  // Business logic
  // ****************************************************************************

  protected void setup() {
    // setup calls super.onStart directly, so the base class start logic runs each time setup is
    // called.
    super.onStart();

    this.showLoading( true );

    // Locate organization and/or directory

    if ( this.orgID == 0 ) {
      // With no organization requested, jump straight to the post-load step, which goes on to load
      // the directory.
      this.organizationsLoaded( null );
    }
    else {
      if ( this.org == null ) {
        // If the org is not in the database this starts a remote fetch and returns with org still
        // null; organizationsLoaded continues later.
        this.initOrg( true );
      }

      // Only continue now if the org was found locally; otherwise the remote callback calls
      // loadDirectory.
      if ( this.org != null ) {
        this.loadDirectory();
      }
    }
  }

  // ****************************************************************************
  // Organization loading
  // ****************************************************************************

  private void initOrg( final boolean remoteLoadIfNil ) {
    // attempt to locate this org in the database
    this.org = DatabaseUtil.queryForId( Organization.class, this.orgID );
    // The false flag used from the callback stops a second remote fetch when the org is still
    // missing after loading.
    if ( remoteLoadIfNil && this.org == null ) {
      // no org defined in the database - fetch remotely
      Organization.loadOrganizationsWithCompletion( "PLDirectoryActivity", this );
    }
  }

  @Override
  public void organizationsLoaded( List<Organization> orgList ) {
    // Re-reads the org from the database rather than from orgList, and loads the directory even if
    // the org is still null.
    this.initOrg( false );
    this.loadDirectory();
  }

  // ****************************************************************************
  // Directory loading
  // ****************************************************************************

  private void loadDirectory() {
    if ( this.directoryID == 0 ) {
      this.directoryLoaded();
    }
    else {
      // Locate this directory in the local database

      if ( !PLUtil.isResourceStale( PLUtil.Resource.DIRECTORY, this.directoryID ) ) {
        // A stale cached directory is not read, so directory stays null and a fresh copy is
        // fetched below.
        this.directory = DatabaseUtil.queryForId( Directory.class, this.directoryID );
      }
      // Also true when the directory was skipped above as stale, not only when it is absent from
      // the database.
      if ( this.directory == null ) {
        // Directory not found in Parentlink Database

        Api.DirectoryGet( this.directoryID, new VolleyListener<JSONObject>( this ) {
          @Override
          public void onErrorResponse( final VolleyError error ) {
            super.onErrorResponse( error );
            // On failure directoryLoaded is never called, so subclasses see only the error.
            PLDirectoryActivity.this.showError( PLDirectoryActivity.this.getString( R.string.unable_to_retrieve, "directory information" ) );
          }

          @Override
          public void onResponse( final JSONObject response ) {
            super.onResponse( response );
            PLDirectoryActivity.this.directory = Directory.fromJSON( response );
            if ( DatabaseUtil.createOrUpdate( PLDirectoryActivity.this.directory ) ) {
              // The freshness time is updated only when the database write succeeds, so a failed
              // save is fetched again next time.
              PLUtil.setUpdatedTime( PLUtil.Resource.DIRECTORY, PLDirectoryActivity.this.directoryID );
            }
            PLDirectoryActivity.this.directoryLoaded();
          }
        } );
      }
      else {
        this.directoryLoaded();
      }
    }
  }

  /**
   * Called once Directory has been successfully loaded
   */
  protected void directoryLoaded() {}

}
