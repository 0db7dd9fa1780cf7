package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.Files;

import org.json.JSONObject;

@DatabaseTable(tableName = "Message")
public class Message implements Serializable, PLFilter.PLFilterable {

    /**
     * The ID of this message.
     */
    @DatabaseField(id = true, columnName = "_id")
    private Integer id;

    /**
     * The title of this message.
     */
    @DatabaseField(canBeNull = false)
    private String title;

    /**
     * The long form text message content for this message.
     */
    @DatabaseField
    private String longMessage;

    /**
     * The short message content for this message.
     */
    @DatabaseField
    private String shortMessage;

    /**
     * The path to the audio for this message.
     */
    @DatabaseField
    private String filePath;

    /**
     * The audio for this message.
     */
    private File audio;

    /**
     * Boolean indicating whether there are file attachments for this message.
     */
    @DatabaseField
    private Boolean hasAttachments;

    /**
     * Boolean indicating whether the message has audio.
     */
    @DatabaseField
    private Boolean hasAudio;

    /**
     * Boolean indicating whether this message utilizes long form text.
     */
    @DatabaseField
    private Boolean hasLongText;

    /**
     * Boolean indicating if this message utilizes short message text.
     */
    @DatabaseField
    private Boolean hasShortText;

    /**
     * Boolean indicating if this message is already sent.
     */
    @DatabaseField
    private Boolean sent;

    /**
     * True if this message is a draft.
     */
    @DatabaseField
    private boolean draft;

    /**
     * True if this message can be copied.
     */
    @DatabaseField
    private boolean canCopy;

    /**
     * True if this message is editable.
     */
    @DatabaseField
    private boolean canEdit;

    /**
     * The list of attachment files for this message.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<File> attachments;

    /**
     * The batch from which this message was sent.
     */
    @DatabaseField
    private Integer batchID;

    /**
     * Create a new message with default values.
     */
    public Message() {
        // An id of -1 marks a message that has no permanent id yet; setAudio relies on this to
        // decide whether to move the audio file.
        id = -1;
        title = longMessage = shortMessage = filePath = null;
        audio = null;
        hasAttachments = hasAudio = hasLongText = hasShortText = sent = false;
        draft = false;
        canCopy = true;
        canEdit = true;
        attachments = new ArrayList<>();
    }

    /**
     * Create a new message from JSON.
     *
     * @param params the JSON to create the message from.
     */
    public Message(JSONObject params) {
        // Missing JSON keys fall back to 0, an empty string or false, so a message built from
        // partial JSON never carries null flags.
        id = params.optInt("id");
        title = params.optString("title");
        hasLongText = params.optBoolean("hasText");
        hasShortText = params.optBoolean("hasShortText");
        hasAudio = params.optBoolean("hasAudio");
        if (hasAudio) {
            // The audio file is only named here, not downloaded; it follows the same
            // "message-<id>.wav" naming that setAudio uses for the permanent file.
            audio = new File(PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
        }
        hasAttachments = params.optBoolean("hasAttachments");
        attachments = new ArrayList<>();
        // Every message built from JSON is marked as sent, whatever the JSON holds.
        sent = true;
        draft = params.optBoolean("draft");

        // Copy and edit default to true when the keys are absent, matching the no-argument
        // constructor.
        canCopy = params.optBoolean("canCopy", true);
        canEdit = params.optBoolean("canEdit", true);
    }

    /**
     * Create a new instance of a message with all the supplied parameters.
     *
     * @param id             the ID to assign to this object.
     * @param title          the title to assign to this object.
     * @param longMessage    the long message to assign to this object. Can be null.
     * @param shortMessage   the short message to configure with this object. Can be null.
     * @param audio          the File containing the audio for this object. Can be null.
     * @param batchID        the ID of the batch from which this message was applied.
     * @param hasAttachments True if there are attachments for this message.
     * @param sent           True if this message has been sent.
     */
    public Message(final int id, final String title, final String longMessage,
                   final String shortMessage, final File audio,
                   final Integer batchID, final Boolean hasAttachments, final Boolean sent) {
        // The has-text flags come from whether each string is non-empty, and the has-audio flag is
        // true only when audio is non-null. The delegated constructor may point audio at the
        // default file, so it is overwritten just below.
        this(id, title, PLUtil.validateString(longMessage),
                PLUtil.validateString(shortMessage), audio != null,
                hasAttachments, sent);
        this.longMessage = longMessage;
        this.shortMessage = shortMessage;
        this.audio = audio;

        if (audio != null) {
            filePath = audio.getPath();
        }

        // This replaces the list made by the delegated constructor, so attachments always start
        // empty.
        attachments = new ArrayList<>();
        this.sent = sent;
        this.batchID = batchID;
    }

    /**
     * Create an instance of a complete message record.
     *
     * @param id             the ID assigned to this object.
     * @param title          the string title of this object.
     * @param hasLongMessage true if this object has long message text.
     * @param hasShortMessage true if this object has a short message.
     * @param hasAudio       true if this object has audio.
     * @param hasAttachments true if this object has attachments.
     * @param sent           true if this object has been sent.
     */
    public Message(final int id, final String title, final Boolean hasLongMessage,
                   final Boolean hasShortMessage, final Boolean hasAudio,
                   final Boolean hasAttachments, final Boolean sent) {
        this.id = id;
        this.title = title;
        hasLongText = hasLongMessage;
        hasShortText = hasShortMessage;
        this.hasAudio = hasAudio;
        // Unboxing throws if hasAudio is null. Unlike hasAttachments, hasAudio gets no null
        // default.
        if (hasAudio) {
            audio = new File(PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
        }
        this.sent = sent;
        this.hasAttachments = hasAttachments != null ? hasAttachments : false;

        attachments = new ArrayList<>();
    }

    /**
     * Create a new message that is a copy of an existing message.
     *
     * @param copyFrom the Message to copy the content for this new object from.
     */
    public Message(Message copyFrom) {
        id = copyFrom.id;
        title = copyFrom.title;
        hasLongText = copyFrom.hasLongText;
        hasShortText = copyFrom.hasShortText;
        hasAudio = copyFrom.hasAudio;
        hasAttachments = copyFrom.hasAttachments;

        longMessage = copyFrom.longMessage;
        shortMessage = copyFrom.shortMessage;
        filePath = copyFrom.filePath;

        audio = copyFrom.audio;
        // The copy gets its own attachments list, so adding or removing an attachment on either
        // message leaves the other alone.
        attachments = copyFrom.attachments != null ? new ArrayList<>(copyFrom.attachments) : null;
        sent = copyFrom.sent;
        draft = copyFrom.draft;
        canEdit = copyFrom.canEdit;
        canCopy = copyFrom.canCopy;
        batchID = copyFrom.batchID;
    }

    @Override
    public String toString() {
        return String.format("<Message:%s>", id);
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean getCanCopy() {
        return canCopy;
    }

    public boolean getCanEdit() {
        return canEdit;
    }

    public Boolean hasLongText() { return hasLongText; }

    public Boolean hasShortText() {
        return hasShortText;
    }

    public Boolean hasAudio() {
        return hasAudio;
    }

    public Boolean hasAttachments() { return hasAttachments; }

    /**
     * A message is ready to send when it has a title plus at least one of long text, short text or
     * audio. The has-text flags are not consulted here.
     */
    public Boolean isReadyToSend() {
        return (PLUtil.validateString(title)) &&
                ((PLUtil.validateString(longMessage) ||
                        PLUtil.validateString(shortMessage) || hasAudio()));
    }

    /**
     * Check to determine if we have content before sending.
     *
     * @return true if we have some kind of content on this record.
     */
    public Boolean checkContent() {
        // A message that has been sent counts as having audio without checking for the file, since
        // that file may not exist locally yet. Both hasAudio terms unbox, so null flags throw.
        return ((hasLongText && PLUtil.validateString(longMessage))
                || (hasShortText && PLUtil.validateString(shortMessage))
                || (hasAudio && sent)
                || (hasAudio && getAudio() != null && getAudio().exists()));
    }

    /**
     * Determine if this message has sample content for it.
     *
     * @return true if the message has sample content.
     */
    public Boolean checkSampleContent() {
        // The sample file comes from getSampleAudio, so a stored sampleAudioPath counts.
        return ((hasLongText && PLUtil.validateString(sampleText))
                || (hasShortText && PLUtil.validateString(sampleShortText))
                || (hasAudio && getSampleAudio().exists()));
    }

    /**
     * Returns false for a duplicate file and leaves the list unchanged. Duplicates are judged with
     * File.equals, which compares paths.
     */
    public boolean addAttachment(File file) {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }

        if (attachments.contains(file)) {
            return false;
        }
        attachments.add(file);
        hasAttachments = true;
        return true;
    }

    public void removeAttachment(File attachment) {
        // Clears the flag once the last attachment is removed; removing a file that is not in the
        // list still re-checks emptiness.
        attachments.remove(attachment);
        if (attachments.isEmpty()) {
            hasAttachments = false;
        }
    }

    @Override
    public String getFilterString() {
        return title;
    }

    public List<File> getAttachments() {
        return attachments;
    }

    public File getAudio() {
        // Only filePath is stored, so a message loaded from the database rebuilds its file here.
        if (audio == null && filePath != null) {
            audio = new File(filePath);
        }
        return audio;
    }

    public void setAudio(File audio) {
        if (audio != null) {
            hasAudio = true;
            // Only a message with a real id gets its audio moved to "message-<id>.wav". For
            // example, id 42 gives message-42.wav in the app files directory. A message without an
            // id keeps the given file where it is.
            if (id != -1) {
                /*
                 * Move the audio to the message's permanent file.
                 */
                try {
                    File newAudio = new File(
                            PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
                    Files.move(audio, newAudio);
                    this.audio = newAudio;
                } catch (Exception e) {
                    // If the move fails, this.audio keeps its previous value, and the filePath set
                    // below points at that previous file.
                    PLLog.printStackTrace(e);
                }
            } else {
                this.audio = audio;
            }
            filePath = this.audio.getPath();
        } else {
            hasAudio = false;
            filePath = null;
            this.audio = null;
        }
    }

    public void deleteAudio() {
        hasAudio = false;
        // The message must have audio here. filePath is left pointing at the deleted file.
        getAudio().delete();
    }

    public String getFilePath() {
        return filePath;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLongMessage() {
        return longMessage;
    }

    public void setLongMessage(String longMessage) {
        // Text is stored trimmed. The has-text flag is only ever set to true here; clearing the
        // text does not reset it.
        if (longMessage != null) {
            this.longMessage = longMessage.trim();
        } else {
            this.longMessage = longMessage;
        }

        if (PLUtil.validateString(this.longMessage)) {
            hasLongText = true;
        }
    }

    public Boolean getSent() {
        return sent;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public void setShortMessage(String shortMessage) {
        // Same rule as setLongMessage: trimmed, and the flag is only raised, never cleared.
        if (shortMessage != null) {
            this.shortMessage = shortMessage.trim();
        } else {
            this.shortMessage = shortMessage;
        }

        if (PLUtil.validateString(this.shortMessage)) {
            hasShortText = true;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // title must not be null; the column is also declared non-null.
        this.title = title.trim();
    }

    public Integer getBatchID() {
        return batchID;
    }

    public void setBatchID(Integer batchID) {
        this.batchID = batchID;
    }

    public void setHasAttachments(Boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    /*
     * Sample content for this message.
     */

    @DatabaseField
    private String sampleAudioPath;

    public File getSampleAudio() {
        // A stored path takes priority; otherwise the sample file is named from batch and id. For
        // example, batch 7 and id 42 give "sample-7-42.wav". The computed path is then remembered
        // so it is persisted.
        if (sampleAudio == null && PLUtil.validateString(sampleAudioPath)) {
            sampleAudio = new File(sampleAudioPath);
        } else
        if (sampleAudio == null) {
            sampleAudio = new File(PLApplication.getContext().getFilesDir(), "sample-" + batchID + "-" + id + ".wav");
            sampleAudioPath = sampleAudio.getPath();
        }

        return sampleAudio;
    }

    public void setSampleAudio(File sampleAudio) {
        this.sampleAudio = sampleAudio;
        // sampleAudio must not be null.
        this.sampleAudioPath = sampleAudio.getPath();
    }

    @DatabaseField
    private String sampleShortText;

    public String getSampleShortText() {
        return sampleShortText;
    }

    public void setSampleShortText(String sampleShortText) {
        this.sampleShortText = sampleShortText;
    }

    @DatabaseField
    private String sampleText;

    public String getSampleText() {
        return sampleText;
    }

    public void setSampleText(String sampleText) {
        this.sampleText = sampleText;
    }

    /**
     * Not a database column; it is rebuilt from sampleAudioPath on demand.
     */
    private File sampleAudio;
}
