package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONObject;

/**
 * Lists the attendance records of one class of the account ("classID" and "termID" extras): date,
 * reason and status. The stored records are shown while they are fetched again.
 */
public class AccountAttendance extends PLAccountActivity {

    private int classID;
    private int termID;
    private AttendanceAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recycler_list);
        setTitle(R.string.Attendance);

        classID = getIntent().getIntExtra("classID", 0);
        termID = getIntent().getIntExtra("termID", 0);

        ListRecyclerView listView = (ListRecyclerView) findViewById(android.R.id.list);
        listView.setAddDividers(true);
        listView.setAdapter(mAdapter = new AttendanceAdapter());

        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.No_attendance);
        listView.setEmptyViewFlipper(viewFlipper);
    }

    @Override
    protected void accountLoaded() {
        JSONObject stored = account.getAttendanceForClass(classID, termID);
        if (stored != null) {
            mAdapter.setRows(getRecords(stored));
        } else {
            showLoadingChild();
        }

        addTask(PLUtil.executePooledAsyncTask(new LoadAttendanceTask()));
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Attendance";
    }

    /**
     * The records are the response's "attendance" array.
     */
    private static List<JSONObject> getRecords(JSONObject response) {
        return AccountAssignments.objectsOf(response, "attendance");
    }

    private class LoadAttendanceTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            VolleyFuture<JSONObject> future = new VolleyFuture<>();
            Api.accountAttendance(accountID, classID, termID, future);
            JSONObject result = future.getOrNull();

            if (result != null && !isCancelled()) {
                account.setAttendanceForClass(result, classID, termID);
                DatabaseUtil.update(account);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (isFinishing())
                return;

            if (result != null) {
                mAdapter.setRows(getRecords(result));
            } else if (mAdapter.isEmpty()) {
                // Nothing stored and nothing fetched: the empty view tells why.
                setEmptyText(getString(R.string.unable_to_retrieve, "attendance"));
                viewFlipper.setDisplayedChild(2);
            }
        }
    }

    private class AttendanceAdapter extends PLRecyclerViewAdapter<JSONObject, AttendanceViewHolder> {

        @Override
        public AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AttendanceViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_list_row_twoline_rightdetail, parent, false));
        }

        @Override
        public void onBindViewHolder(AttendanceViewHolder holder, int position) {
            JSONObject record = getRow(position);

            String date = record.optString("date");
            holder.text1.setText(PLUtil.validateString(date) ? AccountAssignments.formatDate(date) : "");

            String description = record.optString("reason");
            holder.text2.setText(description);
            holder.text2.setVisibility(PLUtil.validateString(description) ? View.VISIBLE : View.GONE);

            holder.detailText.setText(record.optString("status"));
        }

        @Override
        public boolean isRowEnabled(int position) {
            return false;
        }
    }

    private static class AttendanceViewHolder extends PLRecyclerViewHolder {
        final TextView text1;
        final TextView text2;
        final TextView detailText;

        AttendanceViewHolder(View itemView) {
            super(itemView);
            text1 = (TextView) itemView.findViewById(android.R.id.text1);
            text2 = (TextView) itemView.findViewById(android.R.id.text2);
            detailText = (TextView) itemView.findViewById(R.id.detailText);
        }
    }
}
