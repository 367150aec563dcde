/*
 * Room schema migrations, each stepping the database up by exactly one version, from 1 to 9. Room
 * runs them in ascending order when these objects are passed to the database builder and an older
 * file is opened. After the last step, Room checks the resulting tables against the entity classes
 * in Start2RunDatabase. Every column name, type, nullability, primary key and foreign key written
 * here must therefore match the matching entity exactly. A mismatch stops the database from
 * opening.
 */
package be.meltemex.start2run.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migrations {

    /**
     * Adds a per-session name/value store. The composite key allows one value per name for each
     * session. ON DELETE CASCADE removes these rows when their run_sessions row is deleted.
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("""CREATE TABLE run_session_meta (
                run_session_started_at INTEGER NOT NULL,
                name TEXT NOT NULL,
                value TEXT NOT NULL,
                PRIMARY KEY(run_session_started_at, name),
                FOREIGN KEY(run_session_started_at) REFERENCES run_sessions(started_at) ON UPDATE NO ACTION ON DELETE CASCADE )""")
        }
    }

    val MIGRATION_2_3: Migration = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // SQLite needs a default when adding a NOT NULL column, so existing way points get
            // paused = 0.
            database.execSQL("ALTER TABLE run_session_way_points ADD COLUMN paused INTEGER NOT NULL DEFAULT 0")

            // The key is time alone rather than session plus time. Two raw points with the same
            // timestamp therefore collide even when they belong to different sessions.
            database.execSQL("""CREATE TABLE run_session_raw_way_points (
                run_session_started_at INTEGER NOT NULL, 
                time INTEGER NOT NULL, 
                lat REAL NOT NULL, 
                lon REAL NOT NULL, 
                alt REAL NOT NULL, 
                speed REAL NOT NULL, 
                horizontalAccuracy REAL NOT NULL, 
                verticalAccuracy REAL NOT NULL, 
                bearing REAL NOT NULL, 
                paused INTEGER NOT NULL, 
                PRIMARY KEY(time), 
                
                FOREIGN KEY(run_session_started_at) REFERENCES run_sessions(started_at) ON UPDATE NO ACTION ON DELETE CASCADE )""")
        }
    }

    val MIGRATION_3_4: Migration = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // These columns are nullable TEXT, so existing raw points just get NULL and need no
            // default.
            database.execSQL("ALTER TABLE run_session_raw_way_points ADD COLUMN location_status TEXT")
            database.execSQL("ALTER TABLE run_session_raw_way_points ADD COLUMN location_status_info TEXT")
            database.execSQL("ALTER TABLE run_session_raw_way_points ADD COLUMN location_provider TEXT")
        }
    }

    val MIGRATION_4_5: Migration = object : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Both columns are nullable, so existing sessions get NULL.
            database.execSQL("ALTER TABLE run_sessions ADD COLUMN coach_id INTEGER")
            database.execSQL("ALTER TABLE run_sessions ADD COLUMN country_id INTEGER")
        }
    }

    val MIGRATION_5_6: Migration = object : Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Keyed by device address, so each treadmill has one row holding its most recent
            // connection time.
            database.execSQL("""CREATE TABLE treadmill_history (
                device_address TEXT NOT NULL,
                last_connection_time INTEGER NOT NULL,
                PRIMARY KEY(device_address) )""")
            database.execSQL("""CREATE TABLE supported_bluetooth_devices (
                device_id INTEGER NOT NULL,
                PRIMARY KEY(device_id) )""")
        }
    }

    val MIGRATION_6_7: Migration = object : Migration(6, 7) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Heart rate columns are nullable, so data recorded before this version keeps NULL.
            database.execSQL("ALTER TABLE run_session_way_points ADD COLUMN heart_rate INTEGER")
            database.execSQL("ALTER TABLE run_session_raw_way_points ADD COLUMN heart_rate INTEGER")
            database.execSQL("ALTER TABLE run_sessions ADD COLUMN average_heart_rate REAL")
            database.execSQL("ALTER TABLE run_sessions ADD COLUMN max_heart_rate INTEGER")
        }
    }

    // Rebuilds run_sessions without the country_id column
    val MIGRATION_7_8: Migration = object : Migration(7, 8) {
        // The order matters. Rows are copied before the old table is dropped, or they would be
        // lost. The rename comes last, once the name is free. The new column list must equal
        // RunSessionEntity's fields, with started_at still the primary key, because the child
        // tables reference run_sessions(started_at).
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("CREATE TABLE run_sessions_new (trainingId INTEGER, distance REAL NOT NULL, effective_time INTEGER NOT NULL, average_speed REAL NOT NULL, average_heart_rate REAL, max_heart_rate INTEGER, calories INTEGER NOT NULL, completed INTEGER NOT NULL, started_at INTEGER NOT NULL, ended_at INTEGER NOT NULL, trace TEXT, type TEXT NOT NULL, coach_id INTEGER, PRIMARY KEY(started_at))");
            database.execSQL("INSERT INTO run_sessions_new (trainingId, distance, effective_time, average_speed, average_heart_rate, max_heart_rate, calories, completed, started_at, ended_at, trace, type, coach_id) SELECT trainingId, distance, effective_time, average_speed, average_heart_rate, max_heart_rate, calories, completed, started_at, ended_at, trace, type, coach_id FROM run_sessions");
            database.execSQL("DROP TABLE run_sessions");
            database.execSQL("ALTER TABLE run_sessions_new RENAME TO run_sessions");
        }
    }

    val MIGRATION_8_9: Migration = object : Migration(8, 9) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Stores the active intervals of a session, keyed by when each interval started.
            database.execSQL("""CREATE TABLE run_session_active_time (
                run_session_started_at INTEGER NOT NULL,
                start_time INTEGER NOT NULL,
                end_time INTEGER NOT NULL,
                PRIMARY KEY(run_session_started_at, start_time),
                FOREIGN KEY(run_session_started_at) REFERENCES run_sessions(started_at) ON UPDATE NO ACTION ON DELETE CASCADE )""")
            // One heart rate sample per session per timestamp, together with the distance covered
            // at that moment.
            database.execSQL("""CREATE TABLE run_session_heart_rate (
                run_session_started_at INTEGER NOT NULL,
                heart_rate INTEGER NOT NULL,
                distance REAL NOT NULL,
                time INTEGER NOT NULL,
                PRIMARY KEY(run_session_started_at, time),
                FOREIGN KEY(run_session_started_at) REFERENCES run_sessions(started_at) ON UPDATE NO ACTION ON DELETE CASCADE )""")
            // Holds one min/max range per intensity level for each session.
            database.execSQL("""CREATE TABLE run_session_heart_rate_zone (
                run_session_started_at INTEGER NOT NULL,
                intensity_level TEXT NOT NULL,
                min INTEGER NOT NULL,
                max INTEGER NOT NULL,
                PRIMARY KEY(run_session_started_at, intensity_level),
                FOREIGN KEY(run_session_started_at) REFERENCES run_sessions(started_at) ON UPDATE NO ACTION ON DELETE CASCADE )""")
            // segment_id only has to be unique within a session, because the key pairs it with the
            // session start time.
            database.execSQL("""CREATE TABLE run_session_segment (
                segment_id INTEGER NOT NULL,
                run_session_started_at INTEGER NOT NULL,
                time INTEGER NOT NULL,
                distance REAL NOT NULL,
                intensity_level TEXT NOT NULL,
                PRIMARY KEY(run_session_started_at, segment_id),
                FOREIGN KEY(run_session_started_at) REFERENCES run_sessions(started_at) ON UPDATE NO ACTION ON DELETE CASCADE )""")
        }
    }
}
