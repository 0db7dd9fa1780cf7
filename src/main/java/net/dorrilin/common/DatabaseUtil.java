/*
 * Static facade over the app's ORMLite database helper, Data. Every public method gets the helper
 * from OpenHelperManager, runs one DAO or SQL call, and releases the helper afterwards.
 * SQLException is mostly logged and turned into a fallback value rather than thrown, but the
 * fallback differs per method: empty list, null, false, 0 or -1. Multi-step work is wrapped in a
 * DatabaseBlock. It runs synchronously through executeBlock or executeTransactionBlock, or through
 * PLUtil.execute with a DatabaseCallback that is delivered on the UI thread.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.database.Cursor;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;

public final class DatabaseUtil {

	private DatabaseUtil() {
	}

	/**
	 * Opens a transaction on the writable SQLite database; it must be paired with endTransaction
	 * on the same helper.
	 */
	private static void beginTransaction(final Data db) {
		db.getWritableDatabase().beginTransaction();
	}

	/**
	 * Erases all rows in the application database.
	 */
	public static void clearDatabase() {
		final Data db = getHelper();
		db.clearDB();
		releaseHelper();
	}

	/**
	 * Adds a new {@code model} to the database.
	 * 
	 * @param model
	 *            The object to add to the database
	 */
	public static <T> void create(final T model) {
		final Data db = getHelper();
		// The DAO is looked up from the model's runtime class and cast unchecked to Dao<T, ?>. A
		// failure is only logged, so callers cannot tell whether the row was inserted.
		try {
			((Dao<T, ?>) db.getOrCreateDao(model.getClass())).create(model);
		} catch (final SQLException e) {
			PLLog.error("Error updating object", e);
		} finally {
			releaseHelper();
		}
	}

	/**
	 * Adds a new {@code model} to the database or refreshes entry based on the
	 * primary key id column.
	 * 
	 * @param model
	 *            The object to add to the database
	 * @return True if the operation succeeded, false otherwise
	 */
	public static <T> boolean createOrUpdate(final T model) {
		final Data db = getHelper();
		boolean success;
		// ORMLite's createOrUpdate inserts when no row has the model's id and updates that row
		// otherwise; success here means no SQLException was thrown, not that a row changed.
		try {
			((Dao<T, ?>) db.getOrCreateDao(model.getClass())).createOrUpdate(model);
			success = true;
		} catch (final SQLException e) {
			PLLog.error("Error updating object", e);
			success = false;
		} finally {
			releaseHelper();
		}
		return success;
	}

	/**
	 * Deletes a {@code model} from the database.
	 * 
	 * @param model
	 *            The object to remove from the database
	 * @return True if the operation succeeded, false otherwise
	 */
	public static <T> boolean delete(final T model) {
		final Data db = getHelper();
		boolean success;
		// Success only reflects the absence of an exception, so deleting a row that does not exist
		// still returns true.
		try {
			((Dao<T, ?>) db.getOrCreateDao(model.getClass())).delete(model);
			success = true;
		} catch (final SQLException e) {
			PLLog.error("Error deleting object", e);
			success = false;
		} finally {
			releaseHelper();
		}
		return success;
	}

	public static <T> int deleteAll(final Class<T> type) {
		final Data db = getHelper();
		try {
			// Returns the number of rows removed from the type's table, or -1 after a logged
			// SQLException, so a failure can be told apart from an empty table (0).
			return db.getOrCreateDao(type).deleteBuilder().delete();
		} catch (final SQLException e) {
			PLLog.error("Error deleting objects", e);
		} finally {
			releaseHelper();
		}
		return -1;
	}

	public static <T> int deleteById(final Class<T> type, final int id) {
		final Data db = getHelper();
		try {
			// Returns the number of rows deleted; 0 is returned both when no row had this id and
			// when the delete failed.
			return db.getOrCreateDao(type).deleteById(id);
		} catch (final SQLException e) {
			PLLog.error("Error deleting generic item", e);
		} finally {
			releaseHelper();
		}
		return 0;
	}

	public static void deleteInboxMessages(Integer... inboxMessageIDs) {
		// The varargs are collected with PLUtil.newHashSet before delegating.
		deleteInboxMessages(PLUtil.newHashSet(inboxMessageIDs));
	}

	public static void deleteInboxMessages(Iterable<Integer> inboxMessageIDs) {
		final Data db = getHelper();
		final ContentValues cv = new ContentValues();
		// Rows are soft-deleted: the deleted flag is set instead of removing the row, and
		// getInboxMessages filters on that flag.
		cv.put("deleted", true);
		// The IDs are joined by PLUtil.join directly into the SQL text of the IN clause.
		Data.updateInDB("InboxMessage", cv, "_id IN ("
				+ PLUtil.join(inboxMessageIDs) + ")", db);
		releaseHelper();
	}

	public static void deleteWhere(String tableName, String whereClause) {
		final Data db = getHelper();
		try {
			// There is no catch here, so an exception from removeFromDB reaches the caller, while
			// finally still releases the helper.
			Data.removeFromDB(tableName, whereClause, db);
		} finally {
			releaseHelper();
		}
	}

	private static void endTransaction(final Data db, final boolean success) {
		// The transaction is marked successful only when success is true; endTransaction then
		// commits, and otherwise rolls back every change made since beginTransaction.
		if (success) {
			db.getWritableDatabase().setTransactionSuccessful();
		}
		db.getWritableDatabase().endTransaction();
	}

	public static <T> void executeAsyncBlock(final PLActivity context,
			final DatabaseBlock<T> block,
			final DatabaseCallback<T> callback) {
		// The block runs inside the Runnable handed to PLUtil.execute. Its result, which is null
		// if the block threw, is posted to the activity's UI thread.
		PLUtil.execute(new Runnable() {
			@Override
			public void run() {
				final T result = executeBlock(block);
				// The callback is optional; with null, the block still runs for its side effects.
				if (callback != null) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.transactionComplete(result);
						}
					});
				}
			}
		});
	}

	public static <T> void executeAsyncTransactionBlock(
			final PLActivity context, final DatabaseBlock<T> block,
			final DatabaseCallback<T> callback) {
		PLUtil.execute(new Runnable() {
			@Override
			public void run() {
				// Same flow as executeAsyncBlock, but through executeTransactionBlock.
				final T result = executeTransactionBlock(block);
				if (callback != null) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.transactionComplete(result);
						}
					});
				}
			}
		});
	}

	/**
	 * static synchronized locks on the DatabaseUtil class, so this method and
	 * executeTransactionBlock never run two blocks at once across threads.
	 */
	public static synchronized <T> T executeBlock(final DatabaseBlock<T> block) {
		final Data db = getHelper();
		try {
			// The block runs through ORMLite's callBatchTasks on the organizations DAO, but it
			// receives the whole helper and may use any DAO. Any Exception is logged and null is
			// returned.
			return db.getOrganizations().callBatchTasks(new Callable<T>() {
				@Override
				public T call() throws Exception {
					return block.databaseTransaction(db);
				}
			});
		} catch (final Exception e) {
			PLLog.error("Error executing database block", e);
		} finally {
			releaseHelper();
		}
		return null;
	}

	public static Cursor executeRawQuery(final String query) {
		final Data db = getHelper();
		try {
			// The helper is released before the caller reads the returned Cursor; the caller owns
			// the Cursor and must close it.
			return Data.rawQuery(query, db);
		} finally {
			releaseHelper();
		}
	}

	public static Cursor executeSelectQuery(final String query) {
		final Data db = getHelper();
		try {
			return Data.selectFromDB(query, db);
		} finally {
			releaseHelper();
		}
	}

	/**
	 * The body matches executeBlock, including the shared class lock, so both methods run a block
	 * the same way.
	 */
	public static synchronized <T> T executeTransactionBlock(
			final DatabaseBlock<T> block) {
		final Data db = getHelper();
		try {
			return db.getOrganizations().callBatchTasks(new Callable<T>() {
				@Override
				public T call() throws Exception {
					return block.databaseTransaction(db);
				}

			});
		} catch (final Exception e) {
			PLLog.error("Error executing database block", e);
		} finally {
			releaseHelper();
		}
		return null;
	}

	public static List<ActiveNotification> getActiveNotifications(
			String alertType) {
		List<ActiveNotification> notifications;
		final Data db = getHelper();
		try {
			// queryForEq matches alertType exactly; on error an empty list is returned, and the
			// exception itself is not passed to the log.
			notifications = db.getActiveNotifications().queryForEq(
					"alertType", alertType);
		} catch (final SQLException e) {
			PLLog.error("Error fetching active notifications for alert type "
					+ alertType);
			notifications = new ArrayList<ActiveNotification>();
		} finally {
			releaseHelper();
		}
		return notifications;
	}

	public static List<CafeteriaMenu> getCafeteriaMenus(
			Iterable<Integer> orgIDs) {
		List<CafeteriaMenu> menus;
		final Data db = getHelper();
		try {
			// Selects menus whose organizationID is in orgIDs, or returns an empty list on error.
			menus = db.getCafeteriaMenus().queryBuilder().where()
					.in("organizationID", orgIDs).query();
		} catch (final SQLException e) {
			PLLog.error("Error fetching cafeteria menus", e);
			menus = new ArrayList<CafeteriaMenu>();
		} finally {
			releaseHelper();
		}
		return menus;
	}

	public static List<CalendarEvent> getCalendarEvents(
			Iterable<String> calendarEventIDs) {
		List<CalendarEvent> events = null;
		final Data db = getHelper();
		try {
			// Events come back sorted by start ascending. Unlike most list getters here, a failure
			// yields null, so callers must check for it.
			events = db.getEvents().queryBuilder()
					.orderBy("start", true).where()
					.in("_id", calendarEventIDs).query();
		} catch (final SQLException e) {
			PLLog.error("Error fetching calendar events", e);
			events = null;
		} finally {
			releaseHelper();
		}
		return events;
	}

	public static List<Cal> getCalendars(boolean shouldFetchICal, Iterable<Integer> inOrgIDs,
			boolean isCafeteria) {
		List<Cal> cals;
		final Data db = getHelper();
		try {
			// All three filters must hold. For example, shouldFetchICal=true with
			// isCafeteria=false selects NATIVE calendars of category DEFAULT for the given
			// organizations.
			cals = db
					.getCalendars()
					.queryBuilder()
					.where()
					.in("organizationID", inOrgIDs)
					.and()
					.eq("type",
							shouldFetchICal ? "NATIVE"
									: "WEB")
					.and()
					.eq("category",
							isCafeteria ? "CAFETERIA" : "DEFAULT").query();
		} catch (final SQLException e) {
			PLLog.error("Error fetching calendars", e);
			cals = new ArrayList<Cal>();
		} finally {
			releaseHelper();
		}
		return cals;
	}

	public static DeliveryAddress getDeliveryAddress(long deliveryAddressID) {
		DeliveryAddress da;
		final Data db = getHelper();
		try {
			// Returns null both when no address has this ID and when the query fails.
			da = db.getDeliveryAddresses().queryForId(deliveryAddressID);
		} catch (final SQLException e) {
			PLLog.error("Error fetching Delivery Address", e);
			da = null;
		} finally {
			releaseHelper();
		}
		return da;
	}

	public static List<Feed> getFeedsInMash(int mashID, Iterable<Integer> orgIDs) {
		List<Feed> feeds;
		final Data db = getHelper();
		try {
			// A feed must belong to one of orgIDs and also to the given mash.
			feeds = db.getFeeds().queryBuilder().where()
					.in("organizationID", orgIDs).and()
					.eq("mashID", mashID).query();
		} catch (final SQLException e) {
			PLLog.error("Error fetching feeds", e);
			feeds = new ArrayList<Feed>();
		} finally {
			releaseHelper();
		}
		return feeds;
	}

	private static Data getHelper() {
		// OpenHelperManager keeps one shared, reference-counted helper, so each call here must be
		// matched by exactly one releaseHelper.
		return OpenHelperManager.getHelper(
				PLApplication.getContext(), Data.class);
	}

	public static List<InboxMessage> getInboxMessages() {
		List<InboxMessage> messages;
		final Data db = getHelper();
		try {
			Where<InboxMessage, Integer> where = db.getInboxMessages()
					.queryBuilder()
					.orderBy("date", false).where();
			where.eq("deleted", false);
			// Without a login, only messages flagged anonymous are returned.
			if (!PLUtil.isLoggedIn()) {
				where.and().eq("anonymous", true);
			}
			messages = where.query();
		} catch (final SQLException e) {
			PLLog.error("Error fetching inbox", e);
			messages = new ArrayList<InboxMessage>();
		} finally {
			releaseHelper();
		}
		return messages;
	}

	public static List<MediaSource> getMediaSources(
			Iterable<Integer> orgIDs) {
		List<MediaSource> sources;
		final Data db = getHelper();
		try {
			sources = db.getMediaSources().queryBuilder().where()
					.in("organizationID", orgIDs).query();
		} catch (final SQLException e) {
			PLLog.error("Error fetching media sources", e);
			sources = new ArrayList<MediaSource>();
		} finally {
			releaseHelper();
		}
		return sources;
	}

	public static long getOrgCount() {
		long count = 0;
		final Data db = getHelper();
		try {
			// countOf counts every organization row; 0 is returned on error as well as for an
			// empty table.
			count = db.getOrganizations().countOf();
		} catch (final SQLException e) {
			PLLog.error("Error counting orgs", e);
		} finally {
			releaseHelper();
		}
		return count;
	}

	public static List getSortedOrganizationsWithIDs(Iterable<Integer> orgIDs) {
		final Data db = getHelper();
		try {
			// The prepared query is handed to Organization.getSortedOrgList, which builds the
			// returned list; on error an empty list is returned.
			return Organization.getSortedOrgList(db.getOrganizations()
					.queryBuilder().where().in("_id", orgIDs).prepare());
		} catch (final SQLException e) {
			PLLog.error("Error fetching selected orgs", e);
			return new ArrayList<Integer>();
		} finally {
			releaseHelper();
		}
	}

	public static <T> List<T> queryByIntegerIDs(final Class<T> type,
			final Iterable<Integer> ids) {
		final Data db = getHelper();
		List<T> items = null;
		try {
			// Both ID lookups filter on a column named _id; a failure gives null rather than an
			// empty list.
			items = db.getOrCreateDao(type).queryBuilder().where()
					.in("_id", ids).query();
		} catch (final SQLException e) {
			PLLog.error("Error querying generic item", e);
			items = null;
		} finally {
			releaseHelper();
		}
		return items;
	}

	public static <T> List<T> queryByStringIDs(final Class<T> type,
			final Iterable<String> ids) {
		final Data db = getHelper();
		List<T> items = null;
		try {
			items = db.getOrCreateDao(type).queryBuilder().where().in("_id", ids)
					.query();
		} catch (final SQLException e) {
			PLLog.error("Error querying generic item", e);
			items = null;
		} finally {
			releaseHelper();
		}
		return items;
	}

	public static <T> List<T> queryForAll(final Class<T> type) {
		final Data db = getHelper();
		List<T> items = null;
		try {
			// Unlike the ID lookups, a failure here gives an empty list.
			items = db.getOrCreateDao(type).queryForAll();
		} catch (final SQLException e) {
			PLLog.error("Error querying generic item", e);
			items = new ArrayList<T>();
		} finally {
			releaseHelper();
		}
		return items;
	}

	public static <T> List<T> queryForEq(final Class<T> type, final String field,
			final Object value) {
		final Data db = getHelper();
		List<T> items = null;
		try {
			// No fallback is assigned in the catch, so a failure returns null.
			items = db.getOrCreateDao(type).queryForEq(field, value);
		} catch (final SQLException e) {
			PLLog.error("Error in queryForEq", e);
		} finally {
			releaseHelper();
		}
		return items;
	}

	public static <T> T queryForId(final Class<T> type, final int id) {
		final Data db = getHelper();
		T item = null;
		try {
			// Returns null when no row matches or the query fails. This overload passes an int key
			// and the next one a String key, to match the type's id column.
			item = db.getOrCreateDao(type).queryForId(id);
		} catch (final SQLException e) {
			PLLog.error("Error querying generic item", e);
			item = null;
		} finally {
			releaseHelper();
		}
		return item;
	}

	public static <T> T queryForId(Class<T> type, String id) {
		final Data db = getHelper();
		T item = null;
		try {
			item = db.getOrCreateDao(type).queryForId(id);
		} catch (final SQLException e) {
			PLLog.error("Error querying generic item", e);
			item = null;
		} finally {
			releaseHelper();
		}
		return item;
	}

	/**
	 * Performs {@code Dao#refresh(Object)} on the object specified in
	 * {@code model}.
	 * 
	 * @param model
	 *            The object to refresh
	 */
	public static <T> void refresh(final T model) {
		final Data db = getHelper();
		// Reloads the model's fields from the row with the same id; errors are only logged.
		try {
			((Dao<T, ?>) db.getOrCreateDao(model.getClass())).refresh(model);
		} catch (final SQLException e) {
			PLLog.error("Error refreshing object", e);
		} finally {
			releaseHelper();
		}
	}

	private static void releaseHelper() {
		OpenHelperManager.releaseHelper();
	}

	/**
	 * Updates a {@code model} entry.
	 * 
	 * @param model
	 *            The object to update
	 * @return True if the operation succeeded, false otherwise
	 */
	public static <T> boolean update(final T model) {
		final Data db = getHelper();
		try {
			// Delegates to the two-argument overload and turns its SQLException into false.
			return update(model, db);
		} catch (final SQLException e) {
			PLLog.error("Error updating object", e);
			return false;
		} finally {
			releaseHelper();
		}
	}

	/**
	 * Updates a {@code model} entry.
	 * 
	 * @param model
	 *            The object to update
	 * @return True if the operation succeeded, false otherwise
	 */
	public static <T> boolean update(final T model, final Data db)
			throws SQLException {
		// True only when exactly one row was updated, so a model whose id has no row gives false.
		// This overload throws instead of logging and takes an existing helper, so it can be
		// called from inside a DatabaseBlock.
		return ((Dao<T, ?>) db.getOrCreateDao(model.getClass())).update(model) == 1;
	}

	/**
	 * Receives a block's result on the UI thread from the two async executors.
	 */
	public static interface DatabaseCallback<T> {
		public void transactionComplete(T data);
	}

	/**
	 * Unit of database work that receives the acquired helper; a thrown SQLException is logged by
	 * the executors, which then return null.
	 */
	public static interface DatabaseBlock<T> {
		public T databaseTransaction(final Data db) throws SQLException;
	}

}
