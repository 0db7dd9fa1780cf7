/*
 * Shows one class of an account as a single recycler list, built from the class JSON passed in the
 * launching intent. When the base activity reports the account loaded, the page either shows the
 * cached class directly or refetches it in a background task. That task also writes the fresh copy
 * back into the account's stored class list. setupPage looks up the teacher's account for a
 * picture and turns classObj into ClassInfoRow values for ClassInfoAdapter, which maps each row
 * type to its own layout and view holder. Taps on action rows and on nested standards lists both
 * arrive through onItemSelected, and the options menu offers emailing the teacher and standards
 * help.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountClass extends PLAccountActivity implements OnRecyclerViewItemSelectedListener {

    /**
     * Parsed class from the intent, replaced by the fetched copy inside LoadClassTask; it stays
     * null when the extra did not parse, unless a fetch later succeeds.
     */
    private JSONObject classObj;
    /**
     * Both IDs are read once from the intent's class and never updated by a fetch; they key the
     * API request, the stored-list lookup and the extras passed to the assignments and attendance
     * screens.
     */
    private int classID;
    private int termID;

    private ClassInfoAdapter mAdapter;

    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    private AsyncTask loadClassTask;

    /**
     * When true, accountLoaded shows the passed data with no staleness check and no fetch.
     */
    private boolean fromAlert;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.recycler_list);

        String classJSON = getIntent().getStringExtra("class");
        fromAlert = getIntent().getBooleanExtra("fromAlert", false);

        try {
            classObj = new JSONObject(classJSON);

            classID = classObj.optInt("classID");
            termID = classObj.optInt("termID");
        }
        catch (JSONException e) {
            PLLog.printStackTrace(e);
        }

        // showError reports the problem, but onCreate still goes on to set up the list and the
        // loading state.
        if (classObj == null)
            showError(getString(R.string.unable_to_retrieve, "class information"));

        ListRecyclerView lvItems = (ListRecyclerView) findViewById(android.R.id.list);
        lvItems.setAddDividers(true);

        // mAdapter is kept so setupPage can fill it and shouldDecorate can look ahead through its
        // rows.
        lvItems.setAdapter(mAdapter = new ClassInfoAdapter());
        lvItems.setOnItemSelectedListener(this);

        // Stays on until setupPage has built the rows or onPostExecute has shown the error dialog.
        showLoading(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the background work, and the loop in doInBackground also checks
        // isCancelled. A cancelled AsyncTask runs onCancelled instead of onPostExecute, so
        // setupPage is not reached after the activity is destroyed.
        if (PLUtil.asyncTaskIsRunning(loadClassTask))
            loadClassTask.cancel(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The email item is always added here; onPrepareOptionsMenu decides whether it is visible.
        menu.add(Menu.NONE, R.id.menu_send, Menu.NONE, R.string.Email_teacher)
                .setIcon(R.drawable.ic_message_unread)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Help is added only when the class has standards. setupPage calls invalidateOptionsMenu,
        // so this check runs again after a fetch and sees the new classObj.
        if (classObj != null && classObj.has("standards")) {
            menu.add(Menu.NONE, R.id.menu_help, Menu.NONE, R.string.Help)
                    .setIcon(R.drawable.ic_menu_help)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sendItem = menu.findItem(R.id.menu_send);
        if (sendItem != null) {
            // optString returns an empty string for a missing key, so a class without a teacher
            // email both hides and disables the item.
            boolean enabled = (classObj != null && PLUtil.validateString(classObj.optString("teacherContactEmail")));

            sendItem.setEnabled(enabled);
            sendItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_send) {
            // The dialog lists a single Email choice, so the clicked index is not inspected.
            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.Contact_teacher)
                    .setItems(new String[]{getString(R.string.Email)}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PLUtil.analyticsTrackEvent(AccountClass.this, "Email");
                            PLUtil.sendEmail(classObj.optString("teacherContactEmail"), AccountClass.this);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();

            return true;
        } else if (id == R.id.menu_help) {
            Intent helpIntent = new Intent(this, StandardsBasedGradesHelpActivity.class);
            helpIntent.putExtra("classID", classID);
            startActivity(helpIntent);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void accountLoaded() {
        // A class that was never fetched has no "lastFetched", so optLong gives 0 and always
        // triggers a network load; opening from an alert skips the check and shows the passed-in
        // data as is. A class extra that did not parse leaves classObj null, which the load task
        // reports.
        long lastFetched = classObj != null ? classObj.optLong("lastFetched") : 0;

        // Reuse the cached class unless it was never fetched or has gone stale
        if (classObj != null && (fromAlert || (lastFetched != 0 && !PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_CLASS, new DateTime(lastFetched))))) {
            setupPage();
        } else {
            loadClassTask = PLUtil.executeSerialAsyncTask(new LoadClassTask());
        }
    }

    /**
     * Acts as the listener for the outer list and, through onBindViewHolder, for every nested
     * standards list, so the holder type tells which list was tapped.
     */
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        // A tap inside a nested list flips that standard row's expanded state and rebinds only
        // that position.
        if (holder instanceof StandardsGradesViewHolder) {
            StandardsGradesAdapter adapter = (StandardsGradesAdapter) parent.getAdapter();
            adapter.getRow(position).toggleExpanded();

            adapter.notifyItemChanged(position);
        } else if (holder instanceof ClassInfoViewHolder) {
            ClassInfoAdapter adapter = (ClassInfoAdapter) parent.getAdapter();
            ClassInfoRow row = adapter.getRow(position);

            View.OnClickListener listener = row.onClickListener;
            if (listener != null)
                listener.onClick(holder.itemView);
        }
    }

    private void setupPage() {
        // teacherAccountID defaults to 0 when absent. A null Account leaves the picture URL null,
        // so the profile row falls back to its default image. Rows are appended in display order:
        // profile, assignments, attendance, website, standards block, then the last-updated
        // footer.
        Account.loadAccountWithCompletion(classObj.optInt("teacherAccountID", 0), new PLUtil.Callback<Account>() {
            @Override
            public void onSuccess(Account teacherAccount) {
                super.onSuccess(teacherAccount);

                String teacherPictureUrl = null;
                if (teacherAccount != null)
                    teacherPictureUrl = teacherAccount.getProfilePicUrl();

                List<ClassInfoRow> rows = new ArrayList<>();

                rows.add(ClassInfoRow.profileRow(classObj, teacherPictureUrl));

                // The account permissions decide which action rows appear; a row that is left out
                // has no listener anywhere else.
                if (account.canViewAssignments()) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchAssignments(v);
                        }
                    };
                    rows.add(ClassInfoRow.drawableRow(R.drawable.account_assignments, getString(R.string.Assignments), listener));
                }

                if (account.canViewAttendance()) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchAttendance(v);
                        }
                    };
                    rows.add(ClassInfoRow.drawableRow(R.drawable.account_attendance, getString(R.string.Attendance), listener));
                }

                if (PLUtil.validateString(classObj.optString("url"))) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchClassWebsite(v);
                        }
                    };
                    rows.add(ClassInfoRow.drawableRow(R.drawable.account_globe, getString(R.string.Class_Website), listener));
                }

                // The standards block is a header, then an overall row only when overallRating
                // exists, then one STANDARDS row per array entry, each of which hosts its own
                // nested list.
                if (classObj.has("standards")) {
                    rows.add(ClassInfoRow.headerRow(getString(R.string.standards_grades_header)));

                    if (classObj.has("overallRating"))
                        rows.add(ClassInfoRow.overallStandardsRow(classObj));

                    JSONArray standards = classObj.optJSONArray("standards");
                    for (int i = 0; i < standards.length(); i++) {
                        JSONObject standard = standards.optJSONObject(i);
                        rows.add(ClassInfoRow.standardsRow(standard));
                    }
                }

                if (PLUtil.validateString(classObj.optString("gradeLastUpdated"))) {
                    // The stored timestamp is parsed, then formatted as a short date and time in
                    // the login organization's time zone for the footer text.
                    DateTime gradeLastUpdated = DateUtil.parseDateTime(classObj.optString("gradeLastUpdated"));

                    String formatted = DateUtil.formatDateTime(gradeLastUpdated, DateTimeFormat.shortDateTime()
                            .withZone(PLUtil.getLoginOrgTimezone()));

                    rows.add(ClassInfoRow.lastUpdatedRow(formatted));
                }

                mAdapter.setRows(rows);
                // Rebuilds the options menu now that classObj is settled, so the email and help
                // items follow the data that is actually shown.
                invalidateOptionsMenu();
                showLoading(false);
            }
        });
    }

    /**
     * Passes this class's classID and termID as extras to the account intent for the target
     * screen.
     */
    public void launchAssignments(View target) {
        Intent assignmentsIntent = getAccountIntent(AccountAssignments.class);
        assignmentsIntent.putExtra("classID", classID);
        assignmentsIntent.putExtra("termID", termID);
        startActivity(assignmentsIntent);
    }

    public void launchAttendance(View target) {
        Intent attendanceIntent = getAccountIntent(AccountAttendance.class);
        attendanceIntent.putExtra("classID", classID);
        attendanceIntent.putExtra("termID", termID);
        startActivity(attendanceIntent);
    }

    public void launchClassWebsite(View target) {
        // The url key was checked for a non-empty value in setupPage before this row was added.
        PLUtil.visitWebsite(classObj.optString("url"), this);
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Class Info";
    }

    private class ClassInfoAdapter extends PLRecyclerViewAdapter<ClassInfoRow, ClassInfoViewHolder> {

        @Override
        public ClassInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row type's ordinal is its view type, and it is turned back into the enum here
            // to pick the layout. Both directions use the same ordinals, so the enum's order can
            // change without breaking the mapping.
            ClassInfoRowType rowType = PLUtil.enumFromOrdinal(viewType, ClassInfoRowType.class);

            View v = null;
            LayoutInflater li = LayoutInflater.from(parent.getContext());

            switch (rowType) {
                case HEADER:
                    v = li.inflate(R.layout.new_list_header_light, parent, false);
                    break;
                case PROFILE:
                    v = li.inflate(R.layout.list_row_profileheader, parent, false);
                    break;
                case CLASS_INFO:
                    v = li.inflate(R.layout.new_list_row_drawable, parent, false);
                    break;
                case STANDARDS_OVERALL:
                    v = li.inflate(R.layout.list_row_standards_overall, parent, false);
                    break;
                case STANDARDS:
                    v = li.inflate(R.layout.list_row_standards, parent, false);
                    break;
                case UPDATED:
                    v = li.inflate(R.layout.list_row_centered_wrap, parent, false);
                    break;
                default:
                    return null;
            }

            return new ClassInfoViewHolder(v, rowType);
        }

        @Override
        public int getItemViewType(int position) {
            ClassInfoRow row = getRow(position);

            return row.rowType.ordinal();
        }

        @Override
        public boolean isRowEnabled(int position) {
            // Only CLASS_INFO rows report themselves enabled, which matches the rows that carry
            // click listeners.
            ClassInfoRow row = getRow(position);

            return row.rowType == ClassInfoRowType.CLASS_INFO;
        }

        @Override
        public void onBindViewHolder(ClassInfoViewHolder holder, int position) {
            ClassInfoRow row = getRow(position);

            switch (row.rowType) {
                case HEADER:
                    holder.textView.setText(row.text);
                    break;
                case PROFILE:
                    // With no URL, passing null clears any request left over from a recycled
                    // holder, so the default image set in the constructor shows.
                    if (PLUtil.validateString(row.imageUrl)) {
                        holder.networkImageView.setImageUrl(row.imageUrl, NetworkUtil.getSharedImageLoader());
                    } else {
                        holder.networkImageView.setImageUrl(null, null);
                    }
                    holder.textView.setText(row.text);
                    break;
                case CLASS_INFO:
                    holder.imageView.setImageResource(row.drawableRes);
                    holder.textView.setText(row.text);
                    break;
                case STANDARDS_OVERALL:
                    holder.textView.setText(row.text);
                    // The overall rating text is drawn on a background tinted with the row's color
                    // string.
                    holder.abbreviationTextView.setText(row.overallRating);
                    PLUtil.setTextViewBackgroundDrawableColor(holder.abbreviationTextView, row.overallRatingColor);
                    break;
                case STANDARDS:
                    // The nested adapter is rebuilt from this row's standard JSON on every bind.
                    // The listener is attached again on every bind so that taps in the nested list
                    // reach onItemSelected.
                    holder.standardsGradesAdapter.buildRows(row.standards);
                    holder.standardsRecyclerView.setOnItemSelectedListener(AccountClass.this);
                    break;
                case UPDATED:
                    holder.textView.setText(row.updated);
                    break;
            }
        }
    }

    /**
     * Views are looked up once per holder according to its row type. Fields that type does not use
     * stay null, and onBindViewHolder touches only the fields for the same type.
     */
    private class ClassInfoViewHolder extends PLRecyclerViewHolder {

        NetworkImageView networkImageView;
        ImageView imageView;
        TextView textView;
        ListRecyclerView standardsRecyclerView;
        StandardsGradesAdapter standardsGradesAdapter;
        TextView abbreviationTextView;

        ClassInfoRowType rowType;

        public ClassInfoViewHolder(View itemView, ClassInfoRowType rowType) {
            super(itemView);

            this.rowType = rowType;

            switch (rowType) {
                case HEADER:
                    // The header layout is itself a TextView, so its root view is cast directly.
                    textView = (TextView) itemView;
                    break;
                case PROFILE:
                    networkImageView = (NetworkImageView) itemView.findViewById(R.id.profileImage);
                    // Default and error images are the same drawable, so a missing picture and a
                    // failed download look alike.
                    networkImageView.setDefaultImageResId(R.drawable.account_default_full);
                    networkImageView.setErrorImageResId(R.drawable.account_default_full);

                    textView = (TextView) itemView.findViewById(R.id.headerText);

                    break;
                case CLASS_INFO:
                    imageView = (ImageView) itemView.findViewById(R.id.image);
                    textView = (TextView) itemView.findViewById(android.R.id.text1);

                    break;
                case STANDARDS_OVERALL:
                    textView = (TextView) itemView.findViewById(R.id.label);
                    abbreviationTextView = (TextView) itemView.findViewById(R.id.abbreviation);

                    break;
                case STANDARDS:
                    standardsRecyclerView = (ListRecyclerView) itemView.findViewById(android.R.id.list);
                    standardsGradesAdapter = new StandardsGradesAdapter();
                    standardsRecyclerView.setAdapter(standardsGradesAdapter);
                    // A transparent background lets the outer row's background show behind the
                    // nested list.
                    standardsRecyclerView.setBackgroundResource(android.R.color.transparent);

                    break;
                case UPDATED:
                    textView = (TextView) itemView.findViewById(android.R.id.text1);

                    break;
            }
        }

        @Override
        public boolean shouldDecorate() {
            boolean isFooter = rowType == ClassInfoRowType.UPDATED;
            boolean isHeader = rowType == ClassInfoRowType.HEADER;
            ClassInfoRow nextRow = getNextItem(mAdapter);
            boolean nextIsHeader = nextRow != null && nextRow.rowType == ClassInfoRowType.HEADER;

            return !(isHeader || nextIsHeader || isFooter);
        }
    }

    /**
     * Ordinals double as RecyclerView view types.
     */
    private enum ClassInfoRowType {
        HEADER,
        PROFILE,
        CLASS_INFO,
        STANDARDS_OVERALL,
        STANDARDS,
        UPDATED
    }

    /**
     * One class holds every row kind; each factory sets only the fields that its type's bind case
     * reads, leaving the rest at their defaults.
     */
    private static class ClassInfoRow {

        int drawableRes;
        CharSequence text;
        View.OnClickListener onClickListener;
        final ClassInfoRowType rowType;
        String updated;
        String imageUrl;
        String overallRating;
        String overallRatingColor;
        JSONObject standards;

        ClassInfoRow(ClassInfoRowType rowType) {
            this.rowType = rowType;
        }

        static ClassInfoRow drawableRow(int drawableRes, String text, View.OnClickListener onClickListener) {
            ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.CLASS_INFO);
            row.drawableRes = drawableRes;
            row.text = text;
            row.onClickListener = onClickListener;
            return row;
        }

        /**
         * The application context supplies strings because the factory is static. Only non-empty
         * values become detail lines, which are joined with newlines and placed under the course
         * name. For example, a teacher name and room with no grade or score give two detail lines.
         */
        static ClassInfoRow profileRow(JSONObject classObject, String profileImageUrl) {
            Context context = PLApplication.getContext();

            ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.PROFILE);

            String teacherName = classObject.optString("teacherName");
            String grade = classObject.optString("grade");
            String score = classObject.optString("score");
            String percent = classObject.optString("percent");
            String room = classObject.optString("room");

            List<String> profileStrings = new ArrayList<>();
            if (PLUtil.validateString(teacherName))
                profileStrings.add(teacherName);
            if (PLUtil.validateString(room))
                profileStrings.add(context.getString(R.string.Room_placeholder, room));
            if (PLUtil.validateString(grade)) {
                // masteryLevelGrades chooses only the label; the grade value is appended after a
                // space in either case.
                boolean isMasteryLevel = classObject.optBoolean("masteryLevelGrades", false);
                String gradeString = (isMasteryLevel ? context.getString(R.string.Grade_Mastery_Level_colon) : context.getString(R.string.Overall_Grade_colon));
                gradeString += " " + grade;
                profileStrings.add(gradeString);
            }

            // With both score and percent the line reads e.g. "Score: 45/50 (90%)"; score alone
            // gives "Score: 45/50" and percent alone "Score: 90%".
            if (PLUtil.validateString(score)) {
                if (PLUtil.validateString(percent))
                    profileStrings.add(String.format("%1$s %2$s (%3$s)", context.getString(R.string.Score_colon), score, percent));
                else
                    profileStrings.add(String.format("%1$s %2$s", context.getString(R.string.Score_colon), score));
            } else if (PLUtil.validateString(percent))
                profileStrings.add(String.format("%1$s %2$s", context.getString(R.string.Score_colon), percent));
            row.text = PLUtil.apply2LineStyle(classObject.optString("courseName"), Joiner.on("\n").join(profileStrings));

            row.imageUrl = profileImageUrl;
            return row;
        }

        static ClassInfoRow lastUpdatedRow(String lastUpdatedString) {
            ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.UPDATED);
            row.updated = PLApplication.getContext().getString(R.string.Updated_placeholder, lastUpdatedString);
            return row;
        }

        static ClassInfoRow headerRow(CharSequence headerText) {
            ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.HEADER);
            row.text = headerText;
            return row;
        }

        static ClassInfoRow overallStandardsRow(JSONObject standardsObject) {
            ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.STANDARDS_OVERALL);
            row.text = PLApplication.getContext().getString(R.string.Overall);
            row.overallRating = standardsObject.optString("overallRating");
            // Falls back to a fully transparent ARGB color when the class gives none.
            row.overallRatingColor = standardsObject.optString("overallRatingColor", "#00000000");
            return row;
        }

        static ClassInfoRow standardsRow(JSONObject standardsObject) {
            ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.STANDARDS);
            row.standards = standardsObject;
            return row;
        }
    }

    /**
     * Fetches the class off the UI thread, stores it back into the account, then decides on the UI
     * thread whether to build the page or show an error.
     */
    private class LoadClassTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A null result skips the database block entirely, so classObj keeps whatever value it
            // had before the fetch.
            JSONObject result = Api.accountClass(accountID, classID, termID, new VolleyFuture<JSONObject>()).getOrNull();

            if (result != null) {
                DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    public Object databaseTransaction(Data data) throws SQLException {
                        Dao<Account, Integer> accountsDao = data.getAccounts();

                        try {
                            // A not-found reply returns before classObj is touched. As a result,
                            // onPostExecute shows the earlier class if there was one, and shows
                            // the error dialog only when classObj was null from the start.
                            if (result.has("RecordNotFound"))
                                return null;

                            // classObj is set before the stored list is searched, so the page
                            // shows the fetched data even if no stored entry matches or the loop
                            // is cancelled.
                            classObj = result;

                            // Replace the matching class in the account's stored class list
                            JSONObject accountJSON = new JSONObject(account.getClasses());
                            // getJSONObject and getJSONArray throw when the classes map or this
                            // term's array is missing. That JSONException is rethrown below as an
                            // SQLException for the transaction helper.
                            JSONArray termClasses = accountJSON.getJSONObject("classes").getJSONArray(String.valueOf(termID));

                            for (int i = 0; i < termClasses.length(); i++) {
                                if (isCancelled())
                                    break;

                                JSONObject jsonClass = termClasses.getJSONObject(i);

                                if (jsonClass.getInt("classID") == classID) {
                                    // Written into result, which is the same object as classObj,
                                    // so the stored copy carries the timestamp that accountLoaded
                                    // checks when the class is opened again. It is only added when
                                    // a matching stored class is found.
                                    result.put("lastFetched", DateTime.now().getMillis());

                                    // Replaces the entry in place, then saves the whole classes
                                    // JSON back onto the account row through the DAO.
                                    termClasses.put(i, result);
                                    account.setClasses(accountJSON.toString());

                                    accountsDao.update(account);
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            PLLog.printStackTrace(e);
                            throw new SQLException("JSONException", e);
                        }

                        return null;
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread after the fetch has finished.
            if (classObj == null) {
                PLUtil.getAlertDialogBuilder(AccountClass.this)
                        .setTitle(R.string.error)
                        .setMessage(getString(R.string.unable_to_retrieve, "class information"))
                        .setNeutralButton(android.R.string.ok, null)
                        .show();

                showLoading(false);
            } else {
                setupPage();
            }
        }
    }
}
