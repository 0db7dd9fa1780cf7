/*
 * Shows a help list of standards-based grade ratings. On create the activity starts a background
 * task that builds a filter from the launching intent's extras, fetches the ratings, and flattens
 * each response group into a header row followed by that group's rating rows. The adapter binds
 * header and item rows through one view holder class whose fields depend on the row type, and
 * picks each rating's description by language fallback. The task shows loading before it runs and
 * hides it afterwards, and onDestroy cancels it if it is still running.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardsBasedGradesHelpActivity extends PLRecyclerViewActivity
{
    /**
     * Kept so onDestroy can cancel a fetch that is still in flight.
     */
    private LoadRatingsTask mLoadRatingsTask;
    private RatingsAdapter mAdapter;
    /**
     * Set only after a response is parsed, falling back to "en-US" when the key is absent; binding
     * uses it as the second choice for a rating's description.
     */
    private String mDefaultDescriptionLanguageID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.grades_help_title);

        mAdapter = new RatingsAdapter();
        listView.setAdapter(mAdapter);

        mLoadRatingsTask = new LoadRatingsTask();
        PLUtil.executePooledAsyncTask(mLoadRatingsTask);
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// With an AsyncTask, cancel(true) may interrupt the worker thread, and a cancelled task
    	// skips onPostExecute, so no rows are set and loading is not toggled after the screen is
    	// gone.
    	if (PLUtil.asyncTaskIsRunning(mLoadRatingsTask))
    	{
    		mLoadRatingsTask.cancel(true);
    	}
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id)
    {
    	// if we need to add more selectable views to this screen just add another view type, adapter, and viewholder
    }

    private class LoadRatingsTask extends AsyncTask<Void, Void, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(Void... params)
        {
            Intent intent = getIntent();

            Api.Parameters urlParameters = new Api.Parameters();
            // Extras are checked in priority order: a personID wins even when classID is also
            // present, and the section filter applies only when both sectionID and organizationID
            // are present; with none of these the request is limited to the current user.
            if(intent.hasExtra("personID"))
            {
                urlParameters.add("limitToAccountID",intent.getIntExtra("personID",0));
            }
            else if(intent.hasExtra("classID"))
            {
                urlParameters.add("limitToClassID",intent.getIntExtra("classID",0));
            }
            else if (intent.hasExtra("sectionID") && intent.hasExtra("organizationID"))
            {
                // The section ID is read as a string, while the organization ID is read as an int.
                urlParameters.add("limitToSectionID",intent.getStringExtra("sectionID"));
                urlParameters.add("organizationID",intent.getIntExtra("organizationID",0));
            }
            else
            {
                urlParameters.add("limitToUser", true);
            }

            return Api.StandardsGradesRatingsGet(urlParameters, new VolleyFuture()).getOrNull();
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            super.onPostExecute(response);

            // A null response leaves the list empty, but loading is still hidden below.
            if(response != null)
            {
                ArrayList<HeaderItemRow<JSONObject>> rowDataList = new ArrayList<HeaderItemRow<JSONObject>>();

                // A JSONException stops parsing, yet the rows gathered so far are still shown. For
                // example, if the second group lacks "ratings", its header has already been added,
                // so it appears with no items beneath it.
                try
                {
                    JSONArray groupArray = response.getJSONArray("groups");

                    for (int i = 0; i < groupArray.length(); i++)
                    {
                        JSONObject groupInfo = groupArray.getJSONObject(i);

                        // A header is added before its ratings, so groups A with [r1, r2] and B
                        // with [r3] become positions A, r1, r2, B, r3.
                        rowDataList.add(HeaderItemRow.<JSONObject>headerRow(groupInfo.getString("name")));

                        JSONArray ratingsArray = groupInfo.getJSONArray("ratings");

                        for (int j = 0; j < ratingsArray.length(); j++)
                        {
                            JSONObject ratingInfo = ratingsArray.getJSONObject(j);
                            rowDataList.add(HeaderItemRow.<JSONObject>itemRow(ratingInfo));
                        }
                    }

                    mDefaultDescriptionLanguageID = response.optString("default_language_id", "en-US");
                }
                catch(JSONException e)
                {
                    PLLog.error("Error reading in standards ratings help",e);
                }

                mAdapter.setRows(rowDataList);
            }

            showLoading(false);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            showLoading(true);
        }
    }

    private class RatingsAdapter extends PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, RatingsViewHolder>
    {
        @Override
        public void onBindViewHolder(RatingsViewHolder holder, int position)
        {
            HeaderItemRow<JSONObject> row = getRow(position);

            // Header holders set only headerTextView and item holders set only the other three
            // views, so the row type here must match the type the holder was created for.
            switch (row.type)
            {
                case HEADER:
                    holder.headerTextView.setText(row.getHeader());
                    break;

                case ITEM:
                    JSONObject item = row.getItem();

                    holder.abbreviationTextView.setText(item.optString("abbreviation"));
                    PLUtil.setTextViewBackgroundDrawableColor(holder.abbreviationTextView, item.optString("color"));

                    holder.labelTextView.setText(item.optString("name"));

                    String descriptionString = null;

                    JSONObject descriptionJSON = item.optJSONObject("description");

                    // Description fallback: the user's language, then the organization default,
                    // then the first key with a valid value. For example, with user language "fr",
                    // default "en-US" and description {"en-US": "Meets"}, "fr" yields an empty
                    // string, which fails validation, so "Meets" is used.
                    if (descriptionJSON != null)
                    {
                    	PLLog.debug(String.format("Rating: %s", item.optString("name")));
                    	
                        descriptionString = descriptionJSON.optString(PLUtil.getLanguageID());
                        
                        PLLog.debug(String.format(" - User Language (%s): %s", PLUtil.getLanguageID(), descriptionString));

                        if (!PLUtil.validateString(descriptionString))
                        {
                            descriptionString = descriptionJSON.optString(mDefaultDescriptionLanguageID);
                            
                            PLLog.debug(String.format(" - Org Language (%s): %s", mDefaultDescriptionLanguageID, descriptionString));

                            if (!PLUtil.validateString(descriptionString))
                            {
                                // Keys are walked in the JSONObject's own order; if none has a
                                // valid value, the loop leaves the last value, which is invalid,
                                // and the description is hidden.
                                @SuppressWarnings("unchecked")
								Iterator<String> it = descriptionJSON.keys();
                                
                                while (it.hasNext())
                                {
                                	String key = it.next();
                                    descriptionString = descriptionJSON.optString(key);
                                    
                                    PLLog.debug(String.format(" - Fallback Language (%s): %s", key, descriptionString));

                                    if (PLUtil.validateString(descriptionString))
                                    	break;
                                }
                            }
                        }
                    }

                    // Visibility is set in both branches because holders are recycled: a view
                    // hidden for one rating must be shown again when the holder is rebound to a
                    // rating that has a description.
                    if (PLUtil.validateString(descriptionString))
                    {
                        holder.descriptionTextView.setVisibility(View.VISIBLE);
                        holder.descriptionTextView.setText(descriptionString);
                    }
                    else
                    {
                        holder.descriptionTextView.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        @Override
        public RatingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The view type is turned back into a RowType so that each type inflates its own
            // layout.
            HeaderItemRow.RowType rowType = HeaderItemRow.rowTypeFromOrdinal(viewType);

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch (rowType)
            {
                case HEADER:
                    return new RatingsViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);

                case ITEM:
                    return new RatingsViewHolder(inflater.inflate(R.layout.list_row_standards_help, parent, false), rowType);
            }
            
            // Reached only if the row type is neither HEADER nor ITEM.
            return null;
        }
    }

    private class RatingsViewHolder extends PLHeaderItemRecyclerViewHolder<HeaderItemRow<JSONObject>>
    {
        TextView headerTextView;
        TextView abbreviationTextView;
        TextView labelTextView;
        TextView descriptionTextView;

        /**
         * The header layout's root view is itself the TextView, while item rows find their three
         * views by ID inside the inflated layout.
         */
        RatingsViewHolder(View itemView, HeaderItemRow.RowType rowType)
        {
            super(itemView);

            switch (rowType)
            {
                case HEADER:
                    headerTextView = (TextView) itemView;
                    break;

                case ITEM:
                    abbreviationTextView = (TextView) itemView.findViewById(R.id.abbreviation);
                    labelTextView = (TextView) itemView.findViewById(R.id.label);
                    // The description goes into the platform text1 ID from the row layout.
                    descriptionTextView = (TextView) itemView.findViewById(android.R.id.text1);
                    break;
            }
        }

        /**
         * Returns the activity's single adapter, so the holder reads the same rows that the list
         * displays.
         */
        @Override
        protected PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, ?> getAdapter()
        {
            return mAdapter;
        }
        
        /**
         * Whether a row is a header is decided by the row itself.
         */
        @Override
        protected boolean rowIsHeader(HeaderItemRow<JSONObject> row)
        {
        	return row.isHeader();
        }
    }
}
