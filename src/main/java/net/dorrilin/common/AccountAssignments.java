/*
 * Shows one class's assignments for the account by filling the hooks of AccountClassRecords. The
 * stored copy is read per class and term, fetch asks the server through a VolleyFuture on the base
 * class's background task, and store keeps the result for the next visit. bind picks each row's
 * texts from the assignment JSON, and a tapped row opens AccountAssignment with that assignment
 * serialised as a string.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

import org.json.JSONObject;

/**
 * Lists the assignments of one class of the account ("classID" and "termID" extras): name, due
 * date and grade or score. A row opens AccountAssignment.
 */
public class AccountAssignments extends AccountClassRecords implements OnRecyclerViewItemSelectedListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Assignments);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.No_assignments);
        ((ListRecyclerView) findViewById(android.R.id.list)).setOnItemSelectedListener(this);
    }

    @Override
    protected JSONObject getStored() {
        return account.getClassAssignment(classID, termID);
    }

    @Override
    protected JSONObject fetch() {
        VolleyFuture<JSONObject> future = new VolleyFuture<>();
        // Called from LoadRecordsTask.doInBackground, so blocking on the future keeps the main
        // thread free.
        Api.accountAssignments(accountID, false, false, classID, termID, future);
        return future.getOrNull();
    }

    @Override
    protected void store(JSONObject records) {
        account.setClassAssignment(records, classID, termID);
    }

    @Override
    protected String recordsKey() {
        return "assignments";
    }

    @Override
    protected void bind(RecordViewHolder holder, JSONObject assignment) {
        // An assignment without a valid description is named by its type instead.
        String name = assignment.optString("description");
        if (!PLUtil.validateString(name))
            name = assignment.optString("type");
        holder.text1.setText(name);

        String due = assignment.optString("dueDate");
        // null when there is no valid due date, leaving the line's visibility to setLine.
        setLine(holder.text2, PLUtil.validateString(due) ? getString(R.string.Due) + " " + formatDate(due) : null);

        String grade = assignment.optString("grade");
        String score = assignment.optString("score");
        // The grade wins over the score, and the detail is blank when neither is valid; a grade of
        // "B" with a score of "18" shows "B".
        holder.detailText.setText(PLUtil.validateString(grade) ? grade : (PLUtil.validateString(score) ? score : ""));
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        JSONObject assignment = mAdapter.getRow(position);
        // getRow may give null, and then the tap does nothing.
        if (assignment != null) {
            Intent intent = getAccountIntent(AccountAssignment.class);
            intent.putExtra("assignment", assignment.toString());
            startActivity(intent);
        }
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Assignments";
    }
}
