package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A batch of messages sent by the signed-in user.
 */
@DatabaseTable(tableName = "SentBatch")
public class SentBatch {

    /**
     * The id is the only stored column and is the primary key.
     */
    @DatabaseField(id = true, columnName = "_id")
    private Integer id;

    public SentBatch() {
    }
}
