/*
 * Edits one event's notes; the event arrives serialized in the launching intent. The text is saved
 * to the database on back press, on pause and before sharing, and back press also returns the
 * updated event as a RESULT_OK extra. Every edit rebuilds the share intent so the share menu
 * carries the current text.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ShareActionProvider;

import net.dorrilin.common.model.CalendarEvent;

public class CalendarEventNotes extends PLActivity implements TextWatcher {

    private EditText notesEditText;
    private CalendarEvent event;
    private ShareActionProvider shareProvider;

    /**
     * Set on back press so the following onPause does not save a second time.
     */
    private boolean backPressed;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Event Notes";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Rebuilds the share intent after each edit so the shared text matches the editor.
        setShareIntent();
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        // Saving before building the result means the returned event already holds the new notes.
        saveNotes();
        Intent intent = new Intent();
        intent.putExtra("event", event);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_event_notes);
        notesEditText = (EditText) findViewById(R.id.notes);
        notesEditText.addTextChangedListener(this);

        event = (CalendarEvent) getIntent().getSerializableExtra("event");
        setTitle(event.getSummary());
        // setText fires the watcher, but shareProvider is still null here, so setShareIntent does
        // nothing yet.
        notesEditText.setText(event.getNotes());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Created here, and setShareIntent is called right away so the menu item starts with the
        // loaded notes.
        shareProvider = new ShareActionProvider(this);
        setShareIntent();

        menu.add(0, R.id.menu_share, 0, "Share").setIcon(R.drawable.ic_menu_share).setActionProvider(shareProvider).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    protected void onPause() {
        if (!backPressed) {
            saveNotes();
        }
        super.onPause();
    }

    private void saveNotes() {

        String notesText = notesEditText.getText().toString();
        event.setNotes(notesText);
        DatabaseUtil.update(event);
    }

    private void setShareIntent() {

        // Null until onCreateOptionsMenu runs.
        if (shareProvider != null) {

            shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    PLUtil.analyticsTrackEvent(CalendarEventNotes.this, "Share notes");
                    saveNotes();
                    // Saves first so the database matches what was shared; returning false lets
                    // the chosen share target launch as normal.
                    return false;
                }
            });

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, event.getNotesShareString(this, notesEditText.getText().toString()));
            shareProvider.setShareIntent(shareIntent);
        }
    }
}
