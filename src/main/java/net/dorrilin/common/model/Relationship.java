/*
 * Maps one row of the Relationship table through ORMLite, linking an owning Account to a related
 * account described by its id, name, thumbnail and whether it may be viewed. The JSON constructor
 * fills a new row from an object with keys id, name, thumbnail and canViewAccount. ORMLite uses
 * the no-argument constructor to build instances when reading rows. The nested Type enum is stored
 * by constant name and shown through localized strings.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.R;

import org.json.JSONObject;

@DatabaseTable(tableName = "Relationship")
public class Relationship {

    /**
     * Assigned by the database on insert; on objects built in code it stays 0 until they are
     * saved.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;

    @DatabaseField
    private String thumbnail;

    /**
     * Stored as the constant's name, so renaming a constant stops existing rows from matching it;
     * the overridden toString plays no part in what is stored.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private Type type;

    /**
     * Only the account's id goes into the accountID column, so a row read back holds an Account
     * with just that id unless it is refreshed.
     */
    @DatabaseField(columnName = "accountID", foreign = true)
    private Account account;

    @DatabaseField
    private int relativeAccountID;

    @DatabaseField
    private String relativeName;

    @DatabaseField
    private boolean viewable;

    public Relationship() {
    }

    /**
     * Missing keys give 0, an empty string and false through the opt getters instead of throwing.
     */
    public Relationship(Account a, Type type, JSONObject data) {
        this.account = a;
        this.type = type;
        this.relativeAccountID = data.optInt("id");
        this.relativeName = data.optString("name");
        this.thumbnail = data.optString("thumbnail");
        this.viewable = data.optBoolean("canViewAccount");
    }

    @Override
    public String toString() {
        // Needs account to be set; a null account throws here.
        return String.format("<Relationship:%s -> %s>",
                this.account.getId(),
                this.relativeAccountID
        );
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account a) {
        this.account = a;
    }

    public int getRelativeAccountID() {
        return relativeAccountID;
    }

    public void setRelativeAccountID(int relativeAccountID) {
        this.relativeAccountID = relativeAccountID;
    }

    public String getRelativeName() {
        return relativeName;
    }

    public void setRelativeName(String relativeName) {
        this.relativeName = relativeName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Relationship.Type getType() {
        return type;
    }

    public void setType(Relationship.Type type) {
        this.type = type;
    }

    public boolean isViewable() {
        return viewable;
    }

    public void setViewable(boolean viewable) {
        this.viewable = viewable;
    }

    public enum Type {
        STUDENT, PARENT, SPOUSE, OTHER;

        /**
         * Labels come from app resources through PLApplication's context; OTHER reaches the
         * default branch and gets the fixed, untranslated "Unknown".
         */
        @Override
        public String toString() {

            switch (this) {
                case STUDENT:
                    return PLApplication.getContext().getString(R.string.students);
                case PARENT:
                    return PLApplication.getContext().getString(R.string.Parents_Guardians);
                case SPOUSE:
                    return PLApplication.getContext().getString(R.string.Spouse);
                default:
                    return "Unknown";
            }

        }
    }


}
