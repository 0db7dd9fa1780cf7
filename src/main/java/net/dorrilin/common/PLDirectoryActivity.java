/*
 * Reads the organization and directory IDs from the launching intent, then, when a subclass calls
 * setup, finds the organization before asking the base activity to load the directory. The
 * organization is looked up in the local database first and fetched remotely only if it is missing
 * there. A remote fetch finishes in organizationsLoaded, which loads the directory. The loaded
 * directory is stored and passed to the no-argument directoryLoaded hook for subclasses. The tag
 * "PLDirectoryActivity" links the remote-load callback registered in initOrg to the cancel in
 * onDestroy.
 */
package net.dorrilin.common;

import android.os.Bundle;


import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;


/**
 * An abstract activity class that loads Organization and Directory contacts.
 */
public abstract class PLDirectoryActivity
    extends PLActivity {

  // ****************************************************************************
  // Properties
  // ****************************************************************************

  protected Directory directory;

  protected int directoryID;

  protected Organization org;

  protected int orgID;

  // ****************************************************************************
  // Activity Lifecycle
  // ****************************************************************************

  @Override
  protected void onCreate( final Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    // A missing extra defaults to 0, and setup treats an orgID of 0 as "no organization", skipping
    // the organization lookup entirely.
    this.directoryID = this.getIntent().getIntExtra( "directoryID", 0 );
    this.orgID = this.getIntent().getIntExtra( "orgID", 0 );
  }

  @Override
  protected void onDestroy() {
    // Uses the same tag that initOrg passes when starting a remote organization load, so a load
    // still pending is cancelled as the activity goes away.
    Organization.cancelOrgLoadedCallback( "PLDirectoryActivity" );
    super.onDestroy();
  }


  // ****************************************************************************
  // Business logic
  // ****************************************************************************

  protected void setup() {
    super.onStart();

    this.showLoading( true );

    // Locate organization and/or directory

    if ( this.orgID == 0 ) {
      // Reuses the completion path with a null list; organizationsLoaded ignores the list,
      // re-queries the database and then loads the directory.
      this.organizationsLoaded( null );
    }
    else {
      if ( this.org == null ) {
        // If the organization is not in the database this starts a remote load and org stays null,
        // so the directory load below waits for organizationsLoaded.
        this.initOrg( true );
      }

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
    // organizationsLoaded passes false here, so an organization still missing after the remote
    // fetch does not trigger another fetch.
    if ( remoteLoadIfNil && this.org == null ) {
      // no org defined in the database - fetch remotely
      Organization.loadOrganizationsWithCompletion( "PLDirectoryActivity", this );
    }
  }

  @Override
  public void organizationsLoaded( List<Organization> orgList ) {
    this.initOrg( false );
    // Runs even when org is still null after the database query.
    this.loadDirectory();
  }

  // ****************************************************************************
  // Directory loading
  // ****************************************************************************

  private void loadDirectory() {
    this.loadDirectory( this.directoryID );
  }

  @Override
  protected void directoryLoaded( final Directory directory ) {
    // Stored before the hook runs so subclasses can read this.directory inside directoryLoaded().
    this.directory = directory;
    this.directoryLoaded();
  }

  /**
   * Called once Directory has been successfully loaded
   */
  protected void directoryLoaded() {}

}
