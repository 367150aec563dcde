/*
 * Room row of one named meta value of a run session; the Kotlin property key is stored in the
 * column name.
 */
package be.meltemex.start2run.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * Names are unique within a session, and deleting the session deletes its meta rows.
 */
@Entity(
    tableName = "run_session_meta",
    primaryKeys = ["run_session_started_at", "name"],
    foreignKeys = [ForeignKey(
        entity = RunSessionEntity::class,
        parentColumns = arrayOf("started_at"),
        childColumns = arrayOf("run_session_started_at"),
        onDelete = ForeignKey.CASCADE
    )]
)
data class RunSessionMetaEntity(
    @ColumnInfo(name = "run_session_started_at") val runSessionStartedAt: Long,
    @ColumnInfo(name = "name") val key: String,
    val value: String
)
