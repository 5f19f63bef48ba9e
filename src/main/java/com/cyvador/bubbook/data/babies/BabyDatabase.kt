package com.cyvador.bubbook.data.babies

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cyvador.bubbook.data.care.CareNameDao
import com.cyvador.bubbook.data.care.CareNameEntity
import com.cyvador.bubbook.data.checklist.ChecklistItemDao
import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import com.cyvador.bubbook.data.custom.CustomRecordTypeDao
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.food.FoodMarkDao
import com.cyvador.bubbook.data.food.FoodMarkEntity
import com.cyvador.bubbook.data.inventory.HouseholdSupplyDao
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryDao
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.pack.PackDao
import com.cyvador.bubbook.data.pack.PackEntity
import com.cyvador.bubbook.data.pack.PackItemEntity
import com.cyvador.bubbook.data.pack.PackSectionEntity
import com.cyvador.bubbook.data.reminders.ReminderRuleDao
import com.cyvador.bubbook.data.reminders.ReminderRuleEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingDao
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.data.sync.ShareCode
import com.cyvador.bubbook.data.traces.PendingTracePhotoDeleteDao
import com.cyvador.bubbook.data.traces.PendingTracePhotoDeleteEntity
import com.cyvador.bubbook.data.traces.TraceDao
import com.cyvador.bubbook.data.traces.TraceEntity
import com.cyvador.bubbook.data.vaccine.VaccinePlanDao
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity

/**
 * Local Room database, one instance per app process.
 *
 * Schema changes are delivered as Room [androidx.room.migration.Migration]s
 * (see [migrations]).
 */
@Database(
    entities = [
        BabyEntity::class,
        BabyMemberEntity::class,
        TraceEntity::class,
        MilkInventoryLotEntity::class,
        VaccinePlanEntity::class,
        ReminderRuleEntity::class,
        ChecklistItemEntity::class,
        HouseholdSupplyItemEntity::class,
        SootheRecordingEntity::class,
        CustomRecordTypeEntity::class,
        PendingTracePhotoDeleteEntity::class,
        PackEntity::class,
        PackItemEntity::class,
        CareNameEntity::class,
        PackSectionEntity::class,
        FoodMarkEntity::class,
    ],
    version = 26,
    exportSchema = true,
)
/**
 * Room applies the conversions in Converters to entity fields and DAO parameters whose types
 * SQLite cannot store directly. The version above must equal the end version of the last
 * migration, 26. With exportSchema set, Room writes the schema of each version out as JSON at
 * build time.
 */
@TypeConverters(Converters::class)
abstract class BabyDatabase : RoomDatabase() {
    /**
     * Room generates the body of each DAO accessor. Every DAO handed out shares this database's
     * connections and transactions.
     */
    abstract fun babyDao(): BabyDao
    abstract fun babyMemberDao(): BabyMemberDao
    abstract fun traceDao(): TraceDao
    abstract fun milkInventoryDao(): MilkInventoryDao
    abstract fun vaccinePlanDao(): VaccinePlanDao
    abstract fun reminderRuleDao(): ReminderRuleDao
    abstract fun checklistItemDao(): ChecklistItemDao
    abstract fun householdSupplyDao(): HouseholdSupplyDao
    abstract fun sootheRecordingDao(): SootheRecordingDao
    abstract fun customRecordTypeDao(): CustomRecordTypeDao
    abstract fun pendingTracePhotoDeleteDao(): PendingTracePhotoDeleteDao
    abstract fun packDao(): PackDao
    abstract fun careNameDao(): CareNameDao
    abstract fun foodMarkDao(): FoodMarkDao

    companion object {
        /**
         * Volatile, so a thread that reads INSTANCE outside the synchronized block in getDatabase
         * sees a fully published reference. It stays null until the first getDatabase call, and it
         * is null again after wipeLocal.
         */
        @Volatile
        private var INSTANCE: BabyDatabase? = null

        /** v1 -> v2: add the local traces table. All pre-existing tables are
         *  untouched; their rows survive as-is. */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // After migrating, Room compares every table with its entity, so this column list, its
            // types and its nullability must match TraceEntity, with `id` as the only primary key.
            // CREATE TABLE IF NOT EXISTS keeps an existing `traces` table of any shape, and that
            // table would then fail the comparison.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `traces` (`id` BLOB NOT NULL, `babyId` BLOB NOT NULL, `type` TEXT NOT NULL, `time` INTEGER NOT NULL, `recordData` TEXT NOT NULL, `note` TEXT NOT NULL, `photoPath` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
            }
        }

        /**
         * v2 -> v3: share codes on babies + the baby_members table.
         *
         * Existing babies are carried over, given a share code, and their
         * owner is recorded as a member.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // The order of steps matters. `babies_new` can only take the name `babies` once the
            // old table is dropped. The cursor in step 4 reads the renamed table, so it runs only
            // after the copy and rename are done.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. babies table with the shareCode column.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `babies_new` (`id` BLOB NOT NULL, `ownerUserId` TEXT NOT NULL, `nickName` TEXT NOT NULL, `birthday` TEXT NOT NULL, `gender` INTEGER NOT NULL, `avatarPath` TEXT NOT NULL, `themeColor` TEXT NOT NULL, `dueDate` TEXT, `prematureCorrection` INTEGER NOT NULL, `isDefault` INTEGER NOT NULL, `shareCode` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                // 2. carry existing rows over with an empty shareCode, flagging
                //    each dirty.
                db.execSQL(
                    "INSERT INTO `babies_new` (id, ownerUserId, nickName, birthday, gender, avatarPath, themeColor, dueDate, prematureCorrection, isDefault, shareCode, deleted, createdAt, updatedAt, dirty) SELECT id, ownerUserId, nickName, birthday, gender, avatarPath, themeColor, dueDate, prematureCorrection, isDefault, '', deleted, createdAt, updatedAt, 1 FROM `babies`"
                )
                // Dropping the old table frees the name `babies` for the rename on the next line,
                // because every row already sits in `babies_new`. Dropping a table also drops its
                // indexes, and the copy is created without any.
                db.execSQL("DROP TABLE `babies`")
                db.execSQL("ALTER TABLE `babies_new` RENAME TO `babies`")

                // 3. baby_members table.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `baby_members` (`babyId` BLOB NOT NULL, `userId` TEXT NOT NULL, `role` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`babyId`, `userId`))"
                )
                // 4. give every baby a share code and record its owner as a
                //    member; baby.createdAt seeds the membership's createdAt.
                db.query("SELECT id, ownerUserId, createdAt FROM babies").use { cursor ->
                    val idIndex = cursor.getColumnIndexOrThrow("id")
                    // Column positions are looked up once by name before the loop.
                    // getColumnIndexOrThrow throws if the SELECT ever stops returning one of these
                    // columns, and that aborts the upgrade.
                    val ownerIndex = cursor.getColumnIndexOrThrow("ownerUserId")
                    val createdAtIndex = cursor.getColumnIndexOrThrow("createdAt")
                    // Each pass updates one baby and inserts one member row. The UPDATE changes
                    // only shareCode, so it adds no rows to the set this cursor walks and removes
                    // none. With two existing babies, ShareCode.generate is called twice and two
                    // owner rows are written.
                    while (cursor.moveToNext()) {
                        // The id is read as raw bytes and bound back as a byte array, so it
                        // matches the BLOB primary key with no conversion.
                        val babyId = cursor.getBlob(idIndex)
                        val ownerUserId = cursor.getString(ownerIndex)
                        val createdAt = cursor.getLong(createdAtIndex)
                        // Replaces the '' placeholder that the copy wrote with the value from
                        // ShareCode.generate. Every carried-over baby is already marked dirty = 1
                        // by that copy.
                        db.execSQL(
                            "UPDATE babies SET shareCode = ? WHERE id = ?",
                            arrayOf(ShareCode.generate(), babyId),
                        )
                        // baby_members is keyed on (babyId, userId). With OR REPLACE, a second row
                        // for the same pair overwrites the first instead of failing on the primary
                        // key.
                        db.execSQL(
                            "INSERT OR REPLACE INTO baby_members (babyId, userId, role, createdAt) VALUES (?, ?, ?, ?)",
                            arrayOf(babyId, ownerUserId, "owner", createdAt),
                        )
                    }
                }
            }
        }

        /** v3 -> v4: vaccine plan entries. Purely additive; existing rows are
         *  untouched. */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `vaccine_plan_entries` (`id` BLOB NOT NULL, `babyId` BLOB NOT NULL, `templateKey` TEXT NOT NULL, `vaccineName` TEXT NOT NULL, `doseNumber` INTEGER NOT NULL, `totalDoses` INTEGER NOT NULL, `recommendedAgeMonths` INTEGER NOT NULL, `recommendedDate` TEXT NOT NULL, `included` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `actualDate` TEXT NOT NULL, `traceId` BLOB, `deleted` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                // This unique index allows at most one plan entry per template key per baby, so
                // inserting a duplicate (babyId, templateKey) pair fails unless the writing DAO
                // chooses a conflict strategy. Room also checks index names and columns against
                // the entity, so these names must match the ones it declares.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_vaccine_plan_entries_babyId_templateKey` ON `vaccine_plan_entries` (`babyId`, `templateKey`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_vaccine_plan_entries_babyId_updatedAt` ON `vaccine_plan_entries` (`babyId`, `updatedAt`)"
                )
            }
        }

        /** v4 -> v5: milk inventory lots. Purely additive. */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `milk_inventory_lots` (`id` BLOB NOT NULL, `babyId` BLOB NOT NULL, `amountMl` INTEGER NOT NULL, `remainingMl` INTEGER NOT NULL, `location` TEXT NOT NULL, `status` TEXT NOT NULL, `storedAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `thawed` INTEGER NOT NULL, `note` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_milk_inventory_lots_babyId_updatedAt` ON `milk_inventory_lots` (`babyId`, `updatedAt`)"
                )
                // A query that ranges over updatedAt across all babies can use this single-column
                // index. The composite index above cannot serve that query, because babyId is its
                // leading column.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_milk_inventory_lots_updatedAt` ON `milk_inventory_lots` (`updatedAt`)"
                )
            }
        }

        /** v5 -> v6: per-child reminder rules. Purely additive. */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reminder_rules` (`id` BLOB NOT NULL, `babyId` BLOB NOT NULL, `type` TEXT NOT NULL, `intervalHours` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                // Allows at most one reminder rule per type for each baby. A second rule of the
                // same type for the same baby violates this index.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_reminder_rules_babyId_type` ON `reminder_rules` (`babyId`, `type`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_reminder_rules_babyId_updatedAt` ON `reminder_rules` (`babyId`, `updatedAt`)"
                )
            }
        }

        /** v6 -> v7: household supplies. Purely additive; existing rows are
         *  untouched. */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `household_supply_items` (`id` BLOB NOT NULL, `ownerUserId` TEXT NOT NULL, `name` TEXT NOT NULL, `usedIn` TEXT NOT NULL, `unit` TEXT NOT NULL, `remainingQty` REAL NOT NULL, `gramsPerScoop` REAL, `mlPerScoop` REAL, `note` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                // Supplies are keyed by ownerUserId rather than babyId, so this composite index
                // leads with the owner. remainingQty and the two per-scoop columns are REAL and
                // keep fractional amounts.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_household_supply_items_ownerUserId_updatedAt` ON `household_supply_items` (`ownerUserId`, `updatedAt`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_household_supply_items_updatedAt` ON `household_supply_items` (`updatedAt`)"
                )
            }
        }

        /** v7 -> v8: add the size description to household supplies.
         *  Additive nullable column; existing rows read back as null. */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ADD COLUMN appends a nullable column without rewriting any row.
                db.execSQL("ALTER TABLE `household_supply_items` ADD COLUMN `size` TEXT")
            }
        }

        /** v8 -> v9: per-child fridge storage days. Rebuilds `babies` the same
         *  way MIGRATION_2_3 does; existing babies backfill to 4 days. */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            // Unlike MIGRATION_2_3, this rebuild copies shareCode and dirty unchanged and writes
            // the literal 4 into fridgeTtlDays for every existing row, so a baby that was clean
            // stays clean.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `babies_new` (`id` BLOB NOT NULL, `ownerUserId` TEXT NOT NULL, `nickName` TEXT NOT NULL, `birthday` TEXT NOT NULL, `gender` INTEGER NOT NULL, `avatarPath` TEXT NOT NULL, `themeColor` TEXT NOT NULL, `dueDate` TEXT, `prematureCorrection` INTEGER NOT NULL, `isDefault` INTEGER NOT NULL, `shareCode` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `fridgeTtlDays` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                db.execSQL(
                    "INSERT INTO `babies_new` (id, ownerUserId, nickName, birthday, gender, avatarPath, themeColor, dueDate, prematureCorrection, isDefault, shareCode, deleted, createdAt, updatedAt, dirty, fridgeTtlDays) SELECT id, ownerUserId, nickName, birthday, gender, avatarPath, themeColor, dueDate, prematureCorrection, isDefault, shareCode, deleted, createdAt, updatedAt, dirty, 4 FROM `babies`"
                )
                // The same drop-then-rename order as MIGRATION_2_3, and it needs the same
                // sequence: the copy must finish before the old table goes, and the name must be
                // free before the rename.
                db.execSQL("DROP TABLE `babies`")
                db.execSQL("ALTER TABLE `babies_new` RENAME TO `babies`")
            }
        }

        /** v9 -> v10: checklist items. Fully additive — a new table, no
         *  existing row touched. */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Only the three schedule-related columns are nullable. Every other column is NOT
                // NULL with no default, so each insert must supply a value for all of them.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `checklist_items` (`id` BLOB NOT NULL, `babyId` BLOB NOT NULL, `title` TEXT NOT NULL, `scheduleKind` TEXT NOT NULL, `dailyMinutes` INTEGER, `intervalHours` INTEGER, `lastCompletedAt` INTEGER, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_checklist_items_babyId_updatedAt` ON `checklist_items` (`babyId`, `updatedAt`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_checklist_items_updatedAt` ON `checklist_items` (`updatedAt`)"
                )
            }
        }

        /** v10 -> v11: composite timeline/filter/sync indexes for traces. */
        internal val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite uses a composite index from its leftmost column onward. A query with
                // babyId = ? and deleted = ? ordered by time can read rows in time order from this
                // index without a separate sort. The next index, with type placed between babyId
                // and deleted, serves the same shape narrowed to one type.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_traces_babyId_deleted_time` ON `traces` (`babyId`, `deleted`, `time`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_traces_babyId_type_deleted_time` ON `traces` (`babyId`, `type`, `deleted`, `time`)")
                // An index on dirty alone lets a query for rows where dirty = 1 skip the clean
                // ones.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_traces_dirty` ON `traces` (`dirty`)")
            }
        }

        /** v11 -> v12: soothe recordings table and its indexes. */
        internal val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Like the other per-baby tables, this one carries deleted and dirty flags plus
                // createdAt and updatedAt, and it gets the same pair of updatedAt indexes.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `soothe_recordings` (`id` BLOB NOT NULL, `babyId` BLOB NOT NULL, `name` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `sizeBytes` INTEGER NOT NULL, `localPath` TEXT NOT NULL, `objectKey` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_soothe_recordings_babyId_updatedAt` ON `soothe_recordings` (`babyId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_soothe_recordings_updatedAt` ON `soothe_recordings` (`updatedAt`)")
            }
        }

        /** v12 -> v13: custom record types. Purely additive. */
        internal val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // numberTitle, numberUnit and tagTitle are the only nullable columns.
                // tagOptionsJson is NOT NULL, so a type with no tag options must still store a
                // string.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `custom_record_types` (`id` BLOB NOT NULL, `babyId` BLOB NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `color` TEXT NOT NULL, `measure` TEXT NOT NULL, `numberTitle` TEXT, `numberUnit` TEXT, `tagTitle` TEXT, `tagOptionsJson` TEXT NOT NULL, `hasNote` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_custom_record_types_babyId_updatedAt` ON `custom_record_types` (`babyId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_custom_record_types_updatedAt` ON `custom_record_types` (`updatedAt`)")
            }
        }

        /** v13 -> v14: `traces.trashedAt` plus a local queue of trace photo
         *  objects to delete, unique on (traceId, objectKey). */
        internal val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Added as nullable, so every existing trace reads null for trashedAt after the
                // upgrade.
                db.execSQL("ALTER TABLE `traces` ADD COLUMN `trashedAt` INTEGER")
                // id is an AUTOINCREMENT integer, unlike the BLOB ids of the other tables. This
                // table has no dirty, deleted or timestamp columns.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pending_trace_photo_deletes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `traceId` BLOB NOT NULL, `objectKey` TEXT NOT NULL, `localPath` TEXT NOT NULL)"
                )
                // Because of this unique index, queuing the same (traceId, objectKey) pair a
                // second time fails unless the inserting DAO uses IGNORE or REPLACE.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_trace_photo_deletes_traceId_objectKey` ON `pending_trace_photo_deletes` (`traceId`, `objectKey`)",
                )
            }
        }

        /** v14 -> v15: expiry and opened-shelf-life columns on household
         *  supplies. Nullable additive columns. */
        internal val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // All three columns are nullable, so existing supplies keep a null expiry, a null
                // opened date and null shelf days.
                db.execSQL("ALTER TABLE `household_supply_items` ADD COLUMN `unopenedExpiry` TEXT")
                db.execSQL("ALTER TABLE `household_supply_items` ADD COLUMN `openedOn` TEXT")
                db.execSQL("ALTER TABLE `household_supply_items` ADD COLUMN `openShelfDays` INTEGER")
            }
        }

        /** v15 -> v16: member relation and who recorded each trace. */
        internal val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `baby_members` ADD COLUMN `relation` TEXT")
                // SQLite requires a non-null default when ADD COLUMN declares NOT NULL. DEFAULT 0
                // fills relationDirty for every existing member, while relation and the two trace
                // columns stay null.
                db.execSQL("ALTER TABLE `baby_members` ADD COLUMN `relationDirty` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `traces` ADD COLUMN `recordedByUserId` TEXT")
                db.execSQL("ALTER TABLE `traces` ADD COLUMN `recordedByLabel` TEXT")
            }
        }

        /** v16 -> v17: note column on checklist items; existing rows get ''. */
        internal val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The '' default satisfies NOT NULL for checklist rows that already exist.
                db.execSQL("ALTER TABLE `checklist_items` ADD COLUMN `note` TEXT NOT NULL DEFAULT ''")
            }
        }

        /** v17 -> v18: packing-list tables. Packs hold items directly.
         *  Purely additive. */
        internal val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `packs` (`id` BLOB NOT NULL, `babyId` BLOB NOT NULL, `name` TEXT NOT NULL, `presetKey` TEXT, `sortOrder` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `icon` TEXT, PRIMARY KEY(`id`))"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_packs_babyId_updatedAt` ON `packs` (`babyId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_packs_updatedAt` ON `packs` (`updatedAt`)")
                // pack_items stores babyId next to packId, so items can be filtered by baby
                // without joining packs. Its composite index leads with packId, not babyId.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pack_items` (`id` BLOB NOT NULL, `packId` BLOB NOT NULL, `babyId` BLOB NOT NULL, `name` TEXT NOT NULL, `checked` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pack_items_packId_updatedAt` ON `pack_items` (`packId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pack_items_updatedAt` ON `pack_items` (`updatedAt`)")
            }
        }

        /** v18 -> v19: add `packs.icon`. Guarded because [MIGRATION_17_18]
         *  already creates the column, so a second ALTER would fail with a
         *  duplicate column name. */
        internal val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                val hasIcon = db.query("PRAGMA table_info(`packs`)").use { cursor ->
                    val nameIndex = cursor.getColumnIndexOrThrow("name")
                    generateSequence { if (cursor.moveToNext()) cursor.getString(nameIndex) else null }
                        .any { it == "icon" }
                }
                // For a file that went through MIGRATION_17_18, hasIcon is true and nothing runs.
                // Otherwise the column is added as nullable TEXT, and existing packs read null.
                if (!hasIcon) {
                    db.execSQL("ALTER TABLE `packs` ADD COLUMN `icon` TEXT")
                }
            }
        }

        /** v19 -> v20: per-child vaccine plan preset. Purely additive;
         *  existing rows get the 'cn' column default. */
        internal val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Adding the column with ALTER avoids rebuilding `babies` the way MIGRATION_8_9
                // did. The default is required because the column is NOT NULL.
                db.execSQL("ALTER TABLE `babies` ADD COLUMN `vaccinePlan` TEXT NOT NULL DEFAULT 'cn'")
            }
        }

        /** v20 -> v21: add the food-mark table. Fully additive — a new table. */
        internal val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // reactionsJson and note are NOT NULL, so a mark with no reactions or note still
                // stores a string. No unique index is created, so two marks may share a name for
                // the same baby.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `food_marks` (`id` BLOB NOT NULL, `babyId` BLOB NOT NULL, `name` TEXT NOT NULL, `level` TEXT NOT NULL, `reactionsJson` TEXT NOT NULL, `note` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_food_marks_babyId_updatedAt` ON `food_marks` (`babyId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_food_marks_updatedAt` ON `food_marks` (`updatedAt`)")
            }
        }

        /** v21 -> v22: the care-name table. Fully additive — a new table. */
        internal val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Only the id primary key is enforced. Two rows may share the same babyId, kind
                // and name.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `care_names` (`id` BLOB NOT NULL, `babyId` BLOB NOT NULL, `kind` TEXT NOT NULL, `name` TEXT NOT NULL, `unit` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_care_names_babyId_updatedAt` ON `care_names` (`babyId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_care_names_updatedAt` ON `care_names` (`updatedAt`)")
            }
        }

        /** v22 -> v23: add the `scheduleDay` column to `checklist_items`.
         *  Purely additive; existing rows read back as null. */
        internal val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `checklist_items` ADD COLUMN `scheduleDay` INTEGER")
            }
        }

        /** v23 -> v24: add `startDate` to `checklist_items`. Purely additive;
         *  existing rows read back as null. */
        internal val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The identifiers are unquoted here. startDate is TEXT, like the other date
                // columns in this schema such as birthday and actualDate.
                db.execSQL("ALTER TABLE checklist_items ADD COLUMN startDate TEXT")
            }
        }

        /** v24 -> v25: pack sections table, plus `pack_items.sectionId` when
         *  the column is not there yet. */
        internal val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The primary key is declared on the column itself, which SQLite records the same
                // way as a table-level PRIMARY KEY(id). trimIndent only strips the shared leading
                // whitespace of the Kotlin literal before the SQL runs.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS pack_sections (
                        id BLOB NOT NULL PRIMARY KEY,
                        packId BLOB NOT NULL,
                        babyId BLOB NOT NULL,
                        name TEXT NOT NULL,
                        sortOrder INTEGER NOT NULL,
                        deleted INTEGER NOT NULL,
                        dirty INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_pack_sections_packId_updatedAt ON pack_sections (packId, updatedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_pack_sections_updatedAt ON pack_sections (updatedAt)")
                val hasSectionId = db.query("PRAGMA table_info(pack_items)").use { cursor ->
                    val nameIndex = cursor.getColumnIndexOrThrow("name")
                    generateSequence { if (cursor.moveToNext()) cursor.getString(nameIndex) else null }
                        .any { it == "sectionId" }
                }
                // The added sectionId is a nullable BLOB, so every existing item starts with no
                // section. No foreign key ties it to pack_sections.
                if (!hasSectionId) {
                    db.execSQL("ALTER TABLE pack_items ADD COLUMN sectionId BLOB")
                }
            }
        }

        /** v25 -> v26: add the `title` column to `babies`. A new NOT NULL
         *  column must name a default; existing babies backfill to the empty
         *  title. */
        internal val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE babies ADD COLUMN title TEXT NOT NULL DEFAULT ''")
            }
        }

        /** All shipped migrations in order v1→latest. */
        internal fun migrations(): Array<Migration> = arrayOf(
            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
            MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
            MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
            MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15,
            MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18,
            MIGRATION_18_19, MIGRATION_19_20, MIGRATION_20_21,
            MIGRATION_21_22, MIGRATION_22_23, MIGRATION_23_24,
            MIGRATION_24_25, MIGRATION_25_26,
        )

        /**
         * Uses double-checked locking. The first read of INSTANCE skips the lock once the database
         * exists, and the second read inside synchronized(this) stops two threads that both saw
         * null from building two instances. If threads A and B arrive together in a fresh process,
         * A builds and stores the instance while B waits, then B finds it set and returns the same
         * object. build() does not open the file: Room opens it and runs any migrations on the
         * first database access.
         */
        fun getDatabase(context: Context): BabyDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // The fixed name "babies-db" must match the name that wipeLocal deletes.
                    val instance = builder(
                        context = context,
                        name = "babies-db",
                    ).build()
                    // INSTANCE is assigned only after build() returns, so an exception while
                    // building leaves it null and the next call tries again.
                    INSTANCE = instance
                    instance
                }
            }
        }

        /**
         * Returns an unbuilt builder with every migration registered, so a caller can set more
         * options before build(). Passing applicationContext keeps the database from holding an
         * Activity or Service context. No destructive fallback is configured, so Room throws on
         * open when the stored version has no chain of migrations up to 26.
         */
        fun builder(
            context: Context,
            name: String,
        ): RoomDatabase.Builder<BabyDatabase> {
            return Room.databaseBuilder(
                context.applicationContext,
                BabyDatabase::class.java,
                name,
            ).addMigrations(*migrations())
        }

        /** Close, erase process-wide reference, and delete the database file. */
        @Synchronized
        fun wipeLocal(context: Context) {
            // On this companion member, @Synchronized locks the companion object, the same monitor
            // that getDatabase uses, so a wipe cannot interleave with building an instance.
            // Closing first releases the open connections before the file is removed.
            INSTANCE?.close()
            // INSTANCE is cleared so the next getDatabase call builds a fresh instance instead of
            // returning the closed one.
            INSTANCE = null
            // deleteDatabase also removes the journal and WAL files stored beside the database. On
            // the next open, Room creates the schema directly at version 26 from the entities,
            // without running any migration.
            context.applicationContext.deleteDatabase("babies-db")
        }
    }
}
