/*
 * Stores and reads vaccine plan entries in the vaccine_plan_entries table, turning
 * VaccinePlanEntity objects into rows and rows back into entities on top of a Room database.
 * Writes go through three pieces built once in the constructor: an insert-or-replace adapter, an
 * update-by-id adapter and a shared delete-by-baby statement. Each write runs in its own
 * transaction on a coroutine. Reads bind UUID arguments as blobs, run a SELECT and map each cursor
 * row through the same sixteen-column conversion. Most reads skip rows whose deleted flag is set,
 * but getById, getAllByBabyIncludingDeleted and getDirty do not; observeByBaby returns a Flow that
 * re-queries on table changes, while the rest suspend and return once.
 */
package com.cyvador.bubbook.data.vaccine;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.room.util.UUIDUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Every method works against the single database given to the constructor, and the adapters and
 * shared statement are created once and reused across calls, so one instance serves all calls for
 * that database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VaccinePlanDao_Impl implements VaccinePlanDao {
  // The one database that every adapter, statement, query and beginTransaction/endTransaction pair
  // in this class goes through.
  private final RoomDatabase db;

  // Shared by insert and insertAll; the column list in its SQL and the bind indexes in its bind
  // method must stay in step, because a shifted index would write a value into the wrong column
  // without any error.
  private final EntityInsertionAdapter<VaccinePlanEntity> insertionAdapter;

  // Used only by update; it rewrites every column of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<VaccinePlanEntity> updateAdapter;

  // A single reusable DELETE statement; each use must acquire it and release it again, since the
  // same object is handed out to later calls.
  private final SharedSQLiteStatement deleteByBabyStatement;

  public VaccinePlanDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    // Column order in the INSERT fixes the bind indexes below, e.g. babyId is the second column
    // and is bound at index 2, recommendedDate the eighth and bound at index 8.
    this.insertionAdapter = new EntityInsertionAdapter<VaccinePlanEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Under SQLite's REPLACE conflict rule, an entry whose key collides with an existing row
        // deletes that row and inserts the new one, so insert acts as a full-row overwrite rather
        // than failing on a duplicate.
        return "INSERT OR REPLACE INTO `vaccine_plan_entries` (`id`,`babyId`,`templateKey`,`vaccineName`,`doseNumber`,`totalDoses`,`recommendedAgeMonths`,`recommendedDate`,`included`,`completed`,`actualDate`,`traceId`,`deleted`,`createdAt`,`updatedAt`,`dirty`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VaccinePlanEntity entity) {
        // UUIDs are stored as byte blobs through UUIDUtil, and every query below converts its UUID
        // argument to the same byte form, so a lookup only matches ids written by these adapters
        // or in the same encoding.
        statement.bindBlob(1, UUIDUtil.convertUUIDToByte(entity.getId()));
        statement.bindBlob(2, UUIDUtil.convertUUIDToByte(entity.getBabyId()));
        statement.bindString(3, entity.getTemplateKey());
        statement.bindString(4, entity.getVaccineName());
        statement.bindLong(5, entity.getDoseNumber());
        statement.bindLong(6, entity.getTotalDoses());
        statement.bindLong(7, entity.getRecommendedAgeMonths());
        statement.bindString(8, entity.getRecommendedDate());
        // Booleans are stored as the integers 0 and 1; the readers treat any nonzero value as
        // true.
        final int _tmp = entity.getIncluded() ? 1 : 0;
        statement.bindLong(9, _tmp);
        final int _tmp_1 = entity.getCompleted() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        // Only traceId gets a null branch in this method; every other text and UUID column is
        // always bound with a non-null binder.
        statement.bindString(11, entity.getActualDate());
        // traceId is the one nullable column: a null becomes SQL NULL, and the readers check
        // isNull first and hand back null instead of converting bytes.
        if (entity.getTraceId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindBlob(12, UUIDUtil.convertUUIDToByte(entity.getTraceId()));
        }
        final int _tmp_2 = entity.getDeleted() ? 1 : 0;
        statement.bindLong(13, _tmp_2);
        // createdAt and updatedAt are copied as plain longs; nothing in this class sets or changes
        // them, so their values come entirely from the caller's entity.
        statement.bindLong(14, entity.getCreatedAt());
        statement.bindLong(15, entity.getUpdatedAt());
        // dirty is stored as 0 or 1 like the other flags, which lets getDirty select it with an
        // exact dirty = 1 test.
        final int _tmp_3 = entity.getDirty() ? 1 : 0;
        statement.bindLong(16, _tmp_3);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<VaccinePlanEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The SET list includes id itself, bound from the same entity as the WHERE id, so the key
        // never changes; an entity with no stored row matches nothing and the update silently
        // changes zero rows. A constraint violation aborts the statement and throws.
        return "UPDATE OR ABORT `vaccine_plan_entries` SET `id` = ?,`babyId` = ?,`templateKey` = ?,`vaccineName` = ?,`doseNumber` = ?,`totalDoses` = ?,`recommendedAgeMonths` = ?,`recommendedDate` = ?,`included` = ?,`completed` = ?,`actualDate` = ?,`traceId` = ?,`deleted` = ?,`createdAt` = ?,`updatedAt` = ?,`dirty` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VaccinePlanEntity entity) {
        statement.bindBlob(1, UUIDUtil.convertUUIDToByte(entity.getId()));
        statement.bindBlob(2, UUIDUtil.convertUUIDToByte(entity.getBabyId()));
        statement.bindString(3, entity.getTemplateKey());
        statement.bindString(4, entity.getVaccineName());
        statement.bindLong(5, entity.getDoseNumber());
        statement.bindLong(6, entity.getTotalDoses());
        statement.bindLong(7, entity.getRecommendedAgeMonths());
        statement.bindString(8, entity.getRecommendedDate());
        final int _tmp = entity.getIncluded() ? 1 : 0;
        statement.bindLong(9, _tmp);
        final int _tmp_1 = entity.getCompleted() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        statement.bindString(11, entity.getActualDate());
        if (entity.getTraceId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindBlob(12, UUIDUtil.convertUUIDToByte(entity.getTraceId()));
        }
        final int _tmp_2 = entity.getDeleted() ? 1 : 0;
        statement.bindLong(13, _tmp_2);
        statement.bindLong(14, entity.getCreatedAt());
        statement.bindLong(15, entity.getUpdatedAt());
        final int _tmp_3 = entity.getDirty() ? 1 : 0;
        statement.bindLong(16, _tmp_3);
        // Index 17 feeds the WHERE clause with the same id bound at index 1, so this adapter can
        // only rewrite a row in place and never move it to another id.
        statement.bindBlob(17, UUIDUtil.convertUUIDToByte(entity.getId()));
      }
    };
    // Removes rows physically, including rows already flagged deleted, unlike the deleted = 0
    // filtering that hides rows in most queries.
    this.deleteByBabyStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM vaccine_plan_entries WHERE babyId = ?";
      }
    };
  }

  // inTransaction true asks Room to run the callable on its transaction executor; the result
  // reaches the caller through the continuation as Unit.
  @Override
  public Object insert(final VaccinePlanEntity entry, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The begin, write, mark-successful and end order matters: if insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the write back.
        db.beginTransaction();
        try {
          insertionAdapter.insert(entry);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // All entries go in one transaction, so a failure on any entry discards the whole list. An empty
  // list opens and commits an empty transaction. With REPLACE, two entries sharing an id leave
  // only the later one stored.
  @Override
  public Object insertAll(final List<VaccinePlanEntity> entries,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // The adapter runs its one prepared insert statement for each list element in order,
          // which is why the last duplicate wins.
          insertionAdapter.insert(entries);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Follows the same transaction pattern as insert but through updateAdapter.
  @Override
  public Object update(final VaccinePlanEntity entry, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // handle returns how many rows changed, and that count is dropped here, so a caller
          // cannot tell whether a row with the entity's id existed.
          updateAdapter.handle(entry);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every row for the given baby, whether or not it is flagged deleted; a baby with no
  // rows deletes nothing and still completes normally.
  @Override
  public Object deleteByBaby(final UUID babyId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens; the outer finally
        // returns it even when the delete or commit throws, after the inner finally has already
        // ended the transaction.
        final SupportSQLiteStatement _stmt = deleteByBabyStatement.acquire();
        _stmt.bindBlob(1, UUIDUtil.convertUUIDToByte(babyId));
        try {
          db.beginTransaction();
          try {
            // The deleted-row count returned here is discarded, like the update count in update.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteByBabyStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Builds the query and returns a Flow without touching the database yet; on collection, and
  // again whenever Room reports a change to vaccine_plan_entries, call runs the same bound query
  // and emits a fresh list.
  @Override
  public Flow<List<VaccinePlanEntity>> observeByBaby(final UUID babyId) {
    // recommendedDate is sorted as text, so values come out in time order only if they are written
    // year first with zero-padded fields; entries with the same date are ordered by doseNumber,
    // e.g. dose 1 before dose 2.
    final String _sql = "SELECT * FROM vaccine_plan_entries WHERE babyId = ? AND deleted = 0 ORDER BY recommendedDate ASC, doseNumber ASC";
    // The statement is bound once here and shared by every re-run of the query, which is why it is
    // released in finalize instead of after each call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(babyId));
    // Only writes to vaccine_plan_entries trigger a re-run; changes to any other table leave the
    // last emitted list in place. inTransaction false makes each run a plain read.
    return CoroutinesRoom.createFlow(db, false, new String[] {"vaccine_plan_entries"}, new Callable<List<VaccinePlanEntity>>() {
      @Override
      @NonNull
      public List<VaccinePlanEntity> call() throws Exception {
        // No cancellation signal is passed here, and the cursor is read directly rather than
        // copied.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are resolved by name once per run, before the row loop;
          // getColumnIndexOrThrow throws if a column is absent, so a renamed column fails loudly
          // rather than yielding wrong values.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
          final int _cursorIndexOfTemplateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "templateKey");
          final int _cursorIndexOfVaccineName = CursorUtil.getColumnIndexOrThrow(_cursor, "vaccineName");
          final int _cursorIndexOfDoseNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "doseNumber");
          final int _cursorIndexOfTotalDoses = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDoses");
          final int _cursorIndexOfRecommendedAgeMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedAgeMonths");
          final int _cursorIndexOfRecommendedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedDate");
          final int _cursorIndexOfIncluded = CursorUtil.getColumnIndexOrThrow(_cursor, "included");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "actualDate");
          final int _cursorIndexOfTraceId = CursorUtil.getColumnIndexOrThrow(_cursor, "traceId");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          // getCount only sizes the list; an empty result still gives an empty list, never null.
          final List<VaccinePlanEntity> _result = new ArrayList<VaccinePlanEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaccinePlanEntity _item;
            final UUID _tmpId;
            _tmpId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfId));
            final UUID _tmpBabyId;
            _tmpBabyId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfBabyId));
            final String _tmpTemplateKey;
            _tmpTemplateKey = _cursor.getString(_cursorIndexOfTemplateKey);
            final String _tmpVaccineName;
            _tmpVaccineName = _cursor.getString(_cursorIndexOfVaccineName);
            final int _tmpDoseNumber;
            _tmpDoseNumber = _cursor.getInt(_cursorIndexOfDoseNumber);
            final int _tmpTotalDoses;
            _tmpTotalDoses = _cursor.getInt(_cursorIndexOfTotalDoses);
            final int _tmpRecommendedAgeMonths;
            _tmpRecommendedAgeMonths = _cursor.getInt(_cursorIndexOfRecommendedAgeMonths);
            final String _tmpRecommendedDate;
            _tmpRecommendedDate = _cursor.getString(_cursorIndexOfRecommendedDate);
            final boolean _tmpIncluded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncluded);
            // Any stored integer other than 0 reads as true, e.g. a stored 2 becomes included =
            // true.
            _tmpIncluded = _tmp != 0;
            final boolean _tmpCompleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfCompleted);
            _tmpCompleted = _tmp_1 != 0;
            final String _tmpActualDate;
            _tmpActualDate = _cursor.getString(_cursorIndexOfActualDate);
            final UUID _tmpTraceId;
            // isNull has to be tested before reading the blob so a NULL traceId maps to null
            // instead of being passed to the UUID converter.
            if (_cursor.isNull(_cursorIndexOfTraceId)) {
              _tmpTraceId = null;
            } else {
              final byte[] _tmp_2;
              _tmp_2 = _cursor.getBlob(_cursorIndexOfTraceId);
              _tmpTraceId = UUIDUtil.convertByteToUUID(_tmp_2);
            }
            final boolean _tmpDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_3 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_4 != 0;
            // Arguments are positional and must follow VaccinePlanEntity's constructor order;
            // swapping same-typed neighbours such as doseNumber and totalDoses would still compile
            // and silently mix the values.
            _item = new VaccinePlanEntity(_tmpId,_tmpBabyId,_tmpTemplateKey,_tmpVaccineName,_tmpDoseNumber,_tmpTotalDoses,_tmpRecommendedAgeMonths,_tmpRecommendedDate,_tmpIncluded,_tmpCompleted,_tmpActualDate,_tmpTraceId,_tmpDeleted,_tmpCreatedAt,_tmpUpdatedAt,_tmpDirty);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, even when a conversion throws, while the
          // statement stays alive for the next re-query.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Runs only when the callable is garbage collected, because the Flow may invoke it any
        // number of times until collection ends.
        _statement.release();
      }
    });
  }

  // One-shot form of observeByBaby: the same SQL, ordering and hiding of deleted rows, but it
  // suspends, runs once and returns the list.
  @Override
  public Object getByBaby(final UUID babyId,
      final Continuation<? super List<VaccinePlanEntity>> $completion) {
    final String _sql = "SELECT * FROM vaccine_plan_entries WHERE babyId = ? AND deleted = 0 ORDER BY recommendedDate ASC, doseNumber ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(babyId));
    // The signal goes to CoroutinesRoom.execute, which cancels it when the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<VaccinePlanEntity>>() {
      @Override
      @NonNull
      public List<VaccinePlanEntity> call() throws Exception {
        // Reads are not wrapped in a transaction here (inTransaction false), so each query sees
        // whatever is committed when it runs.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
          final int _cursorIndexOfTemplateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "templateKey");
          final int _cursorIndexOfVaccineName = CursorUtil.getColumnIndexOrThrow(_cursor, "vaccineName");
          final int _cursorIndexOfDoseNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "doseNumber");
          final int _cursorIndexOfTotalDoses = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDoses");
          final int _cursorIndexOfRecommendedAgeMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedAgeMonths");
          final int _cursorIndexOfRecommendedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedDate");
          final int _cursorIndexOfIncluded = CursorUtil.getColumnIndexOrThrow(_cursor, "included");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "actualDate");
          final int _cursorIndexOfTraceId = CursorUtil.getColumnIndexOrThrow(_cursor, "traceId");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final List<VaccinePlanEntity> _result = new ArrayList<VaccinePlanEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaccinePlanEntity _item;
            final UUID _tmpId;
            _tmpId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfId));
            final UUID _tmpBabyId;
            _tmpBabyId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfBabyId));
            final String _tmpTemplateKey;
            _tmpTemplateKey = _cursor.getString(_cursorIndexOfTemplateKey);
            final String _tmpVaccineName;
            _tmpVaccineName = _cursor.getString(_cursorIndexOfVaccineName);
            final int _tmpDoseNumber;
            _tmpDoseNumber = _cursor.getInt(_cursorIndexOfDoseNumber);
            final int _tmpTotalDoses;
            _tmpTotalDoses = _cursor.getInt(_cursorIndexOfTotalDoses);
            final int _tmpRecommendedAgeMonths;
            _tmpRecommendedAgeMonths = _cursor.getInt(_cursorIndexOfRecommendedAgeMonths);
            final String _tmpRecommendedDate;
            _tmpRecommendedDate = _cursor.getString(_cursorIndexOfRecommendedDate);
            final boolean _tmpIncluded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncluded);
            _tmpIncluded = _tmp != 0;
            final boolean _tmpCompleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfCompleted);
            _tmpCompleted = _tmp_1 != 0;
            final String _tmpActualDate;
            _tmpActualDate = _cursor.getString(_cursorIndexOfActualDate);
            final UUID _tmpTraceId;
            if (_cursor.isNull(_cursorIndexOfTraceId)) {
              _tmpTraceId = null;
            } else {
              final byte[] _tmp_2;
              _tmp_2 = _cursor.getBlob(_cursorIndexOfTraceId);
              _tmpTraceId = UUIDUtil.convertByteToUUID(_tmp_2);
            }
            final boolean _tmpDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_3 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_4 != 0;
            _item = new VaccinePlanEntity(_tmpId,_tmpBabyId,_tmpTemplateKey,_tmpVaccineName,_tmpDoseNumber,_tmpTotalDoses,_tmpRecommendedAgeMonths,_tmpRecommendedDate,_tmpIncluded,_tmpCompleted,_tmpActualDate,_tmpTraceId,_tmpDeleted,_tmpCreatedAt,_tmpUpdatedAt,_tmpDirty);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This statement serves only this single run, so it is released right after the cursor
          // is closed, on both success and failure.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Unlike getByBaby, rows with deleted = 1 are returned too, and there is no ORDER BY, so the
  // list order is whatever SQLite yields and must not be relied on.
  @Override
  public Object getAllByBabyIncludingDeleted(final UUID babyId,
      final Continuation<? super List<VaccinePlanEntity>> $completion) {
    final String _sql = "SELECT * FROM vaccine_plan_entries WHERE babyId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(babyId));
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<VaccinePlanEntity>>() {
      @Override
      @NonNull
      public List<VaccinePlanEntity> call() throws Exception {
        // The row mapping below is the same as in getByBaby, so each entity's deleted field tells
        // the caller which rows are flagged.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
          final int _cursorIndexOfTemplateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "templateKey");
          final int _cursorIndexOfVaccineName = CursorUtil.getColumnIndexOrThrow(_cursor, "vaccineName");
          final int _cursorIndexOfDoseNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "doseNumber");
          final int _cursorIndexOfTotalDoses = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDoses");
          final int _cursorIndexOfRecommendedAgeMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedAgeMonths");
          final int _cursorIndexOfRecommendedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedDate");
          final int _cursorIndexOfIncluded = CursorUtil.getColumnIndexOrThrow(_cursor, "included");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "actualDate");
          final int _cursorIndexOfTraceId = CursorUtil.getColumnIndexOrThrow(_cursor, "traceId");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final List<VaccinePlanEntity> _result = new ArrayList<VaccinePlanEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaccinePlanEntity _item;
            final UUID _tmpId;
            _tmpId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfId));
            final UUID _tmpBabyId;
            _tmpBabyId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfBabyId));
            final String _tmpTemplateKey;
            _tmpTemplateKey = _cursor.getString(_cursorIndexOfTemplateKey);
            final String _tmpVaccineName;
            _tmpVaccineName = _cursor.getString(_cursorIndexOfVaccineName);
            final int _tmpDoseNumber;
            _tmpDoseNumber = _cursor.getInt(_cursorIndexOfDoseNumber);
            final int _tmpTotalDoses;
            _tmpTotalDoses = _cursor.getInt(_cursorIndexOfTotalDoses);
            final int _tmpRecommendedAgeMonths;
            _tmpRecommendedAgeMonths = _cursor.getInt(_cursorIndexOfRecommendedAgeMonths);
            final String _tmpRecommendedDate;
            _tmpRecommendedDate = _cursor.getString(_cursorIndexOfRecommendedDate);
            final boolean _tmpIncluded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncluded);
            _tmpIncluded = _tmp != 0;
            final boolean _tmpCompleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfCompleted);
            _tmpCompleted = _tmp_1 != 0;
            final String _tmpActualDate;
            _tmpActualDate = _cursor.getString(_cursorIndexOfActualDate);
            final UUID _tmpTraceId;
            if (_cursor.isNull(_cursorIndexOfTraceId)) {
              _tmpTraceId = null;
            } else {
              final byte[] _tmp_2;
              _tmp_2 = _cursor.getBlob(_cursorIndexOfTraceId);
              _tmpTraceId = UUIDUtil.convertByteToUUID(_tmp_2);
            }
            final boolean _tmpDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_3 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_4 != 0;
            _item = new VaccinePlanEntity(_tmpId,_tmpBabyId,_tmpTemplateKey,_tmpVaccineName,_tmpDoseNumber,_tmpTotalDoses,_tmpRecommendedAgeMonths,_tmpRecommendedDate,_tmpIncluded,_tmpCompleted,_tmpActualDate,_tmpTraceId,_tmpDeleted,_tmpCreatedAt,_tmpUpdatedAt,_tmpDirty);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up a single row by id with no deleted filter, so a flagged entry still comes back with
  // deleted set to true; when no row has that id the continuation receives null.
  @Override
  public Object getById(final UUID id,
      final Continuation<? super VaccinePlanEntity> $completion) {
    final String _sql = "SELECT * FROM vaccine_plan_entries WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(id));
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<VaccinePlanEntity>() {
      @Override
      @Nullable
      public VaccinePlanEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
          final int _cursorIndexOfTemplateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "templateKey");
          final int _cursorIndexOfVaccineName = CursorUtil.getColumnIndexOrThrow(_cursor, "vaccineName");
          final int _cursorIndexOfDoseNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "doseNumber");
          final int _cursorIndexOfTotalDoses = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDoses");
          final int _cursorIndexOfRecommendedAgeMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedAgeMonths");
          final int _cursorIndexOfRecommendedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedDate");
          final int _cursorIndexOfIncluded = CursorUtil.getColumnIndexOrThrow(_cursor, "included");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "actualDate");
          final int _cursorIndexOfTraceId = CursorUtil.getColumnIndexOrThrow(_cursor, "traceId");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final VaccinePlanEntity _result;
          // moveToFirst returning false means zero rows and leads to the null result; only the
          // first row is ever read, so any further matches would be ignored.
          if (_cursor.moveToFirst()) {
            final UUID _tmpId;
            _tmpId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfId));
            final UUID _tmpBabyId;
            _tmpBabyId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfBabyId));
            final String _tmpTemplateKey;
            _tmpTemplateKey = _cursor.getString(_cursorIndexOfTemplateKey);
            final String _tmpVaccineName;
            _tmpVaccineName = _cursor.getString(_cursorIndexOfVaccineName);
            final int _tmpDoseNumber;
            _tmpDoseNumber = _cursor.getInt(_cursorIndexOfDoseNumber);
            final int _tmpTotalDoses;
            _tmpTotalDoses = _cursor.getInt(_cursorIndexOfTotalDoses);
            final int _tmpRecommendedAgeMonths;
            _tmpRecommendedAgeMonths = _cursor.getInt(_cursorIndexOfRecommendedAgeMonths);
            final String _tmpRecommendedDate;
            _tmpRecommendedDate = _cursor.getString(_cursorIndexOfRecommendedDate);
            final boolean _tmpIncluded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncluded);
            _tmpIncluded = _tmp != 0;
            final boolean _tmpCompleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfCompleted);
            _tmpCompleted = _tmp_1 != 0;
            final String _tmpActualDate;
            _tmpActualDate = _cursor.getString(_cursorIndexOfActualDate);
            final UUID _tmpTraceId;
            if (_cursor.isNull(_cursorIndexOfTraceId)) {
              _tmpTraceId = null;
            } else {
              final byte[] _tmp_2;
              _tmp_2 = _cursor.getBlob(_cursorIndexOfTraceId);
              _tmpTraceId = UUIDUtil.convertByteToUUID(_tmp_2);
            }
            final boolean _tmpDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_3 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_4 != 0;
            _result = new VaccinePlanEntity(_tmpId,_tmpBabyId,_tmpTemplateKey,_tmpVaccineName,_tmpDoseNumber,_tmpTotalDoses,_tmpRecommendedAgeMonths,_tmpRecommendedDate,_tmpIncluded,_tmpCompleted,_tmpActualDate,_tmpTraceId,_tmpDeleted,_tmpCreatedAt,_tmpUpdatedAt,_tmpDirty);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds a non-deleted entry with the given traceId, or null. Rows whose traceId is NULL never
  // match, because NULL = ? is never true in SQL.
  @Override
  public Object getByTraceId(final UUID traceId,
      final Continuation<? super VaccinePlanEntity> $completion) {
    // LIMIT 1 without ORDER BY: if several live rows share a traceId, which one is returned is not
    // defined.
    final String _sql = "SELECT * FROM vaccine_plan_entries WHERE traceId = ? AND deleted = 0 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(traceId));
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<VaccinePlanEntity>() {
      @Override
      @Nullable
      public VaccinePlanEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
          final int _cursorIndexOfTemplateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "templateKey");
          final int _cursorIndexOfVaccineName = CursorUtil.getColumnIndexOrThrow(_cursor, "vaccineName");
          final int _cursorIndexOfDoseNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "doseNumber");
          final int _cursorIndexOfTotalDoses = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDoses");
          final int _cursorIndexOfRecommendedAgeMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedAgeMonths");
          final int _cursorIndexOfRecommendedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedDate");
          final int _cursorIndexOfIncluded = CursorUtil.getColumnIndexOrThrow(_cursor, "included");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "actualDate");
          final int _cursorIndexOfTraceId = CursorUtil.getColumnIndexOrThrow(_cursor, "traceId");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final VaccinePlanEntity _result;
          // With LIMIT 1 there is at most one row, so moveToFirst alone decides between an entity
          // and null.
          if (_cursor.moveToFirst()) {
            final UUID _tmpId;
            _tmpId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfId));
            final UUID _tmpBabyId;
            _tmpBabyId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfBabyId));
            final String _tmpTemplateKey;
            _tmpTemplateKey = _cursor.getString(_cursorIndexOfTemplateKey);
            final String _tmpVaccineName;
            _tmpVaccineName = _cursor.getString(_cursorIndexOfVaccineName);
            final int _tmpDoseNumber;
            _tmpDoseNumber = _cursor.getInt(_cursorIndexOfDoseNumber);
            final int _tmpTotalDoses;
            _tmpTotalDoses = _cursor.getInt(_cursorIndexOfTotalDoses);
            final int _tmpRecommendedAgeMonths;
            _tmpRecommendedAgeMonths = _cursor.getInt(_cursorIndexOfRecommendedAgeMonths);
            final String _tmpRecommendedDate;
            _tmpRecommendedDate = _cursor.getString(_cursorIndexOfRecommendedDate);
            final boolean _tmpIncluded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncluded);
            _tmpIncluded = _tmp != 0;
            final boolean _tmpCompleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfCompleted);
            _tmpCompleted = _tmp_1 != 0;
            final String _tmpActualDate;
            _tmpActualDate = _cursor.getString(_cursorIndexOfActualDate);
            final UUID _tmpTraceId;
            if (_cursor.isNull(_cursorIndexOfTraceId)) {
              _tmpTraceId = null;
            } else {
              final byte[] _tmp_2;
              _tmp_2 = _cursor.getBlob(_cursorIndexOfTraceId);
              _tmpTraceId = UUIDUtil.convertByteToUUID(_tmp_2);
            }
            final boolean _tmpDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_3 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_4 != 0;
            _result = new VaccinePlanEntity(_tmpId,_tmpBabyId,_tmpTemplateKey,_tmpVaccineName,_tmpDoseNumber,_tmpTotalDoses,_tmpRecommendedAgeMonths,_tmpRecommendedDate,_tmpIncluded,_tmpCompleted,_tmpActualDate,_tmpTraceId,_tmpDeleted,_tmpCreatedAt,_tmpUpdatedAt,_tmpDirty);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every row with dirty = 1 across all babies and with no deleted filter, so
  // flagged-deleted rows come back alongside live ones, in no defined order.
  @Override
  public Object getDirty(
      final Continuation<? super List<VaccinePlanEntity>> $completion) {
    final String _sql = "SELECT * FROM vaccine_plan_entries WHERE dirty = 1";
    // The SQL has no placeholders, so the statement is acquired with an argument count of 0 and
    // nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<VaccinePlanEntity>>() {
      @Override
      @NonNull
      public List<VaccinePlanEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
          final int _cursorIndexOfTemplateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "templateKey");
          final int _cursorIndexOfVaccineName = CursorUtil.getColumnIndexOrThrow(_cursor, "vaccineName");
          final int _cursorIndexOfDoseNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "doseNumber");
          final int _cursorIndexOfTotalDoses = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDoses");
          final int _cursorIndexOfRecommendedAgeMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedAgeMonths");
          final int _cursorIndexOfRecommendedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedDate");
          final int _cursorIndexOfIncluded = CursorUtil.getColumnIndexOrThrow(_cursor, "included");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "actualDate");
          final int _cursorIndexOfTraceId = CursorUtil.getColumnIndexOrThrow(_cursor, "traceId");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final List<VaccinePlanEntity> _result = new ArrayList<VaccinePlanEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VaccinePlanEntity _item;
            final UUID _tmpId;
            _tmpId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfId));
            final UUID _tmpBabyId;
            _tmpBabyId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfBabyId));
            final String _tmpTemplateKey;
            _tmpTemplateKey = _cursor.getString(_cursorIndexOfTemplateKey);
            final String _tmpVaccineName;
            _tmpVaccineName = _cursor.getString(_cursorIndexOfVaccineName);
            final int _tmpDoseNumber;
            _tmpDoseNumber = _cursor.getInt(_cursorIndexOfDoseNumber);
            final int _tmpTotalDoses;
            _tmpTotalDoses = _cursor.getInt(_cursorIndexOfTotalDoses);
            final int _tmpRecommendedAgeMonths;
            _tmpRecommendedAgeMonths = _cursor.getInt(_cursorIndexOfRecommendedAgeMonths);
            final String _tmpRecommendedDate;
            _tmpRecommendedDate = _cursor.getString(_cursorIndexOfRecommendedDate);
            final boolean _tmpIncluded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncluded);
            _tmpIncluded = _tmp != 0;
            final boolean _tmpCompleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfCompleted);
            _tmpCompleted = _tmp_1 != 0;
            final String _tmpActualDate;
            _tmpActualDate = _cursor.getString(_cursorIndexOfActualDate);
            final UUID _tmpTraceId;
            if (_cursor.isNull(_cursorIndexOfTraceId)) {
              _tmpTraceId = null;
            } else {
              final byte[] _tmp_2;
              _tmp_2 = _cursor.getBlob(_cursorIndexOfTraceId);
              _tmpTraceId = UUIDUtil.convertByteToUUID(_tmp_2);
            }
            final boolean _tmpDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_3 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_4 != 0;
            _item = new VaccinePlanEntity(_tmpId,_tmpBabyId,_tmpTemplateKey,_tmpVaccineName,_tmpDoseNumber,_tmpTotalDoses,_tmpRecommendedAgeMonths,_tmpRecommendedDate,_tmpIncluded,_tmpCompleted,_tmpActualDate,_tmpTraceId,_tmpDeleted,_tmpCreatedAt,_tmpUpdatedAt,_tmpDirty);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Like getByBaby but for many babies at once; the SQL is built per call because the number of
  // placeholders depends on the list size.
  @Override
  public Object getByBabyIds(final List<UUID> babyIds,
      final Continuation<? super List<VaccinePlanEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM vaccine_plan_entries WHERE babyId IN (");
    final int _inputSize = babyIds.size();
    // One placeholder is written per id, comma separated: for three ids the clause reads babyId IN
    // (?,?,?). An empty list yields IN (), which SQLite accepts and which matches no rows; a very
    // long list can exceed SQLite's limit on bound parameters and fail.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Sorting is by recommendedDate then doseNumber across the whole result, so entries for
    // different babies interleave by date rather than grouping by baby.
    _stringBuilder.append(") AND deleted = 0 ORDER BY recommendedDate ASC, doseNumber ASC");
    final String _sql = _stringBuilder.toString();
    // The fixed part of the query has no parameters, so the argument count equals the list size,
    // e.g. 3 for three ids.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in list order starting at index 1, matching the placeholders left to right; a
    // repeated id just repeats a value and each matching row is still returned once.
    for (UUID _item : babyIds) {
      _statement.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(_item));
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<VaccinePlanEntity>>() {
      @Override
      @NonNull
      public List<VaccinePlanEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
          final int _cursorIndexOfTemplateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "templateKey");
          final int _cursorIndexOfVaccineName = CursorUtil.getColumnIndexOrThrow(_cursor, "vaccineName");
          final int _cursorIndexOfDoseNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "doseNumber");
          final int _cursorIndexOfTotalDoses = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDoses");
          final int _cursorIndexOfRecommendedAgeMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedAgeMonths");
          final int _cursorIndexOfRecommendedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "recommendedDate");
          final int _cursorIndexOfIncluded = CursorUtil.getColumnIndexOrThrow(_cursor, "included");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "actualDate");
          final int _cursorIndexOfTraceId = CursorUtil.getColumnIndexOrThrow(_cursor, "traceId");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final List<VaccinePlanEntity> _result = new ArrayList<VaccinePlanEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Named _item_1 because _item is already taken by the binding loop's variable.
            final VaccinePlanEntity _item_1;
            final UUID _tmpId;
            _tmpId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfId));
            final UUID _tmpBabyId;
            _tmpBabyId = UUIDUtil.convertByteToUUID(_cursor.getBlob(_cursorIndexOfBabyId));
            final String _tmpTemplateKey;
            _tmpTemplateKey = _cursor.getString(_cursorIndexOfTemplateKey);
            final String _tmpVaccineName;
            _tmpVaccineName = _cursor.getString(_cursorIndexOfVaccineName);
            final int _tmpDoseNumber;
            _tmpDoseNumber = _cursor.getInt(_cursorIndexOfDoseNumber);
            final int _tmpTotalDoses;
            _tmpTotalDoses = _cursor.getInt(_cursorIndexOfTotalDoses);
            final int _tmpRecommendedAgeMonths;
            _tmpRecommendedAgeMonths = _cursor.getInt(_cursorIndexOfRecommendedAgeMonths);
            final String _tmpRecommendedDate;
            _tmpRecommendedDate = _cursor.getString(_cursorIndexOfRecommendedDate);
            final boolean _tmpIncluded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncluded);
            _tmpIncluded = _tmp != 0;
            final boolean _tmpCompleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfCompleted);
            _tmpCompleted = _tmp_1 != 0;
            final String _tmpActualDate;
            _tmpActualDate = _cursor.getString(_cursorIndexOfActualDate);
            final UUID _tmpTraceId;
            if (_cursor.isNull(_cursorIndexOfTraceId)) {
              _tmpTraceId = null;
            } else {
              final byte[] _tmp_2;
              _tmp_2 = _cursor.getBlob(_cursorIndexOfTraceId);
              _tmpTraceId = UUIDUtil.convertByteToUUID(_tmp_2);
            }
            final boolean _tmpDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_3 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_4 != 0;
            _item_1 = new VaccinePlanEntity(_tmpId,_tmpBabyId,_tmpTemplateKey,_tmpVaccineName,_tmpDoseNumber,_tmpTotalDoses,_tmpRecommendedAgeMonths,_tmpRecommendedDate,_tmpIncluded,_tmpCompleted,_tmpActualDate,_tmpTraceId,_tmpDeleted,_tmpCreatedAt,_tmpUpdatedAt,_tmpDirty);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          // The variable-length statement serves this call only and is released once the cursor is
          // closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because this class uses no type converters: UUIDs go through UUIDUtil and booleans
  // through inline 0/1 integers.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
