/*
 * Shows accounts as list rows, with organization names as header rows. Rows hold a String (header,
 * view type 0) or a ContentValues (account). getView fills rows from the values "name", "title",
 * "orgName" and "thumbnail", and loads missing thumbnails in the background before refreshing the
 * list. With server filtering on, ServerAccountFilter fills the list from an account search
 * grouped by organization. Clicking an account row opens AccountInfo with the row's id.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountAdapterBase<H, I extends PLFilter.PLFilterable> extends PLArrayAdapter<H, I> implements
	AdapterView.OnItemClickListener, Serializable {

	protected String category;
	protected Activity context;
	protected Boolean currentlyFiltering = false;
	protected Boolean useServerFiltering = false;
	protected Boolean publicDirectory = false;
	/**
	 * Thumbnail URLs with a download started by getView and not yet completed.
	 */
	protected Set<String> loadingImages = new HashSet<String>();

	public AccountAdapterBase(Activity context, String category,
		Class<H> headerClass, Class<I> itemClass,
		int useServerSearch) {
		super(headerClass, itemClass);
		this.category = category;
		this.context = context;
		// This constructor and the two below turn on server filtering whatever int is passed.
		this.useServerFiltering = true;
	}

	public AccountAdapterBase(Activity context, List base,
		String category, Class<H> headerClass, Class<I> itemClass) {
		super(base, headerClass, itemClass);
		this.base = base;
		this.category = category;
		this.context = context;
	}

	public AccountAdapterBase(Activity context, String category, int useServerFiltering,
		Class<H> headerClass, Class<I> itemClass) {
		this(context, category, useServerFiltering, false, headerClass, itemClass);
	}

	public AccountAdapterBase(Activity context, String category, int useServerFiltering,
		boolean publicDirectory, Class<H> headerClass, Class<I> itemClass) {
		super(headerClass, itemClass);
		this.category = category;
		this.context = context;
		this.useServerFiltering = true;
		this.publicDirectory = publicDirectory;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, true);
	}

	public View getView(int position, View convertView, ViewGroup parent, boolean showOrg) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		int type = getItemViewType(position);
		if(convertView == null) {
			if(type == 0) {
				convertView = inflater.inflate(R.layout.new_list_header, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(android.R.id.text1);
				holder.line2 = (TextView) convertView.findViewById(android.R.id.text2);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			}
		}
		// Header rows are bare TextViews holding the organization name. Account rows reuse the
		// ViewHolder stored in the tag.
		if(type == 0) {
			((TextView) convertView).setText((String) getItem(position));
		} else {
			ContentValues account = (ContentValues) getItem(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.name.setText(account.getAsString("name"));
			String titleText = "";
			// With title "Lead", orgName "North" and showOrg true, line two reads "Lead (North)".
			// Without a title it reads "North", and with showOrg false and no title the line is
			// hidden.
			if(PLUtil.validateString(account.getAsString("title"))) {
				titleText = account.getAsString("title") + (showOrg ? (" (" + account.getAsString("orgName") + ")") : "");
			} else {
				titleText = (showOrg ? account.getAsString("orgName") : "");
			}
			if(titleText.length() > 0) {
				holder.line2.setVisibility(View.VISIBLE);
				holder.line2.setText(titleText);
			} else
				holder.line2.setVisibility(View.GONE);
			String url = account.getAsString("thumbnail");
			if(PLUtil.validateString(url)) {
				// A cached file is decoded at the one-line row height. Otherwise the default
				// picture is shown and a LoadProfilePic task is started for the URL.
				File f = PLUtil.getCachedFile(url);
				if(f.exists()) {
					holder.image.setImageBitmap(PLUtil.decodeFile(f, Constants.one_line_row_height, Constants.one_line_row_height));
				} else {
					holder.image.setImageResource(R.drawable.account_default);
					loadingImages.add(url);
					PLUtil.execute(new LoadProfilePic(url));
				}
			} else
				holder.image.setImageResource(R.drawable.account_default);
		}
		return convertView;
	}

	@Override
	public PLFilter getFilter() {
		// A ServerAccountFilter is built only on the first call with server filtering on. Every
		// other case returns the superclass's filter.
		if(filter == null && useServerFiltering)
			filter = new ServerAccountFilter(this);
		else
			return super.getFilter();
		return filter;
	}

	@Override
	public long getItemId(int position) {
		if(getItemViewType(position) == 0) {
			return 0;
		} else {
			ContentValues values = (ContentValues) getItem(position);
			// Gives the account id, which onItemClick passes on as the "accountID" extra. Header
			// rows get 0.
			return values.getAsInteger("id");
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// Only account rows can be clicked. Header strings are disabled.
		return (getItem(position) instanceof ContentValues);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getContext(), AccountInfo.class);
		intent.putExtra("accountID", (int) id);
		context.startActivity(intent);
	}

	public boolean isCurrentlyFiltering() {
		return currentlyFiltering;
	}

	protected class LoadProfilePic implements Runnable {
		private static final int MAX_RETRIES = 2;
		private String path;

		public LoadProfilePic(String url) {
			path = url;
		}

		@Override
		public void run() {
			// Allows two retries. Interruption or a failed download leaves the URL in
			// loadingImages and makes no refresh.
			ApiDownloadRequest r = NetworkUtil.download(path, new VolleyFuture());
			r.setMaxRetryCount(MAX_RETRIES);
			try {
				r.get();
				// The refresh goes to the UI thread so getView runs again for visible rows and
				// checks the cache once more.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
				loadingImages.remove(path);
			} catch(InterruptedException | ExecutionException e) {}
		}

	}

	private class ViewHolder {
		ImageView image;
		TextView name, line2;
	}

	public class ServerAccountFilter extends PLFilter {

		public ServerAccountFilter(PLArrayAdapter adapter) {
			super(adapter, new ArrayList<CharSequence>(), String.class, null);
		}

		@Override
		protected FilterResults performFiltering(CharSequence filter) {
			// The query is trimmed and lowercased and must be longer than one character, so "a"
			// gives an empty list. The request itself sends the untouched filter text.
			currentQuery = filter.toString().toLowerCase().trim();
			List<Object> content = new ArrayList<Object>();
			if(PLUtil.validateString(currentQuery) && currentQuery.length() > 1) {
				try {
					JSONObject result = Api.AccountsSearch((String) filter, category, new VolleyFuture()).get();
					JSONArray orgNames = result.optJSONArray("organizationNames");
					// Each name in "organizationNames" is also a key to that organization's
					// contacts. A non-empty group adds the name as a header, then one
					// ContentValues per contact.
					for(int i = 0; i < orgNames.length(); i++) {
						String orgName = orgNames.optString(i);
						JSONArray contacts = result.optJSONArray(orgName);
						if(contacts.length() > 0) {
							content.add(orgName);
							for(int j = 0; j < contacts.length(); j++) {
								JSONObject contact = contacts.optJSONObject(j);
								ContentValues account = new ContentValues();
								account.put("id", contact.optInt("accountID"));
								account.put("name", contact.optString("name"));
								account.put("orgName", contact.optString("orgName"));

								// "title" is set only when externalID is present, so getView may
								// find no title.
								if(contact.has("externalID"))
									account.put("title", contact.optString("externalID"));
								account.put("thumbnail", contact.optString("thumbnail"));
								content.add(account);
							}
						}
					}
				} catch(InterruptedException | ExecutionException e) {}
			}
			return listResults(content);
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Old rows are cleared before the superclass publishes, and the adapter is marked as
			// no longer filtering.
			adapter.clear();
			AccountAdapterBase.this.currentlyFiltering = false;
			super.publishResults(constraint, results);
		}
	}
}
