/*
 * Stores, changes and removes run-session rows in the run_sessions table, and reads them back with
 * the child rows of seven other tables attached to each session. The four write methods return
 * RxJava Completables that do their work in a database transaction only when subscribed. The read
 * method returns a Flowable that runs one query over run_sessions and then one batched IN query
 * per child table, using the session's started_at value as the join key throughout. The shared
 * state is the database handle, the prepared statements and the converter instance, all set up
 * once in the constructor and reused by every call.
 */
package be.meltemex.start2run.database.dao;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import be.meltemex.start2run.database.Converters;
import be.meltemex.start2run.database.entities.RunSessionActiveTimeEntity;
import be.meltemex.start2run.database.entities.RunSessionEntity;
import be.meltemex.start2run.database.entities.RunSessionHeartRateEntity;
import be.meltemex.start2run.database.entities.RunSessionHeartRateZoneEntity;
import be.meltemex.start2run.database.entities.RunSessionMetaEntity;
import be.meltemex.start2run.database.entities.RunSessionRawWayPointEntity;
import be.meltemex.start2run.database.entities.RunSessionSegmentEntity;
import be.meltemex.start2run.database.entities.RunSessionWayPointEntity;
import be.meltemex.start2run.database.model.RunSessionWithWayPoints;
import be.meltemex.start2run.model.IntensityLevel;
import be.meltemex.start2run.service.model.gps.LocationStatus;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements RunSessionDao on top of a RoomDatabase. Every table access goes through the adapters
 * and shared statements built in the constructor, or through the private relation helpers at the
 * bottom. Those helpers fill lists that getRunSessions later joins into RunSessionWithWayPoints
 * objects.
 */
@SuppressWarnings({"unchecked","deprecation"})
public final class RunSessionDao_Impl implements RunSessionDao {
  // Database handle used for transactions, shared statements and cursor queries. Its table-change
  // tracking is what lets the Flowable from getRunSessions emit again after a write.
  private final RoomDatabase __db;

  // Turns a RunSessionEntity into one INSERT execution. Built once in the constructor and reused
  // by every insert call.
  private final EntityInsertionAdapter<RunSessionEntity> __insertionAdapterOfRunSessionEntity;

  // One converter instance shared by every relation helper. It turns stored text columns back into
  // LocationStatus and IntensityLevel values. The helpers call it even when the column is NULL,
  // passing null straight through.
  private final Converters __converters = new Converters();

  // Turns a RunSessionEntity into one UPDATE keyed by started_at. Nothing binds a separate id, so
  // started_at is the only value that identifies which row changes.
  private final EntityDeletionOrUpdateAdapter<RunSessionEntity> __updateAdapterOfRunSessionEntity;

  // Reusable DELETE by started_at. Callers acquire it, bind parameter 1, run it, then release it
  // so the next call can reuse the compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Reusable DELETE with no parameters that empties run_sessions. Rows in the child tables are not
  // touched by this statement itself.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Wires every adapter and shared statement to the same database handle. None of them compiles
  // SQL here: each createQuery runs only when the adapter or statement is first used.
  public RunSessionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binding positions 1 to 13 must follow the column list in createQuery exactly. Adding or
    // reordering a column means changing both the SQL and every bind index below.
    this.__insertionAdapterOfRunSessionEntity = new EntityInsertionAdapter<RunSessionEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means a constraint clash, for example a second session with the same started_at
        // if that column is the primary key, makes the insert throw. The surrounding transaction
        // is then rolled back, and the Completable reports the error instead of replacing the row.
        return "INSERT OR ABORT INTO `run_sessions` (`trainingId`,`distance`,`effective_time`,`average_speed`,`average_heart_rate`,`max_heart_rate`,`calories`,`completed`,`started_at`,`ended_at`,`trace`,`type`,`coach_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RunSessionEntity value) {
        // Nullable boxed fields get an explicit bindNull, because unboxing a null Integer into
        // bindLong would throw a NullPointerException before the row is written.
        if (value.getTrainingId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getTrainingId());
        }
        // distance and average_speed are primitive floats, so they are widened to double and never
        // bound as NULL.
        stmt.bindDouble(2, value.getDistance());
        stmt.bindLong(3, value.getEffectiveTime());
        stmt.bindDouble(4, value.getAverageSpeed());
        // Average heart rate is a nullable Float stored as REAL. Max heart rate below is a
        // nullable Integer stored as an integer.
        if (value.getAverageHeartRate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getAverageHeartRate());
        }
        if (value.getMaxHeartRate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getMaxHeartRate());
        }
        stmt.bindLong(7, value.getCalories());
        // SQLite has no boolean type, so completed is stored as 1 for true and 0 for false.
        // getRunSessions reads any nonzero value back as true.
        final int _tmp;
        _tmp = value.getCompleted() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        // started_at is the key that links every child table to its session. It must be set before
        // insert, because every child lookup in getRunSessions matches on it.
        stmt.bindLong(9, value.getStartedAt());
        stmt.bindLong(10, value.getEndedAt());
        // The entity's traceUrl property is written to the column named trace. The read path maps
        // it back from trace by name.
        if (value.getTraceUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTraceUrl());
        }
        if (value.getType() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getType());
        }
        if (value.getCoachId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getCoachId());
        }
      }
    };
    // Same 13 bindings as the insert adapter in the same order, plus a 14th for the WHERE clause.
    // The adapter's handle method runs the statement once per entity passed in.
    this.__updateAdapterOfRunSessionEntity = new EntityDeletionOrUpdateAdapter<RunSessionEntity>(__db) {
      @Override
      public String createQuery() {
        // The row to change is the one whose started_at equals the entity's own started_at. If no
        // row matches, the statement changes nothing and raises no error. OR ABORT makes a
        // constraint clash throw instead of being skipped.
        return "UPDATE OR ABORT `run_sessions` SET `trainingId` = ?,`distance` = ?,`effective_time` = ?,`average_speed` = ?,`average_heart_rate` = ?,`max_heart_rate` = ?,`calories` = ?,`completed` = ?,`started_at` = ?,`ended_at` = ?,`trace` = ?,`type` = ?,`coach_id` = ? WHERE `started_at` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RunSessionEntity value) {
        if (value.getTrainingId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getTrainingId());
        }
        stmt.bindDouble(2, value.getDistance());
        stmt.bindLong(3, value.getEffectiveTime());
        stmt.bindDouble(4, value.getAverageSpeed());
        if (value.getAverageHeartRate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getAverageHeartRate());
        }
        if (value.getMaxHeartRate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getMaxHeartRate());
        }
        stmt.bindLong(7, value.getCalories());
        final int _tmp;
        _tmp = value.getCompleted() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindLong(9, value.getStartedAt());
        stmt.bindLong(10, value.getEndedAt());
        if (value.getTraceUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTraceUrl());
        }
        if (value.getType() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getType());
        }
        if (value.getCoachId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getCoachId());
        }
        // Parameter 14 binds the same started_at as parameter 9. So SET started_at always writes
        // back the value it matched on, and a session's start time cannot be moved with this
        // method.
        stmt.bindLong(14, value.getStartedAt());
      }
    };
    // The SQL is lower-case hand-written text rather than a backticked column list. Only parameter
    // 1, the session's started_at, is bound per use.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from run_sessions where started_at = ?";
        return _query;
      }
    };
    // No parameters to bind. The same compiled statement serves every deleteAll call once
    // acquired.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from run_sessions";
        return _query;
      }
    };
  }

  // Nothing touches the database when this is called. The callable runs on subscription, and again
  // on each new subscription, so subscribing twice tries to insert the same row twice.
  @Override
  public Completable insert(final RunSessionEntity runSession) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The transaction lets a failed insert roll back and keeps the write atomic. Any exception
        // thrown inside propagates out of call and becomes the Completable's onError.
        __db.beginTransaction();
        try {
          __insertionAdapterOfRunSessionEntity.insert(runSession);
          // Marking success must be the last step inside try. If insert throws first,
          // endTransaction in finally sees an unmarked transaction and rolls it back.
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
        }
        return null;
      }
    });
  }

  // Deferred like insert: the UPDATE runs only when the returned Completable is subscribed.
  @Override
  public Completable update(final RunSessionEntity runSession) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows changed, which is dropped here. Updating a session
          // that does not exist therefore completes normally, with no signal to the caller.
          __updateAdapterOfRunSessionEntity.handle(runSession);
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
        }
        return null;
      }
    });
  }

  // Deferred until subscription. The started_at value is captured when the method is called and
  // used unchanged on every subscription.
  @Override
  public Completable delete(final long runSessionStartedAt) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // acquire hands out the shared compiled statement. The parameter is bound before the
        // transaction opens, and release in finally returns the statement even when the delete
        // throws, so later calls are not blocked.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        _stmt.bindLong(1, runSessionStartedAt);
        __db.beginTransaction();
        try {
          // Removes every run_sessions row with this started_at. A value that matches nothing
          // deletes zero rows and still completes normally.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
          __preparedStmtOfDelete.release(_stmt);
        }
        return null;
      }
    });
  }

  // Deferred until subscription, like the other writes, and run inside its own transaction.
  @Override
  public Completable deleteAll() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // No bind step is needed because the SQL has no placeholders. The statement is still
        // acquired and released so other users of the shared statement are not disturbed.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
        return null;
      }
    });
  }

  // Emits the full list of sessions with their children, and again whenever any of the eight
  // listed tables changes. Each emission reruns both passes and all seven child queries from
  // scratch.
  @Override
  public Flowable<List<RunSessionWithWayPoints>> getRunSessions() {
    // The query is acquired once per getRunSessions call and reused for every emission of the
    // Flowable. It goes back to the pool only in the callable's finalize below.
    final String _sql = "select * from run_sessions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Any write to one of these eight tables triggers a new emission. A table used by the child
    // helpers but left off this list would leave the stream showing stale children. The false
    // argument means the reads run without a surrounding transaction.
    return RxRoom.createFlowable(__db, false, new String[]{"run_session_way_points",
        "run_session_meta","run_session_raw_way_points","run_session_active_time","run_session_heart_rate","run_session_heart_rate_zone","run_session_segment","run_sessions"}, new Callable<List<RunSessionWithWayPoints>>() {
      @Override
      public List<RunSessionWithWayPoints> call() throws Exception {
        // The true flag lets DBUtil copy the cursor into memory when needed. This cursor is walked
        // twice, once to collect keys and once to build results, and the copy keeps that second
        // walk possible.
        final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
          // Column positions are looked up by name once, before any row is read. A missing column
          // throws here instead of giving wrong data later.
          final int _cursorIndexOfTrainingId = CursorUtil.getColumnIndexOrThrow(_cursor, "trainingId");
          final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
          final int _cursorIndexOfEffectiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "effective_time");
          final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "average_speed");
          final int _cursorIndexOfAverageHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "average_heart_rate");
          final int _cursorIndexOfMaxHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "max_heart_rate");
          final int _cursorIndexOfCalories = CursorUtil.getColumnIndexOrThrow(_cursor, "calories");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at");
          final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at");
          final int _cursorIndexOfTraceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "trace");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfCoachId = CursorUtil.getColumnIndexOrThrow(_cursor, "coach_id");
          // One map per child relation, keyed by started_at, each holding the list that will
          // receive that session's child rows. The key set is the same in all seven maps.
          final LongSparseArray<ArrayList<RunSessionWayPointEntity>> _collectionRunSessionWayPoints = new LongSparseArray<ArrayList<RunSessionWayPointEntity>>();
          final LongSparseArray<ArrayList<RunSessionMetaEntity>> _collectionMeta = new LongSparseArray<ArrayList<RunSessionMetaEntity>>();
          final LongSparseArray<ArrayList<RunSessionRawWayPointEntity>> _collectionRawWayPoints = new LongSparseArray<ArrayList<RunSessionRawWayPointEntity>>();
          final LongSparseArray<ArrayList<RunSessionActiveTimeEntity>> _collectionActiveTimes = new LongSparseArray<ArrayList<RunSessionActiveTimeEntity>>();
          final LongSparseArray<ArrayList<RunSessionHeartRateEntity>> _collectionHeartRates = new LongSparseArray<ArrayList<RunSessionHeartRateEntity>>();
          final LongSparseArray<ArrayList<RunSessionHeartRateZoneEntity>> _collectionHeartRateZones = new LongSparseArray<ArrayList<RunSessionHeartRateZoneEntity>>();
          final LongSparseArray<ArrayList<RunSessionSegmentEntity>> _collectionSegments = new LongSparseArray<ArrayList<RunSessionSegmentEntity>>();
          // First pass: register every session's started_at in each map with an empty list. Two
          // sessions sharing a started_at would end up sharing one list in each map.
          while(_cursor.moveToNext()) {
            // The same started_at value is read again for each of the seven maps. All seven keys
            // are equal for a given row.
            final long _tmpKey = _cursor.getLong(_cursorIndexOfStartedAt);
            ArrayList<RunSessionWayPointEntity> _tmpRunSessionWayPointsCollection = _collectionRunSessionWayPoints.get(_tmpKey);
            if (_tmpRunSessionWayPointsCollection == null) {
              _tmpRunSessionWayPointsCollection = new ArrayList<RunSessionWayPointEntity>();
              _collectionRunSessionWayPoints.put(_tmpKey, _tmpRunSessionWayPointsCollection);
            }
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfStartedAt);
            ArrayList<RunSessionMetaEntity> _tmpMetaCollection = _collectionMeta.get(_tmpKey_1);
            if (_tmpMetaCollection == null) {
              _tmpMetaCollection = new ArrayList<RunSessionMetaEntity>();
              _collectionMeta.put(_tmpKey_1, _tmpMetaCollection);
            }
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfStartedAt);
            ArrayList<RunSessionRawWayPointEntity> _tmpRawWayPointsCollection = _collectionRawWayPoints.get(_tmpKey_2);
            if (_tmpRawWayPointsCollection == null) {
              _tmpRawWayPointsCollection = new ArrayList<RunSessionRawWayPointEntity>();
              _collectionRawWayPoints.put(_tmpKey_2, _tmpRawWayPointsCollection);
            }
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfStartedAt);
            ArrayList<RunSessionActiveTimeEntity> _tmpActiveTimesCollection = _collectionActiveTimes.get(_tmpKey_3);
            if (_tmpActiveTimesCollection == null) {
              _tmpActiveTimesCollection = new ArrayList<RunSessionActiveTimeEntity>();
              _collectionActiveTimes.put(_tmpKey_3, _tmpActiveTimesCollection);
            }
            final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfStartedAt);
            ArrayList<RunSessionHeartRateEntity> _tmpHeartRatesCollection = _collectionHeartRates.get(_tmpKey_4);
            if (_tmpHeartRatesCollection == null) {
              _tmpHeartRatesCollection = new ArrayList<RunSessionHeartRateEntity>();
              _collectionHeartRates.put(_tmpKey_4, _tmpHeartRatesCollection);
            }
            final long _tmpKey_5 = _cursor.getLong(_cursorIndexOfStartedAt);
            ArrayList<RunSessionHeartRateZoneEntity> _tmpHeartRateZonesCollection = _collectionHeartRateZones.get(_tmpKey_5);
            if (_tmpHeartRateZonesCollection == null) {
              _tmpHeartRateZonesCollection = new ArrayList<RunSessionHeartRateZoneEntity>();
              _collectionHeartRateZones.put(_tmpKey_5, _tmpHeartRateZonesCollection);
            }
            final long _tmpKey_6 = _cursor.getLong(_cursorIndexOfStartedAt);
            ArrayList<RunSessionSegmentEntity> _tmpSegmentsCollection = _collectionSegments.get(_tmpKey_6);
            if (_tmpSegmentsCollection == null) {
              _tmpSegmentsCollection = new ArrayList<RunSessionSegmentEntity>();
              _collectionSegments.put(_tmpKey_6, _tmpSegmentsCollection);
            }
          }
          // Rewinds to just before the first row, so the moveToNext loop below starts again at row
          // 0 for the second pass.
          _cursor.moveToPosition(-1);
          // Each helper runs its own SELECT ... IN over the collected keys and appends child rows
          // into the lists already in the map. The lists are changed in place, so the second pass
          // picks them up without another lookup step.
          __fetchRelationshiprunSessionWayPointsAsbeMeltemexStart2runDatabaseEntitiesRunSessionWayPointEntity(_collectionRunSessionWayPoints);
          __fetchRelationshiprunSessionMetaAsbeMeltemexStart2runDatabaseEntitiesRunSessionMetaEntity(_collectionMeta);
          __fetchRelationshiprunSessionRawWayPointsAsbeMeltemexStart2runDatabaseEntitiesRunSessionRawWayPointEntity(_collectionRawWayPoints);
          __fetchRelationshiprunSessionActiveTimeAsbeMeltemexStart2runDatabaseEntitiesRunSessionActiveTimeEntity(_collectionActiveTimes);
          __fetchRelationshiprunSessionHeartRateAsbeMeltemexStart2runDatabaseEntitiesRunSessionHeartRateEntity(_collectionHeartRates);
          __fetchRelationshiprunSessionHeartRateZoneAsbeMeltemexStart2runDatabaseEntitiesRunSessionHeartRateZoneEntity(_collectionHeartRateZones);
          __fetchRelationshiprunSessionSegmentAsbeMeltemexStart2runDatabaseEntitiesRunSessionSegmentEntity(_collectionSegments);
          // Capacity equals the row count, because the second pass adds exactly one result per
          // cursor row.
          final List<RunSessionWithWayPoints> _result = new ArrayList<RunSessionWithWayPoints>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RunSessionEntity _item;
            // The entity is null only when all 13 columns are NULL, for example on a row from an
            // outer join with no match. Any row with at least one non-NULL column produces an
            // entity, even when other columns are NULL.
            if (! (_cursor.isNull(_cursorIndexOfTrainingId) && _cursor.isNull(_cursorIndexOfDistance) && _cursor.isNull(_cursorIndexOfEffectiveTime) && _cursor.isNull(_cursorIndexOfAverageSpeed) && _cursor.isNull(_cursorIndexOfAverageHeartRate) && _cursor.isNull(_cursorIndexOfMaxHeartRate) && _cursor.isNull(_cursorIndexOfCalories) && _cursor.isNull(_cursorIndexOfCompleted) && _cursor.isNull(_cursorIndexOfStartedAt) && _cursor.isNull(_cursorIndexOfEndedAt) && _cursor.isNull(_cursorIndexOfTraceUrl) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfCoachId))) {
              final Integer _tmpTrainingId;
              // Nullable INTEGER columns are checked with isNull first. Otherwise getInt would
              // turn a NULL into a number and lose the difference between absent and zero.
              if (_cursor.isNull(_cursorIndexOfTrainingId)) {
                _tmpTrainingId = null;
              } else {
                _tmpTrainingId = _cursor.getInt(_cursorIndexOfTrainingId);
              }
              final float _tmpDistance;
              _tmpDistance = _cursor.getFloat(_cursorIndexOfDistance);
              final long _tmpEffectiveTime;
              _tmpEffectiveTime = _cursor.getLong(_cursorIndexOfEffectiveTime);
              final float _tmpAverageSpeed;
              _tmpAverageSpeed = _cursor.getFloat(_cursorIndexOfAverageSpeed);
              final Float _tmpAverageHeartRate;
              if (_cursor.isNull(_cursorIndexOfAverageHeartRate)) {
                _tmpAverageHeartRate = null;
              } else {
                _tmpAverageHeartRate = _cursor.getFloat(_cursorIndexOfAverageHeartRate);
              }
              final Integer _tmpMaxHeartRate;
              if (_cursor.isNull(_cursorIndexOfMaxHeartRate)) {
                _tmpMaxHeartRate = null;
              } else {
                _tmpMaxHeartRate = _cursor.getInt(_cursorIndexOfMaxHeartRate);
              }
              final int _tmpCalories;
              _tmpCalories = _cursor.getInt(_cursorIndexOfCalories);
              final boolean _tmpCompleted;
              final int _tmp;
              // Reverses the 1/0 encoding used on write: 0 gives false and any other integer gives
              // true, so a stored 2 also reads as completed.
              _tmp = _cursor.getInt(_cursorIndexOfCompleted);
              _tmpCompleted = _tmp != 0;
              final long _tmpStartedAt;
              _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
              final long _tmpEndedAt;
              _tmpEndedAt = _cursor.getLong(_cursorIndexOfEndedAt);
              final String _tmpTraceUrl;
              if (_cursor.isNull(_cursorIndexOfTraceUrl)) {
                _tmpTraceUrl = null;
              } else {
                _tmpTraceUrl = _cursor.getString(_cursorIndexOfTraceUrl);
              }
              final String _tmpType;
              if (_cursor.isNull(_cursorIndexOfType)) {
                _tmpType = null;
              } else {
                _tmpType = _cursor.getString(_cursorIndexOfType);
              }
              final Integer _tmpCoachId;
              if (_cursor.isNull(_cursorIndexOfCoachId)) {
                _tmpCoachId = null;
              } else {
                _tmpCoachId = _cursor.getInt(_cursorIndexOfCoachId);
              }
              // Arguments follow the entity constructor's parameter order, which is different from
              // the order the columns are named in the cursor lookups. Changing the constructor
              // means changing this call too.
              _item = new RunSessionEntity(_tmpTrainingId,_tmpDistance,_tmpEffectiveTime,_tmpAverageSpeed,_tmpAverageHeartRate,_tmpMaxHeartRate,_tmpCalories,_tmpCompleted,_tmpStartedAt,_tmpEndedAt,_tmpTraceUrl,_tmpType,_tmpCoachId);
            } else {
              _item = null;
            }
            // Second pass: fetch the list filled for this row's started_at. The empty-list
            // fallback means the result never holds a null child list, even if a key is missing.
            final ArrayList<RunSessionWayPointEntity> _tmpWayPointsCollection = _collectionRunSessionWayPoints.get(_cursor.getLong(_cursorIndexOfStartedAt));
            ArrayList<RunSessionWayPointEntity> _tmpWayPoints = _tmpWayPointsCollection;
            if (_tmpWayPoints == null) {
              _tmpWayPoints = new ArrayList<RunSessionWayPointEntity>();
            }
            // Meta, raw way points, active times, heart rates, zones and segments below repeat the
            // same lookup with the same key. Each wrapper therefore gets lists that belong to the
            // same session.
            final ArrayList<RunSessionMetaEntity> _tmpMetaCollection_1 = _collectionMeta.get(_cursor.getLong(_cursorIndexOfStartedAt));
            ArrayList<RunSessionMetaEntity> _tmpMeta = _tmpMetaCollection_1;
            if (_tmpMeta == null) {
              _tmpMeta = new ArrayList<RunSessionMetaEntity>();
            }
            final ArrayList<RunSessionRawWayPointEntity> _tmpRawWayPointsCollection_1 = _collectionRawWayPoints.get(_cursor.getLong(_cursorIndexOfStartedAt));
            ArrayList<RunSessionRawWayPointEntity> _tmpRawWayPoints = _tmpRawWayPointsCollection_1;
            if (_tmpRawWayPoints == null) {
              _tmpRawWayPoints = new ArrayList<RunSessionRawWayPointEntity>();
            }
            final ArrayList<RunSessionActiveTimeEntity> _tmpActiveTimesCollection_1 = _collectionActiveTimes.get(_cursor.getLong(_cursorIndexOfStartedAt));
            ArrayList<RunSessionActiveTimeEntity> _tmpActiveTimes = _tmpActiveTimesCollection_1;
            if (_tmpActiveTimes == null) {
              _tmpActiveTimes = new ArrayList<RunSessionActiveTimeEntity>();
            }
            final ArrayList<RunSessionHeartRateEntity> _tmpHeartRatesCollection_1 = _collectionHeartRates.get(_cursor.getLong(_cursorIndexOfStartedAt));
            ArrayList<RunSessionHeartRateEntity> _tmpHeartRates = _tmpHeartRatesCollection_1;
            if (_tmpHeartRates == null) {
              _tmpHeartRates = new ArrayList<RunSessionHeartRateEntity>();
            }
            final ArrayList<RunSessionHeartRateZoneEntity> _tmpHeartRateZonesCollection_1 = _collectionHeartRateZones.get(_cursor.getLong(_cursorIndexOfStartedAt));
            ArrayList<RunSessionHeartRateZoneEntity> _tmpHeartRateZones = _tmpHeartRateZonesCollection_1;
            if (_tmpHeartRateZones == null) {
              _tmpHeartRateZones = new ArrayList<RunSessionHeartRateZoneEntity>();
            }
            final ArrayList<RunSessionSegmentEntity> _tmpSegmentsCollection_1 = _collectionSegments.get(_cursor.getLong(_cursorIndexOfStartedAt));
            ArrayList<RunSessionSegmentEntity> _tmpSegments = _tmpSegmentsCollection_1;
            if (_tmpSegments == null) {
              _tmpSegments = new ArrayList<RunSessionSegmentEntity>();
            }
            // Wrapper argument order is session, way points, meta, raw way points, active times,
            // heart rates, zones, segments. This must match the RunSessionWithWayPoints
            // constructor.
            _result.add(new RunSessionWithWayPoints(_item,_tmpWayPoints,_tmpMeta,_tmpRawWayPoints,_tmpActiveTimes,_tmpHeartRates,_tmpHeartRateZones,_tmpSegments));
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a child query or an entity constructor
          // throws partway through.
          _cursor.close();
        }
      }

      // Returns the pooled query when the callable is garbage-collected. Until then the statement
      // stays held by this stream.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reports no converter classes that must be supplied from outside. The Converters field above is
  // created directly with new instead.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills each list in the map with the way-point rows whose run_session_started_at equals that
  // list's key. It returns nothing, because results go into the caller's lists in place.
  private void __fetchRelationshiprunSessionWayPointsAsbeMeltemexStart2runDatabaseEntitiesRunSessionWayPointEntity(
      final LongSparseArray<ArrayList<RunSessionWayPointEntity>> _map) {
    // With no sessions there is no key to put in IN (), so no query is run and the lists stay as
    // they were.
    if(_map.isEmpty()) {
      return;
    }
    // SQLite caps the number of bound parameters per statement, so an oversized key set is split
    // into chunks of at most MAX_BIND_PARAMETER_CNT (999). For example, 2100 keys run as 999, 999
    // and then 102. The chunk maps hold the caller's own list objects, so rows added for a chunk
    // land in the original map.
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<RunSessionWayPointEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionWayPointEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is handed to this same method. Its size equals the limit, so the recursive
        // call takes the single-query branch instead of splitting again. A fresh map then starts
        // the next chunk.
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiprunSessionWayPointsAsbeMeltemexStart2runDatabaseEntitiesRunSessionWayPointEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionWayPointEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the last, partly filled chunk, such as the final 102 keys in the 2100 example. If
      // the key count is an exact multiple of the limit, this is zero and no extra query runs.
      if(_tmpIndex > 0) {
        __fetchRelationshiprunSessionWayPointsAsbeMeltemexStart2runDatabaseEntitiesRunSessionWayPointEntity(_tmpInnerMap);
      }
      return;
    }
    // Builds SELECT ... IN (?,?,...) with one placeholder per key. For three sessions the clause
    // is IN (?,?,?).
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `run_session_started_at`,`lat`,`lon`,`alt`,`time`,`speed`,`kcal`,`distance`,`timePassed`,`paused`,`heart_rate` FROM `run_session_way_points` WHERE `run_session_started_at` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The only parameters are the keys, so the argument count equals the key count. This size is
    // what the pooled RoomSQLiteQuery is acquired with.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    // SQLite bind positions start at 1. Keys are bound in the LongSparseArray's own ascending key
    // order, which has no effect on the result because rows are matched by key afterwards.
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // No copy is requested because this cursor is read once, front to back.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 instead of throwing when the key column is absent. The method
      // then returns with the lists left empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "run_session_started_at");
      if(_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfRunSessionStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "run_session_started_at");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
      final int _cursorIndexOfAlt = CursorUtil.getColumnIndexOrThrow(_cursor, "alt");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfKcal = CursorUtil.getColumnIndexOrThrow(_cursor, "kcal");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfTimePassed = CursorUtil.getColumnIndexOrThrow(_cursor, "timePassed");
      final int _cursorIndexOfPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "paused");
      final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heart_rate");
      // Each returned row is appended to its session's list in the order SQLite yields rows. The
      // query has no ORDER BY, so the way-point order inside a list is not set by this code.
      while(_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<RunSessionWayPointEntity> _tmpRelation = _map.get(_tmpKey);
        // Rows are added only when their key is still in the map being filled. In a chunked call
        // this map holds just that chunk's keys.
        if (_tmpRelation != null) {
          final RunSessionWayPointEntity _item_1;
          final long _tmpRunSessionStartedAt;
          _tmpRunSessionStartedAt = _cursor.getLong(_cursorIndexOfRunSessionStartedAt);
          final double _tmpLat;
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
          final double _tmpLon;
          _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
          final double _tmpAlt;
          _tmpAlt = _cursor.getDouble(_cursorIndexOfAlt);
          final long _tmpTime;
          _tmpTime = _cursor.getLong(_cursorIndexOfTime);
          final float _tmpSpeed;
          _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
          final int _tmpKcal;
          _tmpKcal = _cursor.getInt(_cursorIndexOfKcal);
          final int _tmpDistance;
          // distance is read as an int here, while run_sessions stores distance as a float and
          // heart-rate rows read it as a double. A fractional value stored in this table would be
          // cut to a whole number.
          _tmpDistance = _cursor.getInt(_cursorIndexOfDistance);
          final long _tmpTimePassed;
          _tmpTimePassed = _cursor.getLong(_cursorIndexOfTimePassed);
          final boolean _tmpPaused;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfPaused);
          // paused uses the same 0/1 encoding as completed: any nonzero value means paused.
          _tmpPaused = _tmp != 0;
          final Integer _tmpHeartRate;
          // heart_rate is nullable for way points, so a point recorded with no heart-rate reading
          // keeps null instead of 0.
          if (_cursor.isNull(_cursorIndexOfHeartRate)) {
            _tmpHeartRate = null;
          } else {
            _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
          }
          // Argument order follows the entity constructor: key, lat, lon, alt, time, speed, kcal,
          // distance, timePassed, paused, heartRate.
          _item_1 = new RunSessionWayPointEntity(_tmpRunSessionStartedAt,_tmpLat,_tmpLon,_tmpAlt,_tmpTime,_tmpSpeed,_tmpKcal,_tmpDistance,_tmpTimePassed,_tmpPaused,_tmpHeartRate);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Same empty check, chunking and IN-query steps as the way-point helper, applied to
  // run_session_meta. Each session's list collects its name/value pairs.
  private void __fetchRelationshiprunSessionMetaAsbeMeltemexStart2runDatabaseEntitiesRunSessionMetaEntity(
      final LongSparseArray<ArrayList<RunSessionMetaEntity>> _map) {
    if(_map.isEmpty()) {
      return;
    }
    // Identical chunk loop. Each chunk call adds meta rows into the shared lists, so the result
    // does not depend on how many chunks there were.
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<RunSessionMetaEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionMetaEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiprunSessionMetaAsbeMeltemexStart2runDatabaseEntitiesRunSessionMetaEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionMetaEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshiprunSessionMetaAsbeMeltemexStart2runDatabaseEntitiesRunSessionMetaEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Only three columns: the session key plus a name and a value string. A session can have any
    // number of meta rows, including several with the same name, and all of them are kept.
    _stringBuilder.append("SELECT `run_session_started_at`,`name`,`value` FROM `run_session_meta` WHERE `run_session_started_at` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // A missing key column gives -1 and an early return, leaving every meta list empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "run_session_started_at");
      if(_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfRunSessionStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "run_session_started_at");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      while(_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<RunSessionMetaEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final RunSessionMetaEntity _item_1;
          final long _tmpRunSessionStartedAt;
          _tmpRunSessionStartedAt = _cursor.getLong(_cursorIndexOfRunSessionStartedAt);
          final String _tmpName;
          // Both name and value may be NULL, and each is kept as null in the entity instead of
          // being turned into an empty string.
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpValue;
          if (_cursor.isNull(_cursorIndexOfValue)) {
            _tmpValue = null;
          } else {
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
          }
          _item_1 = new RunSessionMetaEntity(_tmpRunSessionStartedAt,_tmpName,_tmpValue);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills raw way-point lists by the same chunked IN-query steps. These rows carry the location
  // fix data such as accuracy, bearing, status and provider, next to position and speed.
  private void __fetchRelationshiprunSessionRawWayPointsAsbeMeltemexStart2runDatabaseEntitiesRunSessionRawWayPointEntity(
      final LongSparseArray<ArrayList<RunSessionRawWayPointEntity>> _map) {
    if(_map.isEmpty()) {
      return;
    }
    // Same chunk size limit and same recursion into a single full chunk as the other relation
    // helpers.
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<RunSessionRawWayPointEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionRawWayPointEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiprunSessionRawWayPointsAsbeMeltemexStart2runDatabaseEntitiesRunSessionRawWayPointEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionRawWayPointEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshiprunSessionRawWayPointsAsbeMeltemexStart2runDatabaseEntitiesRunSessionRawWayPointEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Fourteen columns are selected. The cursor lookups below find them by name, so the order in
    // this SELECT list does not have to match the constructor.
    _stringBuilder.append("SELECT `run_session_started_at`,`time`,`lat`,`lon`,`alt`,`speed`,`horizontalAccuracy`,`verticalAccuracy`,`bearing`,`paused`,`location_status`,`location_status_info`,`location_provider`,`heart_rate` FROM `run_session_raw_way_points` WHERE `run_session_started_at` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "run_session_started_at");
      if(_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfRunSessionStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "run_session_started_at");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
      final int _cursorIndexOfAlt = CursorUtil.getColumnIndexOrThrow(_cursor, "alt");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalAccuracy");
      final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalAccuracy");
      final int _cursorIndexOfBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "bearing");
      final int _cursorIndexOfPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "paused");
      final int _cursorIndexOfLocationStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "location_status");
      final int _cursorIndexOfLocationStatusInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "location_status_info");
      final int _cursorIndexOfLocationProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "location_provider");
      final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heart_rate");
      while(_cursor.moveToNext()) {
        // Rows are grouped by their run_session_started_at value, and the order within a session
        // follows the order SQLite returns rows.
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<RunSessionRawWayPointEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final RunSessionRawWayPointEntity _item_1;
          final long _tmpRunSessionStartedAt;
          _tmpRunSessionStartedAt = _cursor.getLong(_cursorIndexOfRunSessionStartedAt);
          final long _tmpTime;
          _tmpTime = _cursor.getLong(_cursorIndexOfTime);
          final double _tmpLat;
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
          final double _tmpLon;
          _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
          final double _tmpAlt;
          _tmpAlt = _cursor.getDouble(_cursorIndexOfAlt);
          final float _tmpSpeed;
          _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
          final float _tmpHorizontalAccuracy;
          _tmpHorizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
          final float _tmpVerticalAccuracy;
          _tmpVerticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
          final float _tmpBearing;
          _tmpBearing = _cursor.getFloat(_cursorIndexOfBearing);
          final boolean _tmpPaused;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfPaused);
          // A nonzero paused value marks the fix as taken while the session was paused.
          _tmpPaused = _tmp != 0;
          // location_status is stored as text and turned into a LocationStatus by the shared
          // converter. A NULL column reaches the converter as null, and what that yields depends
          // on stringToLocationStatus.
          final LocationStatus _tmpLocationStatus;
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfLocationStatus)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfLocationStatus);
          }
          _tmpLocationStatus = __converters.stringToLocationStatus(_tmp_1);
          final String _tmpLocationStatusInfo;
          // Status info and provider are free-text and nullable, and are copied as is.
          if (_cursor.isNull(_cursorIndexOfLocationStatusInfo)) {
            _tmpLocationStatusInfo = null;
          } else {
            _tmpLocationStatusInfo = _cursor.getString(_cursorIndexOfLocationStatusInfo);
          }
          final String _tmpLocationProvider;
          if (_cursor.isNull(_cursorIndexOfLocationProvider)) {
            _tmpLocationProvider = null;
          } else {
            _tmpLocationProvider = _cursor.getString(_cursorIndexOfLocationProvider);
          }
          // Heart rate is optional on raw points too, kept as null when no reading was stored.
          final Integer _tmpHeartRate;
          if (_cursor.isNull(_cursorIndexOfHeartRate)) {
            _tmpHeartRate = null;
          } else {
            _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
          }
          // Argument order: key, time, lat, lon, alt, speed, horizontal and vertical accuracy,
          // bearing, paused, status, status info, provider, heart rate.
          _item_1 = new RunSessionRawWayPointEntity(_tmpRunSessionStartedAt,_tmpTime,_tmpLat,_tmpLon,_tmpAlt,_tmpSpeed,_tmpHorizontalAccuracy,_tmpVerticalAccuracy,_tmpBearing,_tmpPaused,_tmpLocationStatus,_tmpLocationStatusInfo,_tmpLocationProvider,_tmpHeartRate);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills each session's list of active-time intervals using the same chunked IN-query steps as
  // the helpers above.
  private void __fetchRelationshiprunSessionActiveTimeAsbeMeltemexStart2runDatabaseEntitiesRunSessionActiveTimeEntity(
      final LongSparseArray<ArrayList<RunSessionActiveTimeEntity>> _map) {
    if(_map.isEmpty()) {
      return;
    }
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<RunSessionActiveTimeEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionActiveTimeEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiprunSessionActiveTimeAsbeMeltemexStart2runDatabaseEntitiesRunSessionActiveTimeEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionActiveTimeEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshiprunSessionActiveTimeAsbeMeltemexStart2runDatabaseEntitiesRunSessionActiveTimeEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Each row is one interval with a start_time and an end_time, both read as long. The query
    // does not sort them.
    _stringBuilder.append("SELECT `run_session_started_at`,`start_time`,`end_time` FROM `run_session_active_time` WHERE `run_session_started_at` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "run_session_started_at");
      if(_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfRunSessionStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "run_session_started_at");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      while(_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<RunSessionActiveTimeEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final RunSessionActiveTimeEntity _item_1;
          final long _tmpRunSessionStartedAt;
          _tmpRunSessionStartedAt = _cursor.getLong(_cursorIndexOfRunSessionStartedAt);
          final long _tmpStartTime;
          // start_time and end_time are taken as stored. Nothing here checks that start comes
          // before end or that intervals do not overlap.
          _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
          final long _tmpEndTime;
          _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
          _item_1 = new RunSessionActiveTimeEntity(_tmpRunSessionStartedAt,_tmpStartTime,_tmpEndTime);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills each session's heart-rate sample list using the same chunked IN-query steps.
  private void __fetchRelationshiprunSessionHeartRateAsbeMeltemexStart2runDatabaseEntitiesRunSessionHeartRateEntity(
      final LongSparseArray<ArrayList<RunSessionHeartRateEntity>> _map) {
    if(_map.isEmpty()) {
      return;
    }
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<RunSessionHeartRateEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionHeartRateEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiprunSessionHeartRateAsbeMeltemexStart2runDatabaseEntitiesRunSessionHeartRateEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionHeartRateEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshiprunSessionHeartRateAsbeMeltemexStart2runDatabaseEntitiesRunSessionHeartRateEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Samples carry a heart rate together with the distance and time at which it was taken.
    _stringBuilder.append("SELECT `run_session_started_at`,`heart_rate`,`distance`,`time` FROM `run_session_heart_rate` WHERE `run_session_started_at` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "run_session_started_at");
      if(_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfRunSessionStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "run_session_started_at");
      final int _cursorIndexOfHeartRate = CursorUtil.getColumnIndexOrThrow(_cursor, "heart_rate");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      while(_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<RunSessionHeartRateEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final RunSessionHeartRateEntity _item_1;
          final long _tmpRunSessionStartedAt;
          _tmpRunSessionStartedAt = _cursor.getLong(_cursorIndexOfRunSessionStartedAt);
          final int _tmpHeartRate;
          // Unlike on way points, heart_rate here is read as a plain int with no null check, so
          // this entity's field is not nullable.
          _tmpHeartRate = _cursor.getInt(_cursorIndexOfHeartRate);
          final double _tmpDistance;
          // distance is read as a double for heart-rate samples, a different type from the int
          // used for way points.
          _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
          final long _tmpTime;
          _tmpTime = _cursor.getLong(_cursorIndexOfTime);
          _item_1 = new RunSessionHeartRateEntity(_tmpRunSessionStartedAt,_tmpHeartRate,_tmpDistance,_tmpTime);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills each session's heart-rate zone list using the same chunked IN-query steps. A zone pairs
  // an intensity level with a min and max bound.
  private void __fetchRelationshiprunSessionHeartRateZoneAsbeMeltemexStart2runDatabaseEntitiesRunSessionHeartRateZoneEntity(
      final LongSparseArray<ArrayList<RunSessionHeartRateZoneEntity>> _map) {
    if(_map.isEmpty()) {
      return;
    }
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<RunSessionHeartRateZoneEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionHeartRateZoneEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiprunSessionHeartRateZoneAsbeMeltemexStart2runDatabaseEntitiesRunSessionHeartRateZoneEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionHeartRateZoneEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshiprunSessionHeartRateZoneAsbeMeltemexStart2runDatabaseEntitiesRunSessionHeartRateZoneEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // One row per zone per session. Because rows are only appended, duplicate rows for the same
    // level both show up in the list.
    _stringBuilder.append("SELECT `run_session_started_at`,`intensity_level`,`min`,`max` FROM `run_session_heart_rate_zone` WHERE `run_session_started_at` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "run_session_started_at");
      if(_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfRunSessionStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "run_session_started_at");
      final int _cursorIndexOfIntensityLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "intensity_level");
      final int _cursorIndexOfMin = CursorUtil.getColumnIndexOrThrow(_cursor, "min");
      final int _cursorIndexOfMax = CursorUtil.getColumnIndexOrThrow(_cursor, "max");
      while(_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<RunSessionHeartRateZoneEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final RunSessionHeartRateZoneEntity _item_1;
          final long _tmpRunSessionStartedAt;
          _tmpRunSessionStartedAt = _cursor.getLong(_cursorIndexOfRunSessionStartedAt);
          final IntensityLevel _tmpIntensityLevel;
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfIntensityLevel)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfIntensityLevel);
          }
          // intensity_level text is turned into an IntensityLevel by the shared converter, and a
          // NULL column is handed over as null.
          _tmpIntensityLevel = __converters.stringToIntensityLevel(_tmp);
          final int _tmpMin;
          // min and max are read as plain ints, and nothing here checks that min does not exceed
          // max.
          _tmpMin = _cursor.getInt(_cursorIndexOfMin);
          final int _tmpMax;
          _tmpMax = _cursor.getInt(_cursorIndexOfMax);
          _item_1 = new RunSessionHeartRateZoneEntity(_tmpRunSessionStartedAt,_tmpIntensityLevel,_tmpMin,_tmpMax);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills each session's segment list using the same chunked IN-query steps. A segment has its own
  // segment_id on top of the session key.
  private void __fetchRelationshiprunSessionSegmentAsbeMeltemexStart2runDatabaseEntitiesRunSessionSegmentEntity(
      final LongSparseArray<ArrayList<RunSessionSegmentEntity>> _map) {
    if(_map.isEmpty()) {
      return;
    }
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<RunSessionSegmentEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionSegmentEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiprunSessionSegmentAsbeMeltemexStart2runDatabaseEntitiesRunSessionSegmentEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<RunSessionSegmentEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshiprunSessionSegmentAsbeMeltemexStart2runDatabaseEntitiesRunSessionSegmentEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // segment_id is selected first, but fields are matched by column name below, so the position
    // in the SELECT list does not matter.
    _stringBuilder.append("SELECT `segment_id`,`run_session_started_at`,`time`,`distance`,`intensity_level` FROM `run_session_segment` WHERE `run_session_started_at` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "run_session_started_at");
      if(_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "segment_id");
      final int _cursorIndexOfRunSessionStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "run_session_started_at");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfIntensityLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "intensity_level");
      while(_cursor.moveToNext()) {
        // The grouping key is run_session_started_at, not segment_id. segment_id only becomes the
        // entity's id field.
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<RunSessionSegmentEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final RunSessionSegmentEntity _item_1;
          final int _tmpId;
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          final long _tmpRunSessionStartedAt;
          _tmpRunSessionStartedAt = _cursor.getLong(_cursorIndexOfRunSessionStartedAt);
          final int _tmpTime;
          // A segment's time is read as an int here, while way-point and heart-rate times are read
          // as long.
          _tmpTime = _cursor.getInt(_cursorIndexOfTime);
          final double _tmpDistance;
          _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
          final IntensityLevel _tmpIntensityLevel;
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfIntensityLevel)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfIntensityLevel);
          }
          // Uses the same IntensityLevel conversion as the zone helper, so both tables must store
          // intensity levels in the text form the converter expects.
          _tmpIntensityLevel = __converters.stringToIntensityLevel(_tmp);
          // Argument order: id, session key, time, distance, intensity level.
          _item_1 = new RunSessionSegmentEntity(_tmpId,_tmpRunSessionStartedAt,_tmpTime,_tmpDistance,_tmpIntensityLevel);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closing in finally frees the segment cursor even if the converter or the entity
      // constructor throws while a row is being read.
      _cursor.close();
    }
  }
}
