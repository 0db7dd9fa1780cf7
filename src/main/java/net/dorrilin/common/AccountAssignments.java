package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the assignments of one class of the account ("classID" and "termID" extras): name, due
 * date and grade or score. A row opens AccountAssignment. The stored list is shown while the
 * list is fetched again.
 */
public class AccountAssignments extends PLAccountActivity implements OnRecyclerViewItemSelectedListener {

    private int classID;
    private int termID;
    private AssignmentsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recycler_list);
        setTitle(R.string.Assignments);

        classID = getIntent().getIntExtra("classID", 0);
        termID = getIntent().getIntExtra("termID", 0);

        ListRecyclerView listView = (ListRecyclerView) findViewById(android.R.id.list);
        listView.setAddDividers(true);
        listView.setAdapter(mAdapter = new AssignmentsAdapter());
        listView.setOnItemSelectedListener(this);

        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.No_assignments);
        listView.setEmptyViewFlipper(viewFlipper);
    }

    @Override
    protected void accountLoaded() {
        JSONObject stored = account.getClassAssignment(classID, termID);
        if (stored != null) {
            mAdapter.setRows(getAssignments(stored));
        } else {
            showLoadingChild();
        }

        addTask(PLUtil.executePooledAsyncTask(new LoadAssignmentsTask()));
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        JSONObject assignment = mAdapter.getRow(position);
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

    /**
     * The assignments are the response's "assignments" array.
     */
    static List<JSONObject> getAssignments(JSONObject response) {
        return objectsOf(response, "assignments");
    }

    static List<JSONObject> objectsOf(JSONObject response, String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = response.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null)
                    list.add(obj);
            }
        }
        return list;
    }

    /**
     * A server date as a medium date in the login organization's timezone.
     */
    static String formatDate(String rawDate) {
        return DateUtil.formatDateTime(DateUtil.parseDateTime(rawDate),
                DateTimeFormat.mediumDate().withZone(PLUtil.getLoginOrgTimezone()));
    }

    private class LoadAssignmentsTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            VolleyFuture<JSONObject> future = new VolleyFuture<>();
            Api.accountAssignments(accountID, false, false, classID, termID, future);
            JSONObject result = future.getOrNull();

            if (result != null && !isCancelled()) {
                account.setClassAssignment(result, classID, termID);
                DatabaseUtil.update(account);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (isFinishing())
                return;

            if (result != null) {
                mAdapter.setRows(getAssignments(result));
            } else if (mAdapter.isEmpty()) {
                // Nothing stored and nothing fetched: the empty view tells why.
                setEmptyText(getString(R.string.unable_to_retrieve, "assignments"));
                viewFlipper.setDisplayedChild(2);
            }
        }
    }

    private class AssignmentsAdapter extends PLRecyclerViewAdapter<JSONObject, AssignmentViewHolder> {

        @Override
        public AssignmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AssignmentViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_list_row_twoline_rightdetail, parent, false));
        }

        @Override
        public void onBindViewHolder(AssignmentViewHolder holder, int position) {
            JSONObject assignment = getRow(position);

            String name = assignment.optString("description");
            if (!PLUtil.validateString(name))
                name = assignment.optString("type");
            holder.text1.setText(name);

            String due = assignment.optString("dueDate");
            if (PLUtil.validateString(due)) {
                holder.text2.setText(getString(R.string.Due) + " " + formatDate(due));
                holder.text2.setVisibility(View.VISIBLE);
            } else {
                holder.text2.setVisibility(View.GONE);
            }

            String grade = assignment.optString("grade");
            String score = assignment.optString("score");
            holder.detailText.setText(PLUtil.validateString(grade) ? grade : (PLUtil.validateString(score) ? score : ""));
        }
    }

    private static class AssignmentViewHolder extends PLRecyclerViewHolder {
        final TextView text1;
        final TextView text2;
        final TextView detailText;

        AssignmentViewHolder(View itemView) {
            super(itemView);
            text1 = (TextView) itemView.findViewById(android.R.id.text1);
            text2 = (TextView) itemView.findViewById(android.R.id.text2);
            detailText = (TextView) itemView.findViewById(R.id.detailText);
        }
    }
}
