/*
 * Shows a user's per-category message delivery settings, lets them switch push and individual sms,
 * phone and email addresses on or off, and sends the result back to the server.
 * LoadPreferencesTask fills the id-to-text address map first and then hands each preference object
 * to the adapter, which builds one Category row per object; Category constructors read that map,
 * so this order matters. Tapping a method icon expands at most one category, inserting its Address
 * rows directly below it in the adapter's flat row list, and tapping an address flips its flag.
 * Saving serializes every category, stops with an alert when a required method that has addresses
 * has none enabled, and otherwise runs SavePreferencesTask, which finishes the activity on
 * success. The view flipper uses child 0 for the list, child 1 while loading or saving, and child
 * 2 for the error text.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDeliveryPreferences extends PLActivity implements View.OnClickListener {

	/**
	 * Row kinds, used both as Row.type and as the RecyclerView view type that picks the layout to
	 * inflate.
	 */
	private static final int CATEGORY = 0;
	private static final int ADDRESS = 1;

	private LoadPreferencesTask loadPreferencesTask;
	private SavePreferencesTask savePreferencesTask;

	private ViewFlipper viewFlipper;
	/**
	 * Delivery address id to display text, filled from the load response and read by Category
	 * constructors; entries are only added or overwritten, never removed.
	 */
	private Map<Long, String> addresses = new HashMap<Long, String>();

	/**
	 * Categories in server order; for the expanded category and every one before it, the index
	 * here equals its adapter position, because no other category has child rows inserted.
	 */
	private List<Category> categories = new ArrayList<Category>();

	private PrefsAdapter adapter;
	/**
	 * The single category whose address rows are currently in the adapter, or null when everything
	 * is collapsed.
	 */
	private Category currentExpandedCategory;

	/**
	 * One category row holding a synthetic push entry plus the sms, phone and email addresses the
	 * server listed for it.
	 */
	private class Category extends Row {
		public String title;
		public int categoryID;
		public Address push;
		/**
		 * Empty string means collapsed; otherwise the method name ("push", "email", "sms" or
		 * "phone") whose addresses are shown below this row.
		 */
		public String expanded = "";
		public List<Address> email = new ArrayList<>();
		public List<Address> sms = new ArrayList<>();
		public List<Address> phone = new ArrayList<>();
		/**
		 * Filled from the "required" array; names that DeliveryAddress.Type.fromName does not
		 * recognise are dropped.
		 */
		public Set<DeliveryAddress.Type> required;

		public Category(JSONObject json) {
			type = CATEGORY;
			layoutResID = R.layout.user_delivery_option_category_row;
			title = json.optString("displayName");

			required = new HashSet<>();
			JSONArray requiredMethods = json.optJSONArray("required");
			if (requiredMethods != null) {
				for (int i = 0; i < requiredMethods.length(); i++) {
					DeliveryAddress.Type t = DeliveryAddress.Type.fromName(requiredMethods.optString(i));
					if (t != null)
						required.add(t);
				}
			}

			// Missing fields fall back to org.json defaults: category id 0, push disabled, and no
			// addresses for an absent method array.
			categoryID = json.optInt("messageCategoryID");
			// Push is a single built-in entry with no delivery address id, so it exists for every
			// category whether or not the server lists any addresses.
			push = new Address();
			push.method = "push";
			push.text = getString(R.string.Receive_Push_Notification);
			push.categoryID = categoryID;
			push.enabled = json.optBoolean("pushNotification");
			setupAddresses(sms, json.optJSONArray("sms"), "sms");
			setupAddresses(phone, json.optJSONArray("phone"), "phone");
			setupAddresses(email, json.optJSONArray("email"), "email");
		}

		/**
		 * Non-object array entries are skipped; an id that is not in the addresses map leaves the
		 * row text null.
		 */
		private void setupAddresses(List<Address> list, JSONArray arr, String method) {
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject json = arr.optJSONObject(i);
					if (json != null) {
						Address a = new Address();
						a.deliveryAddressID = json.optLong("id");
						a.text = addresses.get(a.deliveryAddressID);
						a.categoryID = categoryID;
						a.method = method;
						a.enabled = json.optBoolean("enabled");
						list.add(a);
					}
				}
			}
		}

		/**
		 * Push gets a fresh one-element list on each call, while the other methods return the live
		 * lists, so the adapter inserts the same Address objects that are later toggled; returns
		 * null when collapsed or for an unknown name.
		 */
		public List<Address> expandedAddresses() {
			switch (expanded) {
				case "push":
					return PLUtil.newArrayList(push);
				case "email":
					return email;
				case "sms":
					return sms;
				case "phone":
					return phone;
			}
			return null;
		}

		@Override
		public void updateView(ViewHolder holder) {
			// Stores the row on the holder so onClick can find the tapped row through the view's
			// tag.
			holder.item = this;

			holder.textView.setText(title);

			holder.appButton.setImageResource(getMethodImage("push"));
			holder.phoneButton.setImageResource(getMethodImage("phone"));
			holder.smsButton.setImageResource(getMethodImage("sms"));
			holder.emailButton.setImageResource(getMethodImage("email"));

			// Only the button of the currently expanded method gets the light grey background; the
			// others are transparent.
			int activeColor = PLUtil.getColor(R.color.LightGrey);
			int clearColor = PLUtil.getColor(android.R.color.transparent);
			holder.appButton.setBackgroundColor("push".equals(expanded) ? activeColor : clearColor);
			holder.phoneButton.setBackgroundColor("phone".equals(expanded) ? activeColor : clearColor);
			holder.smsButton.setBackgroundColor("sms".equals(expanded) ? activeColor : clearColor);
			holder.emailButton.setBackgroundColor("email".equals(expanded) ? activeColor : clearColor);

			((View) holder.phoneButton.getParent()).setVisibility(hasAddressesForMethod("phone") ? View.VISIBLE : View.GONE);
			((View) holder.smsButton.getParent()).setVisibility(hasAddressesForMethod("sms") ? View.VISIBLE : View.GONE);
			((View) holder.emailButton.getParent()).setVisibility(hasAddressesForMethod("email") ? View.VISIBLE : View.GONE);
		}

		// Returns true if one or more addresses / the push override is enabled
		public boolean anyEnabled(String method) {
			// Push reports its own flag, the other methods report whether at least one of their
			// addresses is enabled, and an unknown name gives false.
			switch (method) {
				case "push":
					return push.enabled;
				case "sms":
					return anyEnabled(sms);
				case "phone":
					return anyEnabled(phone);
				case "email":
					return anyEnabled(email);
			}
			return false;
		}

		private boolean anyEnabled(List<Address> list) {
			for (Address a : list) {
				if (a.enabled)
					return true;
			}
			return false;
		}

		/**
		 * Push counts as always available, so its button is never hidden; the other buttons are
		 * hidden when their list is empty.
		 */
		public boolean hasAddressesForMethod(String method) {
			switch (method) {
				case "push":
					return true; // push is always there
				case "sms":
					return !sms.isEmpty();
				case "phone":
					return !phone.isEmpty();
				case "email":
					return !email.isEmpty();
			}
			return false;
		}

		/**
		 * Sms, phone and email each have four icon states: required and enabled, required and none
		 * enabled, optional and enabled, optional and none enabled. For example, a required sms
		 * method with every address off shows deliverymethod_sms_unselected_req. Push ignores the
		 * required set, and an unknown method returns 0.
		 */
		private int getMethodImage(String method) {
			if ("push".equals(method)) {
				return push.enabled ? R.drawable.deliverymethod_app_selected : R.drawable.deliverymethod_app_unselected;
			}

			boolean isRequired = isMethodRequired(method);
			switch (method) {
				case "sms":
					return isRequired ? (anyEnabled(sms) ? R.drawable.deliverymethod_sms_required : R.drawable.deliverymethod_sms_unselected_req) : (anyEnabled(sms) ? R.drawable.deliverymethod_sms_selected : R.drawable.deliverymethod_sms_unselected);
				case "phone":
					return isRequired ? (anyEnabled(phone) ? R.drawable.deliverymethod_phone_required : R.drawable.deliverymethod_phone_unselected_req) : (anyEnabled(phone) ? R.drawable.deliverymethod_phone_selected : R.drawable.deliverymethod_phone_unselected);
				case "email":
					return isRequired ? (anyEnabled(email) ? R.drawable.deliverymethod_email_required : R.drawable.deliverymethod_email_unselected_req) : (anyEnabled(email) ? R.drawable.deliverymethod_email_selected : R.drawable.deliverymethod_email_unselected);
			}
			return 0;
		}

		/**
		 * A method counts as required only when its name maps to a known type that appears in this
		 * category's required set.
		 */
		private boolean isMethodRequired(String method) {
			DeliveryAddress.Type t = DeliveryAddress.Type.fromName(method);
			return t != null && required.contains(t);
		}
	}

	/**
	 * One checkable address row under an expanded category, linked back to that category only
	 * through categoryID.
	 */
	private class Address extends Row {
		public String text;
		public String method;
		public int categoryID;
		public long deliveryAddressID;
		public boolean enabled;

		public Address() {
			type = ADDRESS;
			layoutResID = R.layout.new_list_row_checkable_right;
		}

		@Override
		public void updateView(ViewHolder holder) {
			holder.item = this;

			holder.checkedTextView.setText(text);
			holder.checkedTextView.setChecked(enabled);
		}

		/**
		 * Linear search by id that returns the first match, or null when no loaded category has
		 * this id.
		 */
		public Category getCategory() {
			for (Category c : categories) {
				if (c.categoryID == categoryID)
					return c;
			}
			return null;
		}

		/**
		 * Any method other than "email", sms included, is named with the phone string in the
		 * alert.
		 */
		public String requiredMethodString() {
			if ("email".equals(method)) {
				return getString(R.string.email);
			}
			return getString(R.string.phone);
		}
	}

	/**
	 * Fetches preferences off the main thread and rebuilds the list on the main thread.
	 */
	private class LoadPreferencesTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			viewFlipper.setDisplayedChild(1);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Blocks the background thread until the request completes; a null result is handled
			// below as a failed load.
			return Api.UserDeliveryPreferencesGet(new VolleyFuture<>()).getOrNull();
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				JSONObject addrs = json.optJSONObject("addresses");

				if (addrs != null) {
					Iterator<String> keys = addrs.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// A non-numeric key makes parseLong throw, which this method does not
						// catch.
						Long id = Long.parseLong(key);
						String val = addrs.optString(key);
						addresses.put(id, val);
					}
				}

				// Without a "preferences" array the error view is shown, even if addresses were
				// parsed.
				JSONArray preferences = json.optJSONArray("preferences");

				if (preferences != null) {
					List<JSONObject> preferenceList = new ArrayList<>();
					for (int i = 0; i < preferences.length(); i++) {
						JSONObject jsonObj = preferences.optJSONObject(i);
						if (jsonObj != null) {
							preferenceList.add(jsonObj);
						}
					}
					// Runs after the address map is filled, because each Category looks up its
					// address text while it is constructed.
					adapter.loadPreferences(preferenceList);
					viewFlipper.setDisplayedChild(0);
				} else {
					((TextView) findViewById(android.R.id.empty)).setText(R.string.error_occurred);
					viewFlipper.setDisplayedChild(2);
				}
			} else {
				((TextView) findViewById(android.R.id.empty)).setText(R.string.error_occurred);
				viewFlipper.setDisplayedChild(2);
			}
		}
	}

	/**
	 * Sends the serialized preferences and closes the screen once the server accepts them.
	 */
	private class SavePreferencesTask extends AsyncTask<Void, Void, Boolean> {
		private JSONObject data;
		private boolean anyPushEnabled;

		public SavePreferencesTask(JSONObject data, boolean anyPushEnabled) {
			this.data = data;
			this.anyPushEnabled = anyPushEnabled;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any non-null response counts as saved.
			return Api.UserDeliveryPreferencesUpdate(data, new VolleyFuture<String>()).getOrNull() != null;
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			// Switching back to the list first means a failure dialog appears over the user's
			// unsaved choices.
			viewFlipper.setDisplayedChild(0);
			// The activity finishes once the server has stored the preferences. A failed update
			// keeps the screen and its changes, so the user can save again.
			if (!saved) {
				new AlertDialog.Builder(UserDeliveryPreferences.this)
						.setTitle(R.string.error)
						.setMessage(R.string.error_occurred)
						.setPositiveButton(R.string.ok, null)
						.show();
				return;
			}
			finish();
		}

		@Override
		protected void onPreExecute() {
			// The loading child is shown only when the flipper contains a loadingText view.
			TextView loadingText = (TextView) viewFlipper.findViewById(R.id.loadingText);
			if (loadingText != null) {
				loadingText.setText(R.string.Saving_in_progress);
				viewFlipper.setDisplayedChild(1);
			}
		}
	}

	/**
	 * Always writes the key, with an empty array when nothing is enabled, and returns whether any
	 * id was written. For example, ids 7 (off) and 9 (on) give [9] and true.
	 */
	private boolean addEnabledAddresses(JSONObject category, List<Address> addresses, String key) throws JSONException {
		JSONArray json = new JSONArray();
		boolean anyEnabled = false;
		for (Address a : addresses) {
			if (a.enabled) {
				json.put(a.deliveryAddressID);
				anyEnabled = true;
			}
		}
		category.put(key, json);
		return anyEnabled;
	}

	/**
	 * Keeps one flat row list: every category in order, plus the expanded category's addresses
	 * directly after it.
	 */
	private class PrefsAdapter extends RecyclerView.Adapter<ViewHolder> {
		private List<Row> rows = new ArrayList<>();

		public PrefsAdapter() {
			setHasStableIds(false);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Category rows get a categoryName weight of 3 when the screen width reported by
			// getScreenSize is at least 600, and 4 otherwise.
			View view = LayoutInflater.from(parent.getContext()).inflate(viewType == ADDRESS ? R.layout.new_list_row_checkable_right : R.layout.user_delivery_option_category_row, parent, false);
			if (viewType != ADDRESS) {
				Point ss = PLUtil.getScreenSize();
				LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) view.findViewById(R.id.categoryName).getLayoutParams();
				if (ss.x >= 600) {
					lparams.weight = 3;
				} else {
					lparams.weight = 4;
				}

				view.findViewById(R.id.categoryName).setLayoutParams(lparams);
			}
			ViewHolder vh = new ViewHolder(view);
			vh.configureTagsAndListeners();
			return vh;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			rows.get(position).updateView(holder);
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position).type;
		}

		public void collapseSelectedCategory() {
			if (currentExpandedCategory != null) {
				List<Address> addresses = currentExpandedCategory.expandedAddresses();
				// Valid as a row index because only this category has children, so every row
				// before it is a category.
				int i = categories.indexOf(currentExpandedCategory);

				// Each removal shifts the next child into position i+1, so removing at the same
				// index size times clears every child row.
				for (int c = 0; c < addresses.size(); c++) {
					rows.remove(i+1); // nuke all the child rows
				}

				currentExpandedCategory.expanded = ""; // clear the expanded category
				currentExpandedCategory = null;

				notifyItemChanged(i); // update the parent category row, to change the background color
				notifyItemRangeRemoved(i + 1, addresses.size()); // remove the child rows
			}
		}

		/**
		 * Tapping the expanded method of the expanded category collapses it; any other tap
		 * expands, for example sms once to open and sms again to close.
		 */
		public void toggleCategory(Category c, String method) {
			if (c == currentExpandedCategory && c.expanded.equals(method)) {
				collapseSelectedCategory();
			} else {
				expandCategory(c, method);
			}
		}

		public void expandCategory(Category c, String method) {
			// Collapsing first, even when c itself is open under another method, keeps
			// categories.indexOf(c) equal to c's adapter position.
			if (currentExpandedCategory != null) {
				collapseSelectedCategory();
			}

			c.expanded = method;
			currentExpandedCategory = c;
			List<Address> addresses = c.expandedAddresses();
			int i = categories.indexOf(c);
			rows.addAll(i + 1, addresses); // add children
			notifyItemChanged(i); // notify that the category has changed, to change its background color
			notifyItemRangeInserted(i + 1, addresses.size()); // tell recyclerview the new rows were inserted
		}

		/**
		 * Rebuilds both the row list and the category list from scratch, one Category per object,
		 * in the given order.
		 */
		private void loadPreferences(List<JSONObject> preferenceList) {
			if (!rows.isEmpty()) {
				int size = rows.size();
				rows.clear();
				notifyItemRangeRemoved(0, size);
			}

			categories.clear();

			for (JSONObject json : preferenceList) {
				Category c = new Category(json);
				categories.add(c);
				rows.add(c);
			}

			notifyItemRangeInserted(0, rows.size());
		}
	}

	/**
	 * Common base for list rows: its type selects the layout and updateView binds data into a
	 * holder.
	 */
	abstract private class Row {
		public int type;
		public int layoutResID;

		public abstract void updateView(ViewHolder holder);
	}

	/**
	 * Views absent from the inflated layout stay null, so a category holder has no checkedTextView
	 * and an address holder has no method buttons.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {
		TextView textView;
		ImageView appButton, phoneButton, smsButton, emailButton;
		CheckedTextView checkedTextView;
		Row item;

		public ViewHolder(View itemView) {
			super(itemView);
			checkedTextView = (CheckedTextView) itemView.findViewById(android.R.id.text1);
			textView = (TextView) itemView.findViewById(R.id.categoryName);

			appButton = (ImageView) itemView.findViewById(R.id.appButton);
			phoneButton = (ImageView) itemView.findViewById(R.id.phoneButton);
			smsButton = (ImageView) itemView.findViewById(R.id.smsButton);
			emailButton = (ImageView) itemView.findViewById(R.id.emailButton);
		}

		/**
		 * Each clickable view carries its holder as a tag, letting the activity-wide onClick reach
		 * holder.item.
		 */
		public void configureTagsAndListeners() {
			if (checkedTextView != null) {
				PLUtil.setTextAppearance(checkedTextView, R.style.TextAppearance_ParentLink_Detail);
				checkedTextView.setTag(this);
				checkedTextView.setOnClickListener(UserDeliveryPreferences.this);
			}

			if (appButton != null) {
				appButton.setTag(this);
				appButton.setOnClickListener(UserDeliveryPreferences.this);
			}

			if (phoneButton != null) {
				phoneButton.setTag(this);
				phoneButton.setOnClickListener(UserDeliveryPreferences.this);
			}

			if (smsButton != null) {
				smsButton.setTag(this);
				smsButton.setOnClickListener(UserDeliveryPreferences.this);
			}

			if (emailButton != null) {
				emailButton.setTag(this);
				emailButton.setOnClickListener(UserDeliveryPreferences.this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Views without a holder tag are ignored; a category tap expands or collapses, and an
		// address tap toggles that address.
		ViewHolder holder = (ViewHolder) v.getTag();
		if (holder != null) {
			if (holder.item instanceof Category) {
				toggleCategory((Category) holder.item, v);
			} else if (holder.item instanceof Address) {
				toggleAddress((Address) holder.item);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.delivery_preferences);
		setContentView(R.layout.recycler_list);

		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);

		adapter = new PrefsAdapter();
		adapter.setHasStableIds(false);

		// The list view is cast to ListRecyclerView, so the layout must use that widget for this
		// id.
		RecyclerView rv = (ListRecyclerView) findViewById(android.R.id.list);
		rv.setAdapter(adapter);

		loadPreferences();
	}

	private void loadPreferences() {
		// A running load is cancelled without interrupting it before a new load is queued through
		// the serial executor.
		if (loadPreferencesTask != null && loadPreferencesTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadPreferencesTask.cancel(false);
		}

		loadPreferencesTask = new LoadPreferencesTask();
		PLUtil.executeSerialAsyncTask(loadPreferencesTask);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem saveItem = menu.add(0, R.id.menu_save, 0, R.string.Save);
		saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels running loads and saves with interrupt so their results do not reach a destroyed
		// activity.
		if (loadPreferencesTask != null && loadPreferencesTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadPreferencesTask.cancel(true);
		}

		if (savePreferencesTask != null && savePreferencesTask.getStatus() == AsyncTask.Status.RUNNING) {
			savePreferencesTask.cancel(true);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			savePreferences();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds one JSON object per category with its push flag and the ids of its enabled addresses.
	 * A required method blocks the save only when it has addresses and none are enabled; for
	 * example, a category that requires email and has two email addresses, both off, stops the
	 * save, while a required sms method with no sms addresses does not.
	 */
	private void savePreferences() {
		JSONObject data = new JSONObject();

		try {
			JSONArray preferences = new JSONArray();

			boolean requiredDeliveryMethodMissing = false;
			boolean pushNotificationsAvailable = false;
			for (Category c : categories) {
				JSONObject json = new JSONObject();
				json.put("messageCategoryID", c.categoryID);
				json.put("pushNotification", c.push.enabled);

				boolean anySMS = addEnabledAddresses(json, c.sms, "sms");
				if (c.isMethodRequired("sms") && !anySMS && !c.sms.isEmpty()) requiredDeliveryMethodMissing = true;

				boolean anyPhone = addEnabledAddresses(json, c.phone, "phone");
				if (c.isMethodRequired("phone") && !anyPhone && !c.phone.isEmpty()) requiredDeliveryMethodMissing = true;

				boolean anyEmail = addEnabledAddresses(json, c.email, "email");
				if (c.isMethodRequired("email") && !anyEmail && !c.email.isEmpty()) requiredDeliveryMethodMissing = true;

				preferences.put(json);
				// True when at least one category has push enabled.
				if (c.push.enabled) pushNotificationsAvailable = true;
			}

			data.put("preferences", preferences);

			if (requiredDeliveryMethodMissing) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.Delivery_Method_Required)
						.setMessage(R.string.delivery_method_missing)
						.setPositiveButton(R.string.ok, null)
						.show();
			} else {
				savePreferencesTask = new SavePreferencesTask(data, pushNotificationsAvailable);
				PLUtil.executeSerialAsyncTask(savePreferencesTask);
			}

		} catch (JSONException e) {
			// A serialization error is logged and nothing is sent.
			PLLog.error("Error serializing preferences data", e);
		}
	}

	private void showRequiredDeliveryMethodAlert(Address hit) {
		new AlertDialog.Builder(UserDeliveryPreferences.this)
				.setTitle(R.string.Delivery_Method_Required)
				.setMessage(getString(R.string.You_must_select_at_least_one_placeholder, hit.requiredMethodString()))
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * Flips the flag first, then reverts it when that left a required method with nothing enabled.
	 * For example, turning off the only enabled address of a required email method sets it back to
	 * true and shows the alert. Otherwise the category row is refreshed for its icon and the
	 * address row at catPos + 1 + addrPos for its check mark; for push, indexOf on the one-element
	 * list gives 0.
	 */
	public void toggleAddress(Address a) {
		a.enabled = !a.enabled;
		Category c = a.getCategory();
		if (c != null && c.isMethodRequired(a.method) && !c.anyEnabled(a.method)) {
			a.enabled = true;
			showRequiredDeliveryMethodAlert(a);
		} else if (c != null) {
			int catPos = categories.indexOf(c);
			int addrPos = c.expandedAddresses().indexOf(a);
			this.adapter.notifyItemChanged(catPos);
			this.adapter.notifyItemChanged(catPos + 1 + addrPos);
		}
	}

	/**
	 * Maps the tapped button to its method name; taps on any other view id do nothing.
	 */
	public void toggleCategory(Category c, View v) {
		int id = v.getId();
		if (id == R.id.appButton) {
			adapter.toggleCategory(c, "push");
		} else if (id == R.id.phoneButton) {
			adapter.toggleCategory(c, "phone");
		} else if (id == R.id.smsButton) {
			adapter.toggleCategory(c, "sms");
		} else if (id == R.id.emailButton) {
			adapter.toggleCategory(c, "email");
		}
	}
}
