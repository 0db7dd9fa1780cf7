/*
 * Shows the details of one assignment, read from a JSON string passed in the launching intent's
 * "assignment" extra. onCreate turns that object into an ordered list of rows (heading, dates,
 * grade or score, standards, weight, comments, notes, web link), skipping any field that fails
 * validation. It hands the rows to an adapter that picks one of three layouts by row type. The
 * teacher email and the parsed object are kept in fields so the options menu, rebuilt at the end
 * of onCreate, can offer an email action and a standards help screen. Taps either toggle a nested
 * standards row or open a row's web link.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAssignment extends PLRecyclerViewActivity {
    /**
     * Stays null if the extra fails to parse, which is why onCreateOptionsMenu checks it before
     * reading standards.
     */
    private JSONObject mAssignment;
    private AssignmentInfoAdapter mAdapter;
    /**
     * Also stays null on a parse failure; the email menu item is added only when this validates.
     */
    private String teacherEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new AssignmentInfoAdapter();

        try {
            // This parse is the only call in the block that can throw JSONException, since the opt
            // getters used afterwards return defaults. A failure therefore leaves the list with no
            // rows.
            JSONObject assignment = new JSONObject(getIntent().getStringExtra("assignment"));

            mAssignment = assignment;

            // The opt getters return an empty string (or false) for absent keys instead of
            // throwing, so each row below is guarded by a validation check.
            teacherEmail = assignment.optString("teacherContactEmail");
            String assigned = assignment.optString("assignedDate");
            String due = assignment.optString("dueDate");
            boolean mastery = assignment.optBoolean("masteryLevelGrades", false);
            String grade = assignment.optString("grade");
            String score = assignment.optString("score");
            String possible = assignment.optString("possible");
            String weight = assignment.optString("weight");
            String comments = assignment.optString("comments");
            String notes = assignment.optString("notes");
            String url = assignment.optString("url");

            // Heading
            mAdapter.add(AssignmentInfoRow.headingRow(assignment));

            // Assigned date
            if (PLUtil.validateString(assigned)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Assigned), getDate(assigned)));
            }

            // Due date.
            if (PLUtil.validateString(due)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Due), getDate(due)));
            }

            // Grade
            if (PLUtil.validateString(grade)) {
                // In mastery-level mode the same grade value is shown under a different label.
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(mastery ? R.string.Grade_Mastery_Level : R.string.Grade), grade));
            }

            // Score
            if (!mastery) {
                // In mastery mode neither score nor possible is shown. Otherwise score wins, and
                // possible appears only when neither score nor grade validates: grade "", score
                // "", possible "10" gives a single Possible row of "10".
                if (PLUtil.validateString(score)) {
                    mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Score), score));
                } else if (!PLUtil.validateString(grade) && PLUtil.validateString(possible)) {
                    mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Possible), possible));
                }
            }

            // Standards
            if (PLUtil.validateJsonArray(assignment.optJSONArray("standards"))) {
                // Read again after the check; the nested adapter builds its own rows from this
                // array when the row is bound.
                JSONArray standards = assignment.optJSONArray("standards");
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.STANDARDS, standards));
            }

            // Weight
            if (PLUtil.validateString(weight)) {
                // The raw weight gets a percent sign appended, so "25" shows as "25%".
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Weight), weight + "%"));
            }

            // Comments
            if (PLUtil.validateString(comments)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.LABEL_BODY, getString(R.string.Comments), comments));
            }

            // Notes
            if (PLUtil.validateString(notes)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.LABEL_BODY, getString(R.string.Notes), notes));
            }

            // Web reference
            if (PLUtil.validateString(url)) {
                // The URL serves as both the visible detail and row.url; the latter makes the row
                // enabled and lets onItemSelected open it.
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Web_Reference), url, url));
            }
        } catch (JSONException e) {
            PLLog.error("Error reading assignment from intent.", e);
        }

        // Set even after a parse failure, so the screen shows an empty list rather than no
        // adapter.
        setAdapter(mAdapter);
        // The menu depends on teacherEmail and mAssignment, which are only known now, so it is
        // rebuilt.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (PLUtil.validateString(teacherEmail)) {
            menu.add(0, R.id.menu_send, 0, R.string.Email_teacher).setIcon(R.drawable.ic_message_unread).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if (mAssignment != null && PLUtil.validateJsonArray(mAssignment.optJSONArray("standards"))) {
            menu.add(0, R.id.menu_help, 0, R.string.Help).setIcon(R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        if (itemID == R.id.menu_send) {
            // The dialog lists a single entry, so the click handler ignores which and always sends
            // the email.
            PLUtil.getAlertDialogBuilder(this).setTitle(R.string.Contact_teacher).setItems(new String[]{ getString(R.string.Email) }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PLUtil.analyticsTrackEvent(AccountAssignment.this, "Email");
                    PLUtil.sendEmail(teacherEmail, AccountAssignment.this);
                }
            }).setNegativeButton(android.R.string.cancel, null).show();

            return true;
        } else if (itemID == R.id.menu_help) {
            Intent intent = new Intent(this, StandardsBasedGradesHelpActivity.class);
            // optInt yields 0 if the organization ID is missing or not numeric.
            intent.putExtra("sectionID", mAssignment.optString("sectionID"));
            intent.putExtra("organizationID", mAssignment.optInt("organizationID"));
            startActivity(intent);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        // The nested standards list also reports taps to this activity (see the holder
        // constructor). Its holders are StandardsGradesViewHolder, and parent is then the nested
        // list, so its adapter is used rather than mAdapter.
        if (holder instanceof StandardsGradesViewHolder) {
            StandardsGradesAdapter adapter = (StandardsGradesAdapter) parent.getAdapter();
            adapter.getRow(position).toggleExpanded();
            adapter.notifyItemChanged(position);
        } else {
            // Taps from the main list only act on rows that carry a URL, which here is just the
            // web reference row.
            AssignmentInfoRow row = mAdapter.getRow(position);
            if (PLUtil.validateString(row.url)) {
                PLUtil.visitWebsite(row.url, this);
            }
        }
    }

    /**
     * Parses the raw date string and formats it as a medium-length date in the login
     * organization's time zone.
     */
    private String getDate(final String rawDate) {
        return DateUtil.formatDateTime(DateUtil.parseDateTime(rawDate),
                DateTimeFormat.mediumDate().withZone(PLUtil.getLoginOrgTimezone()));
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Assignment Info";
    }

    private enum AssignmentInfoRowType {
        ONE_LINE, STANDARDS, LABEL_BODY
    }

    /**
     * The fields used depend on rowType: ONE_LINE and LABEL_BODY rows use label and detail,
     * STANDARDS rows use standards, and only the web reference row sets url.
     */
    private static class AssignmentInfoRow {
        final AssignmentInfoRowType rowType;
        String label;
        String detail;
        String url;
        JSONArray standards;

        AssignmentInfoRow(AssignmentInfoRowType type) {
            rowType = type;
        }

        AssignmentInfoRow(AssignmentInfoRowType type, String label, String detail) {
            this(type, label, detail, null);
        }

        AssignmentInfoRow(AssignmentInfoRowType type, String label, String detail, String url) {
            rowType = type;
            this.label = label;
            this.detail = detail;
            this.url = url;
        }

        AssignmentInfoRow(AssignmentInfoRowType type, JSONArray standards) {
            this.rowType = type;
            this.standards = standards;
        }

        /**
         * The label is the description when it validates, otherwise the type (possibly empty).
         * Detail lines are joined with newlines: the type (only when the description took the
         * label, so it isn't shown twice), then course, then teacher. Example: description
         * "Essay", type "Homework", course "English", no teacher gives label "Essay" and detail
         * "Homework\nEnglish". Detail stays null when no line qualifies.
         */
        static AssignmentInfoRow headingRow(JSONObject assignment) {
            AssignmentInfoRow row = new AssignmentInfoRow(AssignmentInfoRowType.LABEL_BODY);

            String description = assignment.optString("description");
            String type = assignment.optString("type");
            String course = assignment.optString("courseName");
            String teacher = assignment.optString("teacherName");

            List<String> detailStrings = new ArrayList<>();

            if (PLUtil.validateString(description)) {
                row.label = description;

                if (PLUtil.validateString(type)) {
                    detailStrings.add(type);
                }
            } else {
                row.label = type;
            }

            if (PLUtil.validateString(course)) {
                detailStrings.add(course);
            }

            if (PLUtil.validateString(teacher)) {
                detailStrings.add(teacher);
            }

            if (PLUtil.validateCollection(detailStrings)) {
                row.detail = Joiner.on("\n").join(detailStrings);
            }

            return row;
        }
    }

    /**
     * Which fields get set depends on the row type; a STANDARDS holder has no detailTextView, so
     * binding must follow the same type.
     */
    private class AssignmentInfoViewHolder extends PLRecyclerViewHolder {
        TextView labelTextView;
        TextView detailTextView;
        ListRecyclerView standardsRecyclerView;
        StandardsGradesAdapter standardsGradesAdapter;

        /**
         * ONE_LINE and LABEL_BODY both take the label from text1 but look up their detail views by
         * different ids, matching their different layouts.
         */
        AssignmentInfoViewHolder(View itemView, AssignmentInfoRowType rowType) {
            super(itemView);

            switch (rowType) {
                case ONE_LINE:
                    labelTextView = (TextView) itemView.findViewById(android.R.id.text1);
                    detailTextView = (TextView) itemView.findViewById(R.id.detailText);
                    break;
                case STANDARDS:
                    labelTextView = (TextView) itemView.findViewById(android.R.id.title);
                    standardsRecyclerView = (ListRecyclerView) itemView.findViewById(android.R.id.list);
                    standardsGradesAdapter = new StandardsGradesAdapter();
                    standardsRecyclerView.setAdapter(standardsGradesAdapter);
                    // Taps on nested standards rows come back to this activity's onItemSelected,
                    // which tells them apart by holder type.
                    standardsRecyclerView.setOnItemSelectedListener(AccountAssignment.this);

                    labelTextView.setVisibility(View.VISIBLE);
                    standardsRecyclerView.setBackgroundResource(android.R.color.transparent);
                    break;
                case LABEL_BODY:
                    labelTextView = (TextView) itemView.findViewById(android.R.id.text1);
                    detailTextView = (TextView) itemView.findViewById(android.R.id.text2);
                    break;
            }
        }
    }

    private class AssignmentInfoAdapter extends PLRecyclerViewAdapter<AssignmentInfoRow, AssignmentInfoViewHolder> {
        @Override
        public AssignmentInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Reverses getItemViewType, which encodes each row type as its enum ordinal.
            AssignmentInfoRowType rowType = PLUtil.enumFromOrdinal(viewType, AssignmentInfoRowType.class);

            switch (rowType) {
                case ONE_LINE:
                    return new AssignmentInfoViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), rowType);
                case LABEL_BODY:
                    return new AssignmentInfoViewHolder(inflater.inflate(R.layout.label_content_row, parent, false), rowType);
                case STANDARDS:
                    return new AssignmentInfoViewHolder(inflater.inflate(R.layout.list_row_standards, parent, false), rowType);
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(AssignmentInfoViewHolder holder, int position) {
            AssignmentInfoRow row = getRow(position);

            switch (row.rowType) {
                case ONE_LINE:
                case LABEL_BODY:
                    holder.labelTextView.setText(row.label);
                    holder.detailTextView.setText(row.detail);
                    break;
                case STANDARDS:
                    // The nested adapter is rebuilt from the row's array on every bind, so a
                    // recycled holder shows the current row's standards.
                    holder.standardsGradesAdapter.buildRows(row.standards);
                    break;
            }
        }

        @Override
        public boolean isRowEnabled(int position) {
            AssignmentInfoRow row = getRow(position);
            // Only rows with a URL are enabled, which keeps taps on the other rows from doing
            // anything.
            return PLUtil.validateString(row.url);
        }

        @Override
        public int getItemViewType(int position) {
            // The ordinal is the view type, so each row type gets its own pool of recycled holders
            // and layouts.
            return getRow(position).rowType.ordinal();
        }
    }
}
