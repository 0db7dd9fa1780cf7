/*
 * Shows an account's classes as a list grouped under term headers, with optional standards rows
 * after each class. Once the account is loaded, accountLoaded either builds rows from the classes
 * JSON cached on the account or starts LoadClassesTask, which fetches, stores and builds the rows
 * off the main thread. getClassesRows flattens that JSON into HEADER, CLASS and STANDARDS rows,
 * and ClassListAdapter creates and binds a view holder for each row type. Tapping a class opens
 * its assignments or class screen, and the help menu item appears only after standards rows have
 * been found.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountClasses extends PLAccountActivity implements OnRecyclerViewItemSelectedListener
{
	protected ListRecyclerView listView;
	protected ClassListAdapter listAdapter;
	private LoadClassesTask loadClassesTask;
	/**
	 * Read from the launching intent's "showStandards" extra; when false, getClassesRows adds no
	 * STANDARDS rows.
	 */
	private boolean showStandards;
	/**
	 * Set by getClassesRows the first time a class carries a standards array; onCreateOptionsMenu
	 * needs it before it shows the help item.
	 */
	private boolean hasStandards;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.recycler_list);
		
		showStandards = getIntent().getBooleanExtra("showStandards", false);
		
		listView = (ListRecyclerView)findViewById(android.R.id.list);
		
		if (showStandards)
		{
			listView.setAddDividers(true);
		}
		else
		{
			listView.setAddDividers(true);
		}
		
		listAdapter = new ClassListAdapter();
		listView.setAdapter(listAdapter);
		
		viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
		
		TextView emptyView = (TextView)findViewById(android.R.id.empty);
		
		emptyView.setText(R.string.No_classes);
		
		listView.setEmptyViewFlipper(viewFlipper);
		listView.setOnItemSelectedListener(this);
		
		// The loading child stays in front until the adapter receives rows or the fetch fails.
		showLoadingChild();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancelling here means onPostExecute does not run after the activity is destroyed.
		if (PLUtil.asyncTaskIsRunning(loadClassesTask))
		{
			loadClassesTask.cancel(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// The help item needs standards mode, at least one standards array found and a non-empty
		// list; onPostExecute calls invalidateOptionsMenu so this check runs again once fetched
		// rows are in place.
		if (this.showStandards && hasStandards && listAdapter != null
				&& !listAdapter.isEmpty())
		{
			MenuItem item = menu.add(0, R.id.menu_help, 0, R.string.Help);
			item.setIcon(R.drawable.ic_menu_help);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_help)
		{
			Intent i = new Intent(this, StandardsBasedGradesHelpActivity.class);
			i.putExtra("personID", accountID);
			
			startActivity(i);
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void accountLoaded()
	{
		String s = account.getClasses();
		
		// Reuses the classes JSON stored on the account unless it is missing or the
		// ACCOUNT_CLASSES resource is stale for this account, in which case it refetches. The
		// cached path passes false, so lastFetched stamps and the saved update time stay as they
		// were.
		if (!PLUtil.validateString(s) || PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_CLASSES, accountID))
		{
			loadClassesTask = new LoadClassesTask();
			PLUtil.executeSerialAsyncTask(loadClassesTask);
		}
		else
		{
			listAdapter.setRows(getClassesRows(false));
		}
	}
	
	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id)
	{
		// Standards rows host a nested list whose listener is this activity, so taps inside it
		// arrive here with a StandardsGradesViewHolder; each tap toggles that row's expansion and
		// rebinds only that position.
		if (view instanceof StandardsGradesViewHolder)
		{
			StandardsGradesAdapter adapter = (StandardsGradesAdapter)parent.getAdapter();
			
			StandardsGradesRow row = adapter.getRow(position);
			
			row.toggleExpanded();
			
			adapter.notifyItemChanged(position);
		}
		else if (view instanceof ViewHolder)
		{
			ClassListAdapter adapter = (ClassListAdapter)parent.getAdapter();
			
			RecyclerViewRow<ClassListRowType> row = adapter.getRow(position);
			
			// Only CLASS rows react to taps; headers and standards rows are ignored.
			if (row.type == ClassListRowType.CLASS)
			{
				JSONObject classObj = row.getAsJSONObject();
				
				Intent i;

				// The parent app opens assignments using classID and the termID that
				// getClassesRows inserted into each class object; other builds pass the whole
				// class JSON as a string.
				if (PLUtil.isParentApp())
				{
					i = getAccountIntent(AccountAssignments.class);
					
					i.putExtra("classID", classObj.optInt("classID"));
					i.putExtra("termID", classObj.optInt("termID"));
				}
				else
				{
					i = getAccountIntent(AccountClass.class);
					i.putExtra("class", classObj.toString());
				}
				
				startActivity(i);
			}
		}
	}
	
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Classes";
	}

	/**
	 * One holder class serves all three row types; only the views for its rowType are looked up,
	 * so the other fields stay null.
	 */
	private class ViewHolder extends PLRecyclerViewHolder
	{
		ClassListRowType rowType;
		TextView text1, text2, detailText;
		ListRecyclerView standardsListView;
		StandardsGradesAdapter standardsAdapter;

		public ViewHolder(View itemView, ClassListRowType rowType)
		{
			super(itemView);
			
			this.rowType = rowType;
			
			switch (rowType)
			{
				case HEADER:
				{
					text1 = (TextView)itemView;
					
					break;
				}
				case CLASS:
				{
					text1 = (TextView)itemView.findViewById(android.R.id.text1);
					text2 = (TextView)itemView.findViewById(android.R.id.text2);
					detailText = (TextView)itemView.findViewById(R.id.detailText);
					
					break;
				}
				case STANDARDS:
				{
					standardsListView = (ListRecyclerView)itemView.findViewById(android.R.id.list);
					standardsAdapter = new StandardsGradesAdapter();
					
					standardsListView.setAdapter(standardsAdapter);
					standardsListView.setOnItemSelectedListener(AccountClasses.this);
					
					break;
				}
			}
		}

		@Override
		public boolean shouldDecorate()
		{
			// Returns false when the following row is a STANDARDS row, so no decoration is drawn
			// between a class and the standards rows that follow it.
			RecyclerViewRow nextRow = getNextItem(listAdapter);

			return !(nextRow != null && nextRow.type == ClassListRowType.STANDARDS);
		}
	}
	
	private class ClassListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<ClassListRowType>, ViewHolder>
	{
		public ClassListAdapter()
		{
			super();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// viewType is the ordinal returned by getItemViewType; any new ClassListRowType
			// constant needs a case in this switch, or the method returns null.
			ClassListRowType type = PLUtil.enumFromOrdinal(viewType, ClassListRowType.class);
			LayoutInflater infl = LayoutInflater.from(parent.getContext());

			switch (type)
			{
				case HEADER:
				{
					View view = infl.inflate(R.layout.new_list_header_light, parent, false);
					
					return new ViewHolder(view, type);
				}
				case CLASS:
				{
					View view = infl.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false);
					
					return new ViewHolder(view, type);
				}
				case STANDARDS:
				{
					View view = infl.inflate(R.layout.list_row_standards, parent, false);
					
					return new ViewHolder(view, type);
				}
			}

			return null;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			RecyclerViewRow<ClassListRowType> row = getRow(position);

			switch (row.type)
			{
				case HEADER:
				{
					holder.text1.setText((String)row.data);
					
					break;
				}
				case CLASS:
				{
					JSONObject classObj = (JSONObject)row.data;
					
					holder.text1.setText(classObj.optString("courseName"));
					
					String teacher = classObj.optString("teacherName");
					String room = classObj.optString("room");
					
					String detail = classObj.optString("gradeDisplay");
					
					// Example: teacher "Smith" and room "12" give "Smith (12)"; only one of them
					// shows that value alone; with neither, text2 is set to GONE.
					if (PLUtil.validateString(teacher) && PLUtil.validateString(room))
					{
						holder.text2.setText(teacher + " (" + room + ")");
						holder.text2.setVisibility(View.VISIBLE);
					}
					else if (PLUtil.validateString(teacher))
					{
						holder.text2.setText(teacher);
						holder.text2.setVisibility(View.VISIBLE);
					}
					else if (PLUtil.validateString(room))
					{
						holder.text2.setText(room);
						holder.text2.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.text2.setVisibility(View.GONE);
					}
					
					// The detail text is set even when empty because a recycled holder still shows
					// the previous class's grade.
					holder.detailText.setText(PLUtil.validateString(detail) ? detail : "");
					
					break;
				}
				case STANDARDS:
				{
					JSONObject standardsObj = row.getAsJSONObject();
					// Rebuilding the nested adapter on every bind lets a recycled standards holder
					// show the new row's data.
					holder.standardsAdapter.buildRows(standardsObj);
					
					break;
				}
			}
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return getRow(position).type.ordinal();
		}
		
		@Override
		public boolean isRowEnabled(int position)
		{
			return getRow(position).type == ClassListRowType.CLASS;
		}
		
	}
	
	private class LoadClassesTask extends AsyncTask<Void, Void, List<RecyclerViewRow<ClassListRowType>>>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			showLoadingChild();
		}
		
		@Override
		protected List<RecyclerViewRow<ClassListRowType>> doInBackground(Void... args)
		{
			VolleyFuture<JSONObject> future = new VolleyFuture<>();
			// A null result makes doInBackground return null, which onPostExecute treats as a
			// failed fetch.
			JSONObject result = Api.accountClasses(accountID, future).getOrNull();
			
			if (result != null)
			{
				// The response is stored on the account first because getClassesRows reads the
				// classes string from the account, not from this result.
				account.setClasses(result.toString());
				return getClassesRows(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(List<RecyclerViewRow<ClassListRowType>> result)
		{
			if (result == null)
			{
				PLUtil.getAlertDialogBuilder(AccountClasses.this)
					.setTitle(R.string.error).setMessage(
						getString(R.string.unable_to_retrieve, "class information"))
					.setNeutralButton(android.R.string.ok, null).show();
				
				// Switching to the content child after the error dialog keeps the loading
				// indicator from staying up.
				showContentChild();
			}
			else
			{
				listAdapter.setRows(result);
			}
			
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * Reads stored JSON holding a "classes" object keyed by term id and a "terms" array, and emits
	 * rows in term order: a HEADER for each term whose id is not 0, then each class of that term,
	 * each followed by its standards rows when showStandards is set. With updateTime true it runs
	 * on the background thread, stamps every class with lastFetched and saves the result. Any
	 * JSONException, such as a missing key, discards the partial rows and returns an empty list.
	 */
	private List<RecyclerViewRow<ClassListRowType>> getClassesRows(boolean updateTime)
	{
		List<RecyclerViewRow<ClassListRowType>> rows = new ArrayList<>();
		
		String s = account.getClasses();
		
		if (PLUtil.validateString(s))
		{
			try
			{
				JSONObject obj = new JSONObject(s);
				JSONObject classes = obj.getJSONObject("classes");
				JSONArray terms = obj.getJSONArray("terms");
				
				if (terms != null)
				{
					for (int i = 0; i < terms.length(); i++)
					{
						JSONObject term = terms.getJSONObject(i);

						// A term with id 0 gets no header, so its classes, read from the "0" key,
						// appear without a title.
						if (term.getInt("id") != 0)
						{
							String text = term.getString("name");

							// Example: both dates give "Name\nStart - End", only startDate gives
							// "Name\nStart - ", only endDate gives "Name\nEnd", each date
							// formatted as a medium date in the login organisation's timezone.
							if (term.has("startDate") || term.has("endDate"))
							{
								DateTimeFormatter fmt = DateTimeFormat.mediumDate().withZone(PLUtil.getLoginOrgTimezone());

								text += "\n";
								text += term.has("startDate") ? DateUtil.formatDateTime(DateUtil.parseDateTime(term.optString("startDate")), fmt) + " - " : "";
								text += term.has("endDate") ? DateUtil.formatDateTime(DateUtil.parseDateTime(term.optString("endDate")), fmt) : "";
							}
							
							rows.add(RecyclerViewRow.wrap(ClassListRowType.HEADER, text));
						}
						
						JSONArray termClasses = classes.getJSONArray(term.getString("id"));
						
						for (int j = 0; j < termClasses.length(); j++)
						{
							JSONObject classObj = termClasses.getJSONObject(j);
							
							// termID is written into each class object so onItemSelected can pass
							// it with the assignments intent.
							classObj.put("termID", term.getInt("id"));
							
							if (updateTime)
							{
								classObj.put("lastFetched", DateTime.now().getMillis());
							}
							
							rows.add(RecyclerViewRow.wrap(ClassListRowType.CLASS, classObj));
							
							if (showStandards && classObj.has("standards"))
							{
								JSONArray standards = classObj.optJSONArray("standards");
								
								if (standards != null)
								{
									if (!hasStandards)
									{
										hasStandards = true;
									}
									
									for (int k = 0; k < standards.length(); k++)
									{
										JSONObject standardsObj = standards.getJSONObject(k);
										
										rows.add(RecyclerViewRow.wrap(ClassListRowType.STANDARDS, standardsObj));
									}
								}
							}
						}
					}
					
					// Saving after the loop stores the added termID and lastFetched values; the
					// update time is recorded only when the database update reports success, so a
					// failed save leaves the resource stale and the next load fetches again.
					if (updateTime)
					{
						account.setClasses(obj.toString());
						
						if (DatabaseUtil.update(account))
						{
							PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_CLASSES, accountID);
						}
					}
				}
			}
			catch (JSONException e)
			{
				PLLog.printStackTrace(e);
				
				return new ArrayList<>();
			}
		}
		
		return rows;
	}
	
	/**
	 * Ordinals double as RecyclerView view types, so the switches in ClassListAdapter map view
	 * types back to these constants.
	 */
	private enum ClassListRowType
	{
		HEADER,
		CLASS,
		STANDARDS
	}
	
}
