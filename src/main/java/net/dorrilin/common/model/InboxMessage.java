/*
 * Holds an inbox message stored in the "InboxMessage" table, filled from server JSON and passed
 * between Android components as a Parcelable. fromJSON builds a fresh message, while mergeWithJson
 * first loads the stored row with the same messageID and then applies updateFromJson to it.
 * Because of that, keys missing from the JSON leave the stored values in place. Attachments live
 * as JSON text in one column and are cached as a parsed JSONArray, and setAttachments keeps both
 * in step. Parceling copies every persisted field into a Bundle and reads it back under the same
 * keys.
 */
package net.dorrilin.common.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

@DatabaseTable(tableName = "InboxMessage")
public class InboxMessage implements Parcelable{

    public String toString(){
        return String.format("<InboxMessage:%s>", getId());
    }

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String sender;

    @DatabaseField
    private String subject;

    @DatabaseField
    private String regarding;

    /**
     * Defaults to "" because updateFromJson only overwrites it when the JSON has a "message" key.
     */
    @DatabaseField
    private String content = "";

    @DatabaseField
    private String plainText = "";

    /**
     * Must stay non-null: writeToParcel unboxes it into putDouble.
     */
    @DatabaseField
    private Double audioLength = 0.;

    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime date;

    /**
     * Has no default, but updateFromJson always assigns it; writeToParcel unboxes it, so it must
     * be non-null before parceling.
     */
    @DatabaseField
    private Boolean anonymous;

    @DatabaseField
    private Boolean deleted;

    /**
     * Defaults to false because updateFromJson unboxes it in its read check, and writeToParcel
     * unboxes it too.
     */
    @DatabaseField
    private Boolean read = false;

    /**
     * Persisted JSON text of the attachment list; the parsed form lives in attachmentsArr.
     */
    @DatabaseField
    private String attachments;

    /**
     * Not a database field, so it is neither stored nor parcelled; getAttachments rebuilds it from
     * attachments on first use.
     */
    private JSONArray attachmentsArr;

    @DatabaseField
    private String orgName;

    @DatabaseField
    private String orgThumbnailUrl;

    @DatabaseField
    private String regardingInitials;
    @DatabaseField
    private String regardingPictureUrl;

    public Boolean getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(Boolean anonymous) {
        this.anonymous = anonymous;
    }

    public Double getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(Double audioLength) {
        this.audioLength = audioLength;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public String getRegarding() {
        return regarding;
    }

    public void setRegarding(String regarding) {
        this.regarding = regarding;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Parses the stored text only on the first call and returns the cached array afterwards. On a
     * message just restored from a parcel or the database, the cache is null, so the first call
     * parses.
     */
    public JSONArray getAttachments() {
        if(attachmentsArr == null){
            attachmentsArr = PLUtil.parseJsonArray(attachments, true);
        }

        return attachmentsArr;
    }

    /**
     * A null array stores "[]" and leaves the cache null, so the next getAttachments parses "[]"
     * instead of returning null.
     */
    public void setAttachments(JSONArray attach){
        attachmentsArr = attach;
        if(attachmentsArr != null)
            attachments = attach.toString();
        else
            attachments = "[]";
    }

    public String getOrgThumbnailUrl() {
        return orgThumbnailUrl;
    }

    public void setOrgThumbnailUrl(String orgThumbnailUrl) {
        this.orgThumbnailUrl = orgThumbnailUrl;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getRegardingInitials() {
        return regardingInitials;
    }

    public void setRegardingInitials(String regardingInitials) {
        this.regardingInitials = regardingInitials;
    }

    public String getRegardingPictureUrl() {
        return regardingPictureUrl;
    }

    public void setRegardingPictureUrl(String regardingPictureUrl) {
        this.regardingPictureUrl = regardingPictureUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each key here must match the one read in CREATOR. The boxed audioLength, date,
        // anonymous, deleted and read are unboxed or dereferenced, so none may be null.
        Bundle b = new Bundle();
        b.putInt("id", id);
        b.putString("sender", sender);
        b.putString("subject", subject);
        b.putString("regarding", regarding);
        b.putString("plainText", plainText);
        b.putString("content", content);
        b.putDouble("audioLength", audioLength);
        // Only the instant travels as epoch millis; the zone is dropped and chosen again when the
        // message is read back.
        b.putLong("date", date.withZone(DateTimeZone.UTC).getMillis());
        b.putBoolean("anonymous", anonymous);
        b.putBoolean("deleted", deleted);
        b.putBoolean("read", read);
        b.putString("attachments", attachments);
        b.putString("orgName", orgName);
        b.putString("orgThumbnailUrl", orgThumbnailUrl);
        b.putString("regardingInitials", regardingInitials);
        b.putString("regardingPictureUrl", regardingPictureUrl);

        dest.writeBundle(b);
    }

    /**
     * Android finds this public static CREATOR to rebuild messages written by writeToParcel.
     */
    public static final Creator<InboxMessage> CREATOR = new Creator<InboxMessage>() {
        public InboxMessage createFromParcel(Parcel source) {

            InboxMessage res = new InboxMessage();
            Bundle b = source.readBundle();
            res.id = b.getInt("id");
            res.sender = b.getString("sender");
            res.subject = b.getString("subject");
            res.regarding = b.getString("regarding");
            res.plainText = b.getString("plainText");
            res.content = b.getString("content");
            res.audioLength = b.getDouble("audioLength");
            // The same instant comes back in the login organization's zone from PLUtil, which may
            // differ from the zone the date had when it was written.
            res.date = new DateTime(b.getLong("date"), DateTimeZone.UTC).withZone(PLUtil.getLoginOrgTimezone());
            res.anonymous = b.getBoolean("anonymous");
            res.deleted = b.getBoolean("deleted");
            res.read = b.getBoolean("read");
            res.attachments = b.getString("attachments");
            res.orgName = b.getString("orgName");
            res.orgThumbnailUrl = b.getString("orgThumbnailUrl");
            res.regardingInitials = b.getString("regardingInitials");
            res.regardingPictureUrl = b.getString("regardingPictureUrl");

            return res;
        }

        public InboxMessage[] newArray(int size) {
            return new InboxMessage[size];
        }
    };

    public static InboxMessage fromJSON(JSONObject jMessage){
        InboxMessage result = new InboxMessage();
        updateFromJson(result,jMessage);
        return result;
    }

    //fetches a message and updates it with a json object if it exists in the
    //database, otherwise creates a new message
    public static InboxMessage mergeWithJson(Dao<InboxMessage, Integer> dao, JSONObject jMessage){
        QueryBuilder<InboxMessage, Integer> qb = dao.queryBuilder();

        InboxMessage result;

        // The -1 default marks JSON without a messageID, which cannot match a stored row.
        int messageId = jMessage.optInt("messageID", -1);
        if(messageId == -1){
            //we would have never seen this before
            result = new InboxMessage();
        }
        else{
            try {
                qb.where().eq("_id", messageId);
                List<InboxMessage> messageList = qb.query();
                // An unknown id gives an empty list, so get(0) throws. The catch below turns that,
                // or any query failure, into a fresh message.
                result = messageList.get(0);

            } catch (Exception e) {
                result = new InboxMessage();
            }
        }

        // Applied to the stored row, so its read flag and any fields whose keys are missing from
        // this JSON survive the merge.
        updateFromJson(result, jMessage);
        return result;
    }

    public static void updateFromJson(InboxMessage result, JSONObject jMessage){
        // Missing messageID gives 0, including in mergeWithJson's -1 branch.
        result.id = jMessage.optInt("messageID");
        result.subject = jMessage.optString("subject");
        result.sender = jMessage.optString("sender");
        String dateTime = jMessage.optString("date");
        // optString returns "" rather than null for a missing key, so the isEmpty check is what
        // sends a message without "date" to the "time" key.
        if(dateTime == null || dateTime.isEmpty())
            dateTime = jMessage.optString("time");
        result.date = DateUtil.parseDateTime(dateTime);

        if(!result.read){// a message already marked as read stays read
            // Marked read only when "new" is present and equal to 0; for example, {"new":1} or a
            // missing "new" leaves it unread.
            result.read = jMessage.has("new") && jMessage.optInt("new") == 0;
        }

        result.regarding = jMessage.optString("regarding");
        // Anonymous when the key is present, unless its value is false.
        result.anonymous = jMessage.has("anonymous") && jMessage.optBoolean("anonymous", true);

        // The JSON value wins when present. Otherwise a stored value is kept, and a fresh message
        // gets false so writeToParcel can unbox it.
        if(jMessage.has("deleted")){
            result.deleted = jMessage.optBoolean("deleted");
        }
        else if(result.deleted == null){
            result.deleted = false;
        }

        // A present but non-numeric value becomes 0.0; an absent key keeps the current length.
        if(jMessage.has("audioLength")){
            result.audioLength = jMessage.optDouble("audioLength", 0.0);
        }

        if(jMessage.has("message"))
            result.content = jMessage.optString("message");

        if(jMessage.has("plaintext"))
            result.plainText = jMessage.optString("plaintext");

        // optJSONArray gives null when the value is not an array, and setAttachments then stores
        // "[]".
        if(jMessage.has("attachments"))
            result.setAttachments(jMessage.optJSONArray("attachments"));

        // "orgName" takes precedence; "organizationName" is read only when "orgName" is absent.
        if(jMessage.has("orgName")){
            result.setOrgName(jMessage.optString("orgName"));
        }
        else if(jMessage.has("organizationName")){
            result.setOrgName(jMessage.optString("organizationName"));
        }

        // These last keys overwrite only when present, so merged rows keep their stored values.
        if(jMessage.has("orgThumbnailUrl")){
            result.setOrgThumbnailUrl(jMessage.optString("orgThumbnailUrl"));
        }

        if(jMessage.has("regardingInitials")){
            result.setRegardingInitials(jMessage.optString("regardingInitials"));
        }

        if(jMessage.has("regardingPictureUrl")){
            result.setRegardingPictureUrl(jMessage.optString("regardingPictureUrl"));
        }
    }
}
