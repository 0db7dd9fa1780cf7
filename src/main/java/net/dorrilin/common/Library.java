/*
 * Shows a library account screen: on creation it reads account, organization, link, app and
 * balance values from the launching intent and starts a background load of the account's library
 * data. LoadLibraryTask fetches that JSON on a worker thread, stores its "books" array in a shared
 * field, then calls setupPage on the main thread. setupPage turns it into rows: an optional info
 * row, a header, and one row per book object. LibraryAdapter inflates and binds the three row
 * kinds through LibraryViewHolder, and onItemSelected opens the external app or web link for the
 * info row, or the book's "amazonLink" for a book row.
 */
package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Library extends PLRecyclerViewActivity {

	/**
	 * Both default to 0 when the intent lacks them and are passed unchanged to the library
	 * request.
	 */
	private int accountID, organizationID;
	private String url, app, balance;
	/**
	 * Written by LoadLibraryTask on its worker thread and read by setupPage afterwards; stays null
	 * when the request yields nothing or the response has no "books" array.
	 */
	private JSONArray books;
	private LibraryAdapter adapter;

	/**
	 * Kept so onDestroy can cancel the load; a cancelled AsyncTask calls onCancelled instead of
	 * onPostExecute, so setupPage never runs on a destroyed screen.
	 */
	private AsyncTask loadLibraryTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		accountID = intent.getIntExtra("accountID", 0);
		organizationID = intent.getIntExtra("orgID", 0);
		url = intent.getStringExtra("url");
		if (intent.hasExtra("app")) {
			app = intent.getStringExtra("app");
		} else {
			app = null;
		}
		balance = intent.getStringExtra("balance");

		// The load starts on every onCreate, so a recreated screen fetches the data again.
		loadLibraryTask = new LoadLibraryTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadLibraryTask != null) {
			loadLibraryTask.cancel(true);
		}
	}

	private void setupPage() {
		adapter = new LibraryAdapter();

		// The info row appears when any of url, balance or app is present, and its text prefers
		// balance, then app, then website: balance "12.50" with a url also set still gives the
		// balance label followed by ": $12.50".
		if (PLUtil.validateString(url) || PLUtil.validateString(balance) || (app != null)) {
			//info row
			String infoText;
			if (PLUtil.validateString(balance)) {
				infoText = getString(R.string.Library_Balance) + ": $" + balance;
			} else if (app != null) {
				infoText = getString(R.string.Library_App);
			} else {
				infoText = getString(R.string.Library_Website);
			}
			adapter.add(RecyclerViewRow.wrap(RowType.INFO, infoText));
		}

		// A null array skips the header as well, while an empty array shows the header alone;
		// entries that are not JSON objects are dropped by optJSONObject.
		if (books != null) {
			//Books checked out
			adapter.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.Books_checked_out)));
			for (int i = 0; i < books.length(); i++) {
				JSONObject book = books.optJSONObject(i);
				if (book != null) {
					adapter.add(RecyclerViewRow.wrap(RowType.BOOK, book));
				}
			}
		}

		setAdapter(adapter);
		showLoading(false);
	}

	private enum RowType {
		INFO,
		HEADER,
		BOOK;
	}

	private class LibraryAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<RowType>, LibraryViewHolder> {

		@Override
		public LibraryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// viewType is read back as a RowType ordinal, so reordering the enum constants changes
			// which layout each number selects.
			RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			switch(rowType) {
				case INFO:
					View infoView = inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false);
					return new LibraryViewHolder(infoView, RowType.INFO);
				case BOOK:
					View bookView = inflater.inflate(R.layout.library_row, parent, false);
					return new LibraryViewHolder(bookView, RowType.BOOK);

				case HEADER:
					View headerView = inflater.inflate(R.layout.new_list_header_light, parent, false);
					return new LibraryViewHolder(headerView, RowType.HEADER);
			}
			return null;
		}

		@Override
		public void onBindViewHolder(LibraryViewHolder holder, int pos) {
			RecyclerViewRow<RowType> row = getRow(pos);

			switch (row.type) {
				case INFO:
					holder.textView.setText(row.getAsCharSequence());
					break;

				case BOOK:
					JSONObject book = row.getAsJSONObject();
					// Holders are recycled, so lines shown for an earlier book with more fields
					// must be hidden before the present fields are filled in.
					holder.hideLines();
					int bookLines = 1;
					String[] fields = {"title", "author", "dueDate", "checkOutDate", "isbn", "catalogNumber", "replacementCost"};
					for (String field : fields) {
						if (PLUtil.validateString(book.optString(field, ""))) {
							String value = book.optString(field);
							if ("dueDate".equals(field) || "checkOutDate".equals(field)) {
								// Date fields are reformatted to the short month-day-year pattern
								// before their prefix is added.
								value = DateUtil.formatDateTime(DateUtil.parseDateTime(value), "MMM d, yyyy");
							}
							// title and author have no prefixMap entry, so they show bare.
							holder.setLineText(bookLines, (prefixMap.containsKey(field) ? prefixMap.get(field) : "") + value);
							bookLines++;
						}
					}
					String imageUrl = book.optString("amazonLargeImageUrl");
					if (PLUtil.validateString(imageUrl)) {
						holder.imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
					} else {
						// Clearing the URL keeps a recycled holder from showing the previous
						// book's cover.
						holder.imageView.setImageUrl(null, null);
					}
					break;

				case HEADER:
					holder.textView.setText(row.getAsCharSequence());
					break;

			}
		}

		@Override
		public boolean isRowEnabled(int pos) {
			RecyclerViewRow<RowType> row = getRow(pos);
			switch (row.type) {
				case INFO:
					// A balance-only info row is not clickable, matching onItemSelected, which
					// acts only on app or url.
					return (app != null) || PLUtil.validateString(url);
				case BOOK:
					JSONObject json = row.getAsJSONObject();
					// Book rows are clickable only with a non-empty "amazonLink", the value
					// onItemSelected opens.
					return PLUtil.validateString(json.optString("amazonLink"));
				default:
					return false;
			}
		}
	};

	private class LoadLibraryTask extends AsyncTask<Void, Void, List<Object>> {

		@Override
		protected void onPreExecute() {
			showLoading(true);
		}

		@Override
		protected List<Object> doInBackground(Void... params) {
			JSONObject libraryData = Api.accountLibrary(accountID, organizationID, new VolleyFuture<JSONObject>()).getOrNull();
			if (libraryData != null) {
				// Runs on the worker thread; the field is read only after onPostExecute, once the
				// work is done.
				books = libraryData.optJSONArray("books");
			}
			// The result is unused; onPostExecute reads the shared books field instead.
			return null;
		}

		@Override
		protected void onPostExecute(List<Object> result) {
			// Builds the page whether or not the request succeeded, so the loading indicator is
			// hidden in both cases.
			setupPage();
		}
	}

	private class LibraryViewHolder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<RowType>> {
		/**
		 * INFO and HEADER holders set only textView, BOOK holders only imageView and line1 to
		 * line7; the rest stay null, so hideLines and setLineText are for book holders only.
		 */
		TextView textView, line1, line2, line3, line4, line5, line6, line7;
		NetworkImageView imageView;

		LibraryViewHolder(View view, RowType type) {
			super(view);
			switch (type) {
				case INFO:
					textView = (TextView) view.findViewById(android.R.id.text1);
					break;
				case BOOK:
					imageView = (NetworkImageView) view.findViewById(R.id.bookImage);
					// The bundled cover shows while an image loads, when it fails, and when no URL
					// is set.
					imageView.setDefaultImageResId(R.drawable.account_library_default_book);
					imageView.setErrorImageResId(R.drawable.account_library_default_book);
					line1 = (TextView) view.findViewById(android.R.id.text1);
					line2 = (TextView) view.findViewById(android.R.id.text2);
					line3 = (TextView) view.findViewById(R.id.text3);
					line4 = (TextView) view.findViewById(R.id.text4);
					line5 = (TextView) view.findViewById(R.id.text5);
					line6 = (TextView) view.findViewById(R.id.text6);
					line7 = (TextView) view.findViewById(R.id.text7);
					break;

				case HEADER:
					textView = (TextView) view.findViewById(R.id.header_text);
					break;
			}
		}

		public void hideLines() {
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			line3.setVisibility(View.GONE);
			line4.setVisibility(View.GONE);
			line5.setVisibility(View.GONE);
			line6.setVisibility(View.GONE);
			line7.setVisibility(View.GONE);
		}

		/**
		 * Line numbers outside 1 to 7 are ignored because getLine returns null for them.
		 */
		public void setLineText(int line, CharSequence text) {
			TextView textView = getLine(line);
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		}

		public TextView getLine(int line) {
			switch (line) {
				case 1:
					return line1;
				case 2:
					return line2;
				case 3:
					return line3;
				case 4:
					return line4;
				case 5:
					return line5;
				case 6:
					return line6;
				case 7:
					return line7;
			}
			return null;
		}

		@Override
		protected PLRecyclerViewAdapter<RecyclerViewRow<RowType>, ?> getAdapter() {
			// Returns the activity's current adapter, which setupPage replaces on each build.
			return adapter;
		}

		@Override
		protected boolean rowIsHeader(RecyclerViewRow<RowType> row) {
			return row.type == RowType.HEADER;
		}
	}

	/**
	 * Keys must match the names in the fields array of onBindViewHolder; fields without an entry
	 * get no prefix.
	 */
	private Map<String, String> prefixMap = new HashMap<String, String>() {{
		put("dueDate", "Due: ");
		put("checkOutDate", "Checked out: ");
		put("isbn", "ISBN: ");
		put("catalogNumber", "Catalog #: ");
		put("replacementCost", "Replacement cost: ");
	}};

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int index, long l) {

		RecyclerViewRow<RowType> row = adapter.getRow(index);

		switch (row.type) {
			case INFO:
				// app takes precedence over url, the same order as the info text; a missing
				// browser is ignored, so the tap does nothing.
				if (app != null) {
					ExternalApp.launch(app, this);
				} else if (PLUtil.validateString(url)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException anfe) {
					}
				}
				break;

			case BOOK:
				JSONObject book = row.getAsJSONObject();
				// Opens the same "amazonLink" that isRowEnabled checks for this row.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(book.optString("amazonLink")));
				startActivity(intent);
				break;

		}
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Library";
	}
}
