/*
 * Stores stream entries as rows of the StreamItem table, each identified by its group and key, and
 * keeps the entry's full JSON as a string column that is parsed again only when it is needed.
 * Whenever the detail JSON is set or parsed, the item's group, key, time and id are derived from
 * it again. fromJson and updateFromJson fill an item and resolve its organization through a static
 * cache and then the database. CreateOrUpdateTask then writes, inside
 * DatabaseUtil.executeTransactionBlock, the rows each item depends on before saving the item
 * itself, and finally removes stored status rows that were not in the batch. The static
 * SparseArray caches are shared by every item and task in the process and are never cleared here.
 */
package net.dorrilin.common.model;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;
import net.dorrilin.common.util.Function;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Holds a single stream item. The actual object content depends on the type
* of the item. For convenience, we store some fields in native types, the
* rest in JSON format. There are also a few cached fields to save on
* processing when retrieving information.
*/
@DatabaseTable(tableName = "StreamItem")
public class StreamItem implements Serializable, Comparable<StreamItem> {
	/**
	 * Each constant carries the group string that appears in the JSON "group" field and in the
	 * stored group column; getType maps that string back to a constant.
	 */
	public enum Type {
		ORG_STATUS("status"),
		CALENDAR_EVENT("calendarEvents"),
		FEED_ENTRY("feedEntries"),
		MEDIA_ENTRY("media"),
		INBOX_MESSAGE("messages"),
		ACADEMIC_ALERT("alerts"),
		FLYER("flyers"),
		MARKETPLACE("marketplace"),
		CAFETERIA_MENU_DAY("cafeteriaMenuDays"),
		ADVERTISEMENT("ad");

		private final String group;
		private Type(final String group) {
			this.group = group;
		}

		/**
		 * Scans the constants in order and returns the first one whose group matches; both a
		 * string rejected by PLUtil.validateString and an unknown group give null.
		 */
		public static Type fromGroup(final String group) {
			if (!PLUtil.validateString(group)) return null;

			for(Type t : Type.values()) {
				if (t.group.equals(group)) return t;
			}

			return null;
		}
	}

	/**
	 * The collection passed to the constructor is the work list, and the stream object supplies
	 * the "sources" records that getSource reads.
	 */
	public static class CreateOrUpdateTask extends AsyncTask<StreamItem, Void, Void> {
		private Collection<StreamItem>  items;
		private JSONObject              stream;

		public CreateOrUpdateTask(Collection<StreamItem> items, JSONObject stream) {
			this.items = items;
			this.stream = stream;
		}

		@Override
		protected Void doInBackground(StreamItem... in) {
			// Items passed to execute are appended to the constructor's collection, so that
			// collection must accept additions.
			if (in != null && in.length > 0) items.addAll(PLUtil.newArrayList(in));

			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Void>() {
				@Override
				public Void databaseTransaction(Data db) throws SQLException {
					Dao<Feed,Integer> feeds = db.getFeeds();
					Dao<Article,Integer> articles = db.getArticles();
					Dao<Cal,Integer> cals = db.getCalendars();
					Dao<MediaSource,Integer> mediaSources = db.getMediaSources();
					Dao<InboxMessage,Integer> messages = db.getInboxMessages();
					Dao<StreamItem,String> streamItems = db.getStreamItems();
					Dao<CafeteriaMenu,Integer> cafeteriaMenus = db.getCafeteriaMenus();
					Dao<CafeteriaMenuDay,String> cafeteriaMenuDays = db.getCafeteriaMenuDays();

					// Ids of status items seen in this batch; the delete after the loop keeps only
					// these status rows.
					List<String> statusIDs = new ArrayList<String>();

					for (StreamItem item : items) {
						// Cancelling returns from inside the loop, so the remaining items and the
						// status cleanup below are skipped.
						if (isCancelled()) return null;

						JSONObject json = item.getDetail();
						Type type = item.getType();

						switch (type) {
							case CALENDAR_EVENT :
								// optInt gives 0 when calendarID is absent; when neither the cache
								// nor the stream sources have the calendar, cal stays null and the
								// event is built with it.
								int calendarID = json.optInt("calendarID");
								Cal cal = cachedCalendars.get(calendarID);
								if (cal == null) {
									JSONObject calendarJson = getSource("calendars", String.valueOf(calendarID), stream);
									if (calendarJson != null) {
										cal = Cal.insertOrUpdate(calendarJson, cals);
										cachedCalendars.put(calendarID, cal);
									}
								}

								CalendarEvent event = CalendarEvent.fromJSON(json, cal);
								db.getEvents().createOrUpdate(event);
								item.calendar = cal;
								item.calendarEvent = event;
								break;
							case FEED_ENTRY :
								int feedID = json.optInt("feedID");

								Feed feed = cachedFeeds.get(feedID);
								// The feed JSON is read even when the feed is cached, because
								// updating an existing article below needs it.
								JSONObject feedJson = getSource("feeds", String.valueOf(feedID), stream);
								if (feed == null && feedJson != null) {
									feed = Feed.fromJSON(feedJson, getOrFetchOrg(feedJson.optInt("organizationID"), db));
									if (feed != null) {
										feeds.createOrUpdate(feed);
										cachedFeeds.put(feedID, feed);
									}
								}

								// The article id is the item key parsed as an integer; a
								// non-numeric key falls back to 0, and a missing article is
								// created from the JSON.
								item.feedEntry = articles.queryForId(item.getKeyAsInteger(0));
								if (item.feedEntry == null) {
									item.feedEntry = Article.fromJSON(json, feed);
									articles.create(item.feedEntry);
								} else {
									Article.updateFromJson(item.feedEntry, json, feedJson, feed);
									articles.update(item.feedEntry);
								}
								break;
							case MEDIA_ENTRY :
								MediaSource mediaSource = cachedMediaSources.get(item.mediaSourceID);
								// Nothing is ever put into cachedMediaSources,
								// so this always goes to the database, and a source is fetched
								// only when the database has none.
								if (mediaSource == null && mediaSources.queryForId(item.mediaSourceID) == null) {
									JSONObject mediaSourceJson = getSource("mediaSources", String.valueOf(item.mediaSourceID), stream);
									mediaSources.createOrUpdate(MediaSource.fromJSON(mediaSourceJson,
													getOrFetchOrg(mediaSourceJson.optInt("organizationID"), db)));
								}
								break;
							case INBOX_MESSAGE :
								InboxMessage message = InboxMessage.mergeWithJson(messages, json);
								message.setDeleted(false);
								messages.createOrUpdate(message);
								break;
							case ORG_STATUS :
								// Status items need no related rows; only their ids are kept for
								// the cleanup delete.
								statusIDs.add(item.getId());
								break;
							case CAFETERIA_MENU_DAY :
								// The menu is looked up in the cache, then in the database, and
								// only then built from the stream's cafeteriaMenus source.
								CafeteriaMenu menu = cachedMenus.get(item.cafeteriaMenuID);
								if (menu == null) {
									menu = cafeteriaMenus.queryForId(item.cafeteriaMenuID);
									if (menu == null) {
										JSONObject menuJson = getSource("cafeteriaMenus", String.valueOf(item.cafeteriaMenuID), stream);
										menu = CafeteriaMenu.fromJSON(menuJson, getOrFetchOrg(menuJson.optInt("organizationID"), db));
										cafeteriaMenus.createOrUpdate(menu);
									}
								}

								CafeteriaMenuDay day = CafeteriaMenuDay.fromJSON(json, menu);
								cafeteriaMenuDays.createOrUpdate(day);
								item.menu = menu;
								item.menuDay = day;
								break;
							default : break; // Don't do anything
						}

						// Finally, if this item isn't an ad, store it
						if (!item.isAd()) streamItems.createOrUpdate(item);
					}

					// Deletes every stored status row whose _id is not in statusIDs, so the table
					// holds only the statuses delivered in this batch.
					DeleteBuilder<StreamItem, String> deleteBuilder = streamItems.deleteBuilder();
					deleteBuilder.where().eq("group", "status").and().notIn("_id", statusIDs);
					deleteBuilder.delete();

					return null;
				}
			});
		}

		/**
		 * Looks in cachedOrgs first and then in the database; a null query result is also put in
		 * the cache, but get returns null for it, so that id is queried again next time.
		 */
		private Organization getOrFetchOrg(int organizationID, Data db) throws SQLException {
			Organization org = cachedOrgs.get(organizationID);
			if (org == null) {
				org = db.getOrganizations().queryForId(organizationID);
				cachedOrgs.put(organizationID, org);
			}
			return org;
		}
	}

	/**
	 * Process-wide caches keyed by source id, read by updateFromJson and by the task.
	 */
	private static SparseArray<Cal> cachedCalendars             = new SparseArray<Cal>();
	private static SparseArray<Feed> cachedFeeds                = new SparseArray<Feed>();
	private static SparseArray<MediaSource> cachedMediaSources  = new SparseArray<MediaSource>();
	private static SparseArray<Organization> cachedOrgs         = new SparseArray<Organization>();
	private static SparseArray<CafeteriaMenu> cachedMenus       = new SparseArray<CafeteriaMenu>();

	/**
	 * Persisted form of the detail JSON; setDetail and getDetail keep it and the parsed detail
	 * field in step.
	 */
	@DatabaseField(canBeNull = false, columnName = "detail", dataType = DataType.LONG_STRING)
	private String detailStr;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_TIME)
	private DateTime                time;

	/**
	 * group and key form a unique pair, and id is built from them as group + " - " + key.
	 */
	@DatabaseField(canBeNull = false, uniqueCombo = true)
	private String                  group, key;

	@DatabaseField(columnName = "_id", id = true)
	private String                  id;

	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
	private Organization            organization;

	@DatabaseField(columnName = "private")
	private boolean                 isPrivate;

	/**
	 * Source ids copied from the detail JSON by updateFromJson for feed, media, calendar and menu
	 * items.
	 */
	@DatabaseField
	private int calendarID, feedID, mediaSourceID, cafeteriaMenuID;

	/**
	 * These fields have no DatabaseField annotation, so they are not stored and are rebuilt from
	 * detailStr or by the task.
	 */
	private JSONObject              detail = null;
	private Type                    type = null; // Cached

	// Cached objects
	private CafeteriaMenu           menu;
	private CafeteriaMenuDay        menuDay;
	private Advertisement           ad;
	private Cal                     calendar;
	private CalendarEvent           calendarEvent;
	private Article                 feedEntry = null;

	/**
	* Compare this item to another item from the stream items list. Sorts
	* status items to the top, then descends by date and time of the items.
	*
	* @param another Another stream item for comparison.
	* @return Negative, zero or positive as defined by Comparable.
	*/
	@Override
	public int compareTo(StreamItem another) {
		// Status items sort first; otherwise times compare in reverse, so an item at 11:00 sorts
		// before one at 10:00.
		boolean stickyA = this.getType() == Type.ORG_STATUS;
		boolean stickyB = another.getType() == Type.ORG_STATUS;

		return ComparisonChain.start()
				.compareTrueFirst(stickyA, stickyB)
				.compare(another.time, this.time)
				.result();
	}

	public Advertisement getAd() { return ad; }
	public CafeteriaMenu getCafeteriaMenu() { return menu; }
	public CafeteriaMenuDay getCafeteriaMenuDay() { return menuDay; }
	public Cal getCalendar() { return calendar; }
	public CalendarEvent getCalendarEvent() { return calendarEvent; }

	public Article getFeedEntry() { return feedEntry; }
	public String getGroup() { return group; }
	public String getId() { return id; }
	public String getKey() { return key; }
	/**
	 * Integer.parseInt throws NumberFormatException for a null or non-numeric key; the overload
	 * below turns that into the default.
	 */
	public Integer getKeyAsInteger() { return Integer.parseInt(key); }
	public Integer getKeyAsInteger(Integer defaultVal) {
		try {
			return getKeyAsInteger();
		} catch (NumberFormatException e) {
			return defaultVal;
		}
	}
	public Organization getOrganization() {
		return organization;
	}

	/**
	* Return the date and time of the item.
	*
	* @return DateTime for the item.
	*/
	public DateTime getTime() {
		return time;
	}

	/**
	 * The type is derived from group on first call and then kept.
	 */
	public final Type getType() {
		if (type == null) {
			type = Type.fromGroup(group);
		}

		return type;
	}

	public boolean isAd() { return "ad".equals(group); }
	public boolean isAlert() { return Type.ACADEMIC_ALERT.group.equals(group); }
	public boolean isCalendarEvent() { return "calendarEvents".equals(group); }
	public boolean isMenuDay() { return "cafeteriaMenuDays".equals(group); }
	public boolean isStatus() { return "status".equals(group); }

	@Override
	public String toString() {
		return String.format("<StreamItem:%s>", this.id);
	}

	/**
	 * Derives group, key, time and id from the parsed detail; for example group "calendarEvents"
	 * with eventInstanceID "42" gives key "42" and id "calendarEvents - 42".
	 */
	private void updateIDs() {
		this.group = detail.optString("group");

		if (getType() == Type.ORG_STATUS) {
			// Status items use their time string as the key, and that time is parsed as UTC in the
			// pattern below.
			key = detail.optString("time");

			this.time = DateUtil.parseDateTime(detail.optString("time"),
					"yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
		} else {
			if (this.isCalendarEvent()) {
				key = detail.optString("eventInstanceID");
			} else if (this.isMenuDay()) {
				// Menu days combine the menu and the date, so menuID 7 and date D give the key
				// "7-D".
				key = String.format("%s-%s", detail.optString("menuID"), detail.optString("date"));
			} else if (this.isStatus()) {
				key = detail.optString("time");
			} else {
				key = detail.optString("id");
			}

			this.time = DateUtil.parseDateTime(detail.optString("time"),
					"yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
		}

		this.id = group + " - " + this.key;
	}

	/** Delete all stream items from DB */
	public static int deleteAllItems() {
		int deleted = DatabaseUtil.deleteAll(StreamItem.class);

		PLLog.debug("Deleted " + deleted + " (all) stream items.");

		return deleted;
	}

	public static Integer deleteItems(final List<String> ids) {
		return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
			@Override
			public Integer databaseTransaction(Data db) throws SQLException {
				// A null or empty list returns 0 without building a query.
				if (ids == null || ids.isEmpty()) return 0;

				Dao<StreamItem,String> dao = db.getStreamItems();
				DeleteBuilder<StreamItem,String> delete = dao.deleteBuilder();

				delete.where().in("_id", ids);

				PreparedDelete<StreamItem> query = delete.prepare();

				PLLog.debug("[Query] " + query.getStatement());

				int rows = dao.delete(query);

				PLLog.debug("[Query] Deleted " + rows + " stream items");

				return rows;
			}
		});
	}

	public static Integer deleteItemsForAlertType(final String alertType) {
		return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
			@Override
			public Integer databaseTransaction(Data db) throws SQLException {
				Dao<StreamItem, String> dao = db.getStreamItems();

				// Alerts of the given type are found by string matching the
				// detail column with the SQL LIKE operator.
				QueryBuilder<StreamItem,String> query = dao.queryBuilder();
				query.where().eq("group", "alerts").and().like("detail", "%" + alertType + "%");

				List<StreamItem> items = query.query();
				int rows = items.size();

				dao.delete(items);

				PLLog.debug("[Query] Deleted" + rows + " rows");

				// The broadcast is sent only when rows were deleted, and it lists the ids of the
				// deleted items.
				if (!items.isEmpty()) {
					ArrayList<String> ids = PLUtil.map(items, new Function<StreamItem, String>() {
						@Override
						public String apply(StreamItem input) {
							return input != null ? input.getId() : null;
						}
					});

					Intent intent = new Intent("BROADCAST_STREAM_ITEMS_DELETED");
					intent.putStringArrayListExtra("streamItemIDs", ids);
					PLUtil.sendBroadcast(intent);
				}

				return rows;
			}
		});
	}

	/**
	 * Builds an ad item only in memory: it has no detail JSON, and the task never stores ad items.
	 */
	public static StreamItem forAd(Advertisement ad, DateTime date) {
		StreamItem item = new StreamItem();
		item.group = "ad";
		item.time = date;
		item.key = String.valueOf(ad.getId());
		item.id = item.group + " - " + item.key;
		item.ad = ad;

		return item;
	}

	/**
	* Build a stream item from JSON data, using the stream information object
	* for auxiliary source lookup.
	*
	* @param json Valid JSON data containing a stream item object.
	* @param stream Stream info object for auxiliary data lookup.
	* @return The item, or null if no organization could be resolved for it.
	*/
	public static StreamItem fromJson(JSONObject json, JSONObject stream) {
		StreamItem item = new StreamItem();
		updateFromJson(item, json, stream);

		// An item whose orgID was 0 or not found in the cache or the database has no organization,
		// so it is dropped as null.
		return (item.organization == null) ? null : item;
	}

	public static JSONObject getSource(String group, String key, JSONObject stream) {
		// Reads stream.sources[group][key]; group "feeds" with key "12" returns
		// sources.feeds["12"], and a missing group or key gives null.
		JSONObject groupSource = stream.optJSONObject("sources").optJSONObject(group);
		return groupSource != null ? groupSource.optJSONObject(key) : null;
	}

	public static void updateFromJson(StreamItem item, JSONObject json, JSONObject stream) {
		item.setDetail(json);

		Type type = item.getType();
		JSONObject source;

		// setDetail with null leaves detail null, and the item is then left without an
		// organization.
		if (item.detail == null) return;

		int orgID = 0;
		item.isPrivate = false;

		switch (type) {
			case INBOX_MESSAGE :
				orgID = item.detail.optInt("organizationID", 0);
				// A message is private unless "anonymous" is present and true: no key gives true,
				// false gives true, and true gives false.
				item.isPrivate = !(item.detail.has("anonymous") && item.detail.optBoolean("anonymous", true));
				break;
			case FEED_ENTRY :
				source = getSource("feeds",
						String.valueOf(item.feedID = item.detail.optInt("feedID", 0)), stream);
				if (source != null) orgID = source.optInt("organizationID", 0);
				break;
			case MEDIA_ENTRY :
				source = getSource("mediaSources",
						String.valueOf(item.mediaSourceID = item.detail.optInt("sourceID", 0)), stream);
				if (source != null) orgID = source.optInt("organizationID", 0);
				break;
			case CALENDAR_EVENT :
				source = getSource("calendars",
						String.valueOf(item.calendarID = item.detail.optInt("calendarID", 0)), stream);
				if (source != null) orgID = source.optInt("organizationID", 0);
				break;
			case CAFETERIA_MENU_DAY :
				source = getSource("cafeteriaMenus",
						String.valueOf(item.cafeteriaMenuID = item.detail.optInt("menuID", 0)), stream);
				if (source != null) orgID = source.optInt("organizationID", 0);
				break;
			case FLYER :
				orgID = item.detail.optInt("orgID", 0);
				break;
			case MARKETPLACE :
				orgID = item.detail.optInt("organizationID", 0);
				break;
			case ACADEMIC_ALERT :
				orgID = item.detail.optInt("organizationID", 0);
				item.isPrivate = true;
				break;
			case ORG_STATUS :
				orgID = item.detail.optInt("displayOrgID", 0); break;
		}

		// A cached organization is reused without a query; orgID 0 never reaches the database.
		if (cachedOrgs.get(orgID) != null) {
			item.organization = cachedOrgs.get(orgID);
		} else if (orgID != 0) {
			String timingKey = "lookupOrganization";

			PLUtil.startTiming(timingKey);

			Organization org = DatabaseUtil.queryForId(Organization.class, orgID);
			item.organization = org;
			// Only organizations that were found are cached, so a missing id is looked up again
			// each time.
			if (org != null) cachedOrgs.put(orgID, org);

			PLUtil.stopTiming(timingKey);
		}
	}

	/**
	 * null clears both forms; any other object is serialized for storage and the ids are derived
	 * from it again.
	 */
	public void setDetail(JSONObject obj) {
		this.detail = obj;
		if (obj == null) detailStr = null;
		else {
			detailStr = obj.toString();
			updateIDs();
		}
	}

	/**
	 * After a row is loaded only detailStr is set, so the first call parses it and derives the
	 * ids; a parse error is printed, and null is returned.
	 */
	public JSONObject getDetail() {
		if (detail == null) {
			if (detailStr == null) return null;

			try {
				detail = new JSONObject(detailStr);
				updateIDs();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return detail;
	}
}
