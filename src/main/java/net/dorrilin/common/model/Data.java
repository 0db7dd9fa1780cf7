/*
 * Keeps the app's local SQLite store through ORMLite: one helper owns the table list, hands out
 * cached DAOs and migrates the schema between versions. getOrCreateDao makes sure a table exists
 * before its DAO is first returned, so every typed getter below can be called on a fresh or partly
 * built database. The static helpers run raw Android SQLite calls against a helper that is passed
 * in. Their shorter forms borrow the shared helper from OpenHelperManager and release it right
 * after. processOrgAnonInfo copies an organization JSON payload into SettingsManager and PLUtil.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data extends OrmLiteSqliteOpenHelper {
	/**
	 * Tag for log lines, taken from the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getCanonicalName();

    protected static final String DB_NAME = "database.db";
    /**
     * Raising this makes Android call onUpgrade with the stored and new numbers, so each increase
     * needs a matching block there.
     */
    private static final int DB_VERSION = 12;

    /**
     * Tables that onCreate builds on a fresh install and clearDB empties. A class missing here
     * still gets its table lazily through getOrCreateDao.
     */
    private List<Class<?>> baseTables = PLUtil.newArrayList(
            Account.class,
            DirectoryAccount.class,
            DeliveryAddress.class,
            Organization.class,
            Relationship.class,
            ActiveNotification.class,
            Advertisement.class,
            AlertTrigger.class,
            Article.class,
            CalendarEvent.class,
            Directory.class,
            DistrictResource.class,
            Feed.class,
            Cal.class,
            Link.class,
            InboxMessage.class,
            MediaSource.class,
            ExternalApp.class,
            StreamItem.class,
            CafeteriaMenu.class,
            CafeteriaMenuDay.class,
            RecipientPerson.class,
            RecipientParent.class,
            RecipientCourse.class,
            RecipientCourseMember.class,
            RecipientGroup.class,
            SentBatch.class,
            Message.class
	);

    /**
     * Cache of DAOs keyed by entity class, filled only by getOrCreateDao, so each class's table
     * check and DAO lookup happen once per helper instance.
     */
    private Map<Class<?>, Dao<?, ?>> daoMap = new HashMap<Class<?>, Dao<?, ?>>();

	public Data(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

    /**
     * Empties every base table inside one transaction. A table that fails to clear is logged and
     * skipped, and the loop goes on.
     */
    public void clearDB() {
        beginTransaction(this);
        for (Class<?> tableClass : baseTables) {
            try {
                TableUtils.clearTable(connectionSource, tableClass);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
        // The one-argument endTransaction always marks success, so the tables that did clear are
        // committed even if another failed.
        endTransaction(this);
    }

    /**
     * Empties only the three tables that hold signed-in user data, without a transaction. Each
     * table is cleared on its own, so one failure leaves the others cleared.
     */
    public void clearLoggedInTables() {
        for (Class<?> tableClass : new Class<?>[] {
                Account.class,
                DeliveryAddress.class,
                Relationship.class
        }) {
            try {
                TableUtils.clearTable(connectionSource, tableClass);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    public Dao<Account, Integer> getAccounts() throws SQLException {
        return getOrCreateDao(Account.class);
    }

    public Dao<ActiveNotification, Integer> getActiveNotifications() throws SQLException {
        return getOrCreateDao(ActiveNotification.class);
    }

    public Dao<Advertisement, Integer> getAdvertisements() throws SQLException {
        return getOrCreateDao(Advertisement.class);
    }

    public Dao<Article, Integer> getArticles() throws SQLException {
        return getOrCreateDao(Article.class);
    }

    public Dao<SentBatch, Integer> getBatches() throws SQLException {
        return getOrCreateDao(SentBatch.class);
    }

    public Dao<CafeteriaMenuDay, String> getCafeteriaMenuDays() throws SQLException {
        return getOrCreateDao(CafeteriaMenuDay.class);
    }

    public Dao<CafeteriaMenu, Integer> getCafeteriaMenus() throws SQLException {
        return getOrCreateDao(CafeteriaMenu.class);
    }

    public Dao<Cal, Integer> getCalendars() throws SQLException {
        return getOrCreateDao(Cal.class);
    }

    public Dao<DeliveryAddress, Long> getDeliveryAddresses() throws SQLException {
        return getOrCreateDao(DeliveryAddress.class);
    }

    public Dao<Directory, Integer> getDirectories() throws SQLException {
        return getOrCreateDao(Directory.class);
    }

    public Dao<DirectoryAccount, Integer> getDirectoryAccounts() throws SQLException {
        return getOrCreateDao(DirectoryAccount.class);
    }
    
    public Dao<CalendarEvent, String> getEvents() throws SQLException {
        return getOrCreateDao(CalendarEvent.class);
    }

    public Dao<ExternalApp, Integer> getExternalApps() throws SQLException {
        return getOrCreateDao(ExternalApp.class);
    }

    public Dao<Feed, Integer> getFeeds() throws SQLException {
        return getOrCreateDao(Feed.class);
    }
    
    public Dao<InboxMessage, Integer> getInboxMessages() throws SQLException {
    	return getOrCreateDao(InboxMessage.class);
  }

    public Dao<Link, Integer> getLinks() throws SQLException {
        return getOrCreateDao(Link.class);
    }

    public Dao<MediaSource, Integer> getMediaSources() throws SQLException {
        return getOrCreateDao(MediaSource.class);
    }

    public Dao<Message, Integer> getMessages() throws SQLException {
        return getOrCreateDao(Message.class);
    }

    /**
     * Returns the cached DAO for clazz, creating its table and DAO on the first call. V is set by
     * the caller and not checked here; the typed getters fix it to the entity's ID type, for
     * example String for CalendarEvent.
     */
    public <K, V> Dao<K, V> getOrCreateDao(Class<K> clazz) throws SQLException {
        if (!daoMap.containsKey(clazz)) {
            // Table creation comes before the DAO is cached, so later calls skip this check
            // entirely.
            TableUtils.createTableIfNotExists(connectionSource, clazz);
            Dao<K, V> dao = getDao(clazz);
            daoMap.put(clazz, dao);
        }

        // Unchecked cast, since the map holds DAOs of mixed types.
        return (Dao<K, V>) daoMap.get(clazz);
    }

    public Dao<Organization, Integer> getOrganizations() throws SQLException {
        return getOrCreateDao(Organization.class);
    }

    public Dao<RecipientGroup, String> getRecipientGroups() throws SQLException {
        return getOrCreateDao(RecipientGroup.class);
    }

    public Dao<RecipientPerson, String> getRecipientPersons() throws SQLException {
        return getOrCreateDao(RecipientPerson.class);
    }

    public Dao<RecipientParent, String> getRecipientParents() throws SQLException {
        return getOrCreateDao(RecipientParent.class);
    }

    public Dao<RecipientCourse, String> getRecipientCourses() throws SQLException {
        return getOrCreateDao(RecipientCourse.class);
    }

    public Dao<RecipientCourseMember, String> getRecipientCourseMembers() throws SQLException {
        return getOrCreateDao(RecipientCourseMember.class);
    }

    public Dao<Relationship, Integer> getRelationships() throws SQLException {
        return getOrCreateDao(Relationship.class);
    }

    public Dao<DistrictResource, Integer> getResources() throws SQLException {
        return getOrCreateDao(DistrictResource.class);
    }

    public Dao<StreamItem, String> getStreamItems() throws SQLException {
        return getOrCreateDao(StreamItem.class);
    }
    
    /**
     * Runs only when no database file exists yet. Each table is created separately, so one failing
     * class is logged and does not stop the rest.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        PLLog.info(TAG, "Creating new database.");
        for (Class<?> tableClass : baseTables) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, tableClass);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
    }
    
    /**
     * Applies each schema step whose version is above oldVersion and at most newVersion, in
     * ascending order. An upgrade from 7 to 12 runs the blocks for 8, 9, 10, 11 and 12 and skips 3
     * through 7.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,
            ConnectionSource connectionSource, int oldVersion, int newVersion) {
        PLLog.info(TAG, String.format(Locale.US, "Upgrading database from version %d to %d.", oldVersion, newVersion));

        // A single try wraps all steps, so the first SQLException skips every later step and the
        // clearUpdatedTimes call.
        try {
        	if(newVersion >= 3 && oldVersion <3){
            	// Drop and recreate, ignoring errors on the drop, so rows in these tables do not
            	// survive this step.
            	TableUtils.dropTable(connectionSource, Article.class, true);
            	TableUtils.createTable(connectionSource, Article.class);
            	TableUtils.dropTable(connectionSource, Account.class, true);
        		TableUtils.createTable(connectionSource, Account.class);
            }
            if (newVersion >= 4 && oldVersion < 4) {
                TableUtils.dropTable(connectionSource, DeliveryAddress.class, true);
                TableUtils.createTable(connectionSource, DeliveryAddress.class);
            }
            if (newVersion >= 5 && oldVersion < 5) {
                // Called through a DAO getter, which first creates the table if it is missing, so
                // the ALTER has a table to act on.
                getEvents().queryRaw("ALTER TABLE CalendarEvent ADD COLUMN eventUrl TEXT");    
            }
            if (newVersion >= 6 && oldVersion < 6) {
                getInboxMessages().queryRaw("ALTER TABLE InboxMessage ADD COLUMN attachments TEXT");
                // Every existing InboxMessage row gets an empty plainText here.
                getInboxMessages().queryRaw("UPDATE InboxMessage SET plainText = ''");
                getAccounts().queryRaw("ALTER TABLE Account ADD COLUMN infoDict TEXT");
            }
            if(newVersion >= 7 && oldVersion < 7) {
            	getStreamItems().queryRaw("ALTER TABLE StreamItem ADD COLUMN cafeteriaMenuID INT");
            }
            if (newVersion >= 8 && oldVersion < 8) {
                getCalendars().queryRaw("ALTER TABLE Calendar ADD COLUMN showDocuments INT");
                getMessages().queryRaw("ALTER TABLE Message ADD COLUMN draft INT");
                getMessages().queryRaw("ALTER TABLE Message ADD COLUMN canCopy INT");
                getMessages().queryRaw("ALTER TABLE Message ADD COLUMN canEdit INT");
            }
            if (newVersion >= 9 && oldVersion < 9) {
                getInboxMessages().queryRaw("ALTER TABLE InboxMessage ADD COLUMN regardingInitials TEXT");
                getInboxMessages().queryRaw("ALTER TABLE InboxMessage ADD COLUMN orgThumbnailUrl TEXT");
                getInboxMessages().queryRaw("ALTER TABLE InboxMessage ADD COLUMN regardingPictureUrl TEXT");
            }
            if (newVersion >= 10 && oldVersion < 10) {
                getAccounts().queryRaw("ALTER TABLE Account ADD COLUMN uploadedStudentInfoStr TEXT");
            }
            if (newVersion >= 11 && oldVersion < 11) {
                getInboxMessages().queryRaw("ALTER TABLE InboxMessage ADD COLUMN orgName TEXT");
            }
            if (newVersion >= 12 && oldVersion < 12) {
                // createTable, not createTableIfNotExists, so a table already made by an earlier
                // getOrCreateDao call throws and ends the upgrade here.
                TableUtils.createTable(connectionSource, RecipientPerson.class);
                TableUtils.createTable(connectionSource, RecipientParent.class);
                TableUtils.createTable(connectionSource, RecipientCourse.class);
                TableUtils.createTable(connectionSource, RecipientCourseMember.class);
            }

            // Clears the stored fetch times, which makes data be reloaded after the schema
            // changes.
            PLUtil.clearUpdatedTimes();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the database file by its name through the application context; this helper's cached
     * DAOs are not touched.
     */
    public static void ClearDatabase(){
        Context context = PLApplication.getContext();
        context.deleteDatabase(DB_NAME);
    }

    public static void beginTransaction(Data db){
        db.getWritableDatabase().beginTransaction();
    }
    
	public static void endTransaction(Data db){
		Data.endTransaction(db, true);
	}

	/**
	 * Without setTransactionSuccessful, Android's endTransaction rolls back everything since
	 * beginTransaction, so pass false to discard the work.
	 */
	public static void endTransaction(Data db, boolean success){
		if (success) {
			db.getWritableDatabase().setTransactionSuccessful();
		}
		db.getWritableDatabase().endTransaction();
	}


    /**
     * CONFLICT_REPLACE removes any row that clashes on a unique or primary key and inserts the new
     * one in its place.
     */
    public static void insertToDB(String table, ContentValues cv, Data db) {
    	db.getWritableDatabase().insertWithOnConflict(table, "", cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

    /**
     * Each OpenHelperManager.getHelper must be paired with a releaseHelper, which is why the
     * release follows the insert straight away.
     */
    public static void insertToDB(String table, ContentValues cv) {
    	Context context = PLApplication.getContext();
    	insertToDB(
    			table, 
    			cv, 
    			OpenHelperManager.getHelper(context, Data.class));
    	
    	OpenHelperManager.releaseHelper();
    }

    /**
     * CONFLICT_IGNORE leaves an existing clashing row as it is and drops the new values without an
     * error.
     */
    public static void insertToDBIgnore(String table, ContentValues cv, Data db) {
        db.getWritableDatabase().insertWithOnConflict(
                table, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public static void insertToDBIgnore(String table, ContentValues cv) {
		Context context =PLApplication.getContext();
		insertToDBIgnore(
				table, 
				cv,
				OpenHelperManager.getHelper(context, Data.class));
		
		OpenHelperManager.releaseHelper();		
	}
	
	/**
	 * A null argument returns at once, leaving every setting unchanged. Missing booleans read as
	 * false, and missing strings as empty text unless a default is given.
	 */
	public static void processOrgAnonInfo(JSONObject jInfo) {
		if (null == jInfo) {
			return;
		}

		JSONArray loginOptions = jInfo.optJSONArray("thirdPartyLoginOptions");
		// The two login flags are written only when the array is present. For ["Google"] the loop
		// ends with Facebook false and Google true, while an absent array leaves both earlier
		// values as they were.
		if (loginOptions != null) {
	        boolean facebookSelected = false;
	        boolean googleSelected = false;

	        for (int i = 0; i < loginOptions.length(); i++) {
	        	String loginOption =  loginOptions.optString(i);
	        	if ("Facebook".equals(loginOption)) {
	        		facebookSelected = true;
	        	} else if ("Google".equals(loginOption)) {
	        		googleSelected = true;
	        	}
	        }

	        SettingsManager.setBoolean(Setting.FacebookLogin, facebookSelected);
	        SettingsManager.setBoolean(Setting.GoogleLogin, googleSelected);
		}

		SettingsManager.setString(Setting.LoginHelpText, jInfo.optString("loginHelpText"));
		SettingsManager.setBoolean(Setting.HasEula, jInfo.optBoolean("hasEula"));
		SettingsManager.setBoolean(Setting.ShowForgotPassword, jInfo.optBoolean("showForgotPassword"));

		SettingsManager.setBoolean(Setting.LoginEnabled, jInfo.optBoolean("communityAppLoginEnabled"));
		SettingsManager.setBoolean(Setting.CommunityAppRequireLogin, jInfo.optBoolean("communityAppRequireLogin"));
		SettingsManager.setBoolean(Setting.PublicInfoEnabled, jInfo.optBoolean("communityAppPublicInfoEnabled"));
		SettingsManager.setString(Setting.Market, jInfo.optString("market"));
		// The district's own organization, its time zone, and the field its users sign in with.
		PLUtil.setLoginOrgID(jInfo.optInt("orgID"));
		SettingsManager.setString(Setting.Timezone, jInfo.optString("timezone"));
		// Falls back to the USER_NAME enum name when the payload has no loginField.
		PLUtil.setLoginField(jInfo.optString("loginField", PLUtil.LoginFields.USER_NAME.name()));

        // The singular and plural labels are set or deleted together, keyed only on whether the
        // singular one is valid.
        if (PLUtil.validateString(jInfo.optString("orgLabel"))) {
            SettingsManager.setString(Setting.OrgLabel, jInfo.optString("orgLabel"));
            SettingsManager.setString(Setting.OrgLabelPlural, jInfo.optString("orgLabelPlural"));
        } else {
            SettingsManager.delete(Setting.OrgLabel);
            SettingsManager.delete(Setting.OrgLabelPlural);
        }

        SettingsManager.setBoolean(Setting.AdminAppAutoLogout, jInfo.optBoolean("adminAppAutoLogout"));
        // A null default here, so an absent name fails validateString and the stored name is kept.
        // A name equal to the fixed literal below is also ignored.
        String orgName = jInfo.optString("orgName", null);
        if (PLUtil.validateString(orgName) && !"ParentLink".equals(orgName)) {
            PLUtil.setOrgName(orgName);
        }

        SettingsManager.setBoolean(Setting.SamlEnabledAdmin, jInfo.optBoolean("samlEnabledAdmin"));
        SettingsManager.setBoolean(Setting.SamlEnabledCommunity, jInfo.optBoolean("samlEnabledCommunity"));
        SettingsManager.setString(Setting.SamlSsoLabel, jInfo.optString("samlSsoLabel"));

        // Stamps the time of this school-info refresh once all settings are written.
        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
	}

	/**
	 * Runs the SQL text with no bound arguments on the writable database. The caller owns the
	 * returned Cursor and must close it.
	 */
	public static Cursor rawQuery(String query, Data db) {
        return db.getWritableDatabase().rawQuery(query, null);
    }

	/**
	 * condition is raw SQL with no bound arguments. With Android's delete, a null condition
	 * removes every row in the table.
	 */
	public static void removeFromDB(String table, String condition, Data db ) {
        db.getWritableDatabase().delete(table, condition, null);
	}
    
	/**
	 * Only hands off to UpgradeManager; nothing on this helper is touched here.
	 */
	public static void resetDatabaseOnUpgrade() {
    	new UpgradeManager().upgrade();
    }

	/**
	 * Same as rawQuery but uses the readable database.
	 */
	public static Cursor selectFromDB(String query, Data db) {
    	return db.getReadableDatabase().rawQuery(query, null);
    }

	/**
	 * The helper is released before the Cursor is handed back to the caller.
	 */
	public static Cursor selectFromDB(String query) {
        final Context context = PLApplication.getContext();
        Data db = OpenHelperManager.getHelper(context, Data.class);
        
        Cursor cur = selectFromDB(query, db);
        OpenHelperManager.releaseHelper();
        return cur;
    }

	/**
	 * where takes no bound arguments and, as with delete, a null value updates every row. Under
	 * CONFLICT_REPLACE, a row that would break a unique key is replaced rather than raising an
	 * error.
	 */
	public static void updateInDB(String table, ContentValues cv, String where, Data db) {
        db.getWritableDatabase().updateWithOnConflict(table, cv, where, null, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void updateInDB(String table, ContentValues cv, String where) {
        Context context =PLApplication.getContext();
        updateInDB(table, cv, where, OpenHelperManager.getHelper(context, Data.class));
        OpenHelperManager.releaseHelper();
    }
	
}
