/*
 * Shows one class's attendance records for the account through the hooks of AccountClassRecords,
 * reading and storing them per class and term under the "attendance" key. Each row shows the date,
 * an optional reason line and the status as its detail.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.widget.TextView;

import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

/**
 * Lists the attendance records of one class of the account ("classID" and "termID" extras): date,
 * reason and status.
 */
public class AccountAttendance extends AccountClassRecords {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Attendance);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.No_attendance);
    }

    @Override
    protected JSONObject getStored() {
        return account.getAttendanceForClass(classID, termID);
    }

    @Override
    protected JSONObject fetch() {
        VolleyFuture<JSONObject> future = new VolleyFuture<>();
        Api.accountAttendance(accountID, classID, termID, future);
        return future.getOrNull();
    }

    @Override
    protected void store(JSONObject records) {
        account.setAttendanceForClass(records, classID, termID);
    }

    @Override
    protected String recordsKey() {
        return "attendance";
    }

    @Override
    protected void bind(RecordViewHolder holder, JSONObject record) {
        String date = record.optString("date");
        // An invalid date leaves the first line empty instead of being formatted.
        holder.text1.setText(PLUtil.validateString(date) ? formatDate(date) : "");
        // setLine hides the reason line when validateString rejects the reason.
        setLine(holder.text2, record.optString("reason"));
        holder.detailText.setText(record.optString("status"));
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Attendance";
    }
}
