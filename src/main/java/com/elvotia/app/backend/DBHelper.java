/*
 * Creates the library's SQLite schema and seeds the built-in paper sizes. SQLiteOpenHelper
 * compares the stored schema version with the one passed to the constructor and calls onCreate,
 * onUpgrade or onDowngrade. onCreate and onUpgrade both run createTables and then seedPaperSizes.
 * Every statement uses IF NOT EXISTS or INSERT OR IGNORE, so running the same steps over an
 * existing database only adds what is missing. onDowngrade runs only createTables. The table
 * definitions, the indexes and the seed arrays are static constants shared by all three callbacks.
 */
package com.elvotia.app.backend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens (and creates) the library database <storage root>/app.db.
 *
 * DBService passes its arguments on unchanged, and PSStorage calls it as
 * (context, <storage root absolute path>, "app.db", version), so the file is new File(dir, name).
 * An absolute path as the helper's database name is opened as is.
 *
 * Every query reads columns by position ("select *", "d.*, p.*"), so each table here has exactly the
 * columns of its model's Cursor constructor, in that order. Integers: i_* and b_* (dates in epoch
 * milliseconds, booleans 0/1, enums by ordinal); text: c_*.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Because of IF NOT EXISTS, editing this definition never changes a document table that
     * already exists: onUpgrade only creates tables that are missing. An INTEGER PRIMARY KEY
     * column is SQLite's rowid, so inserting null there assigns the next id.
     */
    private static final String SQL_CREATE_DOCUMENT =
            "CREATE TABLE IF NOT EXISTS document ("
                    + "i_document_id INTEGER PRIMARY KEY, "
                    + "c_document_title TEXT, "
                    + "i_date_create INTEGER, "
                    + "i_date_modify INTEGER, "
                    + "c_search_keyword TEXT, "
                    + "i_paper_size_id INTEGER, "
                    + "i_document_group_id INTEGER, "
                    + "i_page_content_mode INTEGER, "
                    + "i_page_orientation INTEGER, "
                    + "i_page_margin_top INTEGER, "
                    + "i_page_margin_left INTEGER, "
                    + "i_page_margin_bottom INTEGER, "
                    + "i_page_margin_right INTEGER, "
                    + "i_is_directory INTEGER, "
                    + "i_directory_id INTEGER, "
                    + "i_date_trash INTEGER, "
                    + "i_opt INTEGER, "
                    + "c_opt TEXT, "
                    + "i_status INTEGER, "
                    + "i_document_scroll_y INTEGER)";

    /**
     * c_ocr comes before c_note (PSPage's Cursor constructor).
     */
    private static final String SQL_CREATE_PAGE =
            "CREATE TABLE IF NOT EXISTS page ("
                    + "i_page_id INTEGER PRIMARY KEY, "
                    + "c_storage_path TEXT, "
                    + "i_date_create INTEGER, "
                    + "i_date_modify INTEGER, "
                    + "c_search_keyword TEXT, "
                    + "i_page_index INTEGER, "
                    + "b_is_process_completed INTEGER, "
                    + "i_document_id INTEGER, "
                    + "c_original_file_name TEXT, "
                    + "i_result_file_size INTEGER, "
                    + "i_result_image_width INTEGER, "
                    + "i_result_image_height INTEGER, "
                    + "c_ocr TEXT, "
                    + "c_note TEXT, "
                    + "i_date_ocr INTEGER, "
                    + "i_date_note INTEGER, "
                    + "c_title TEXT, "
                    + "i_jpg_quality INTEGER, "
                    + "i_file_type INTEGER, "
                    + "i_date_trash INTEGER, "
                    + "i_opt INTEGER, "
                    + "c_opt TEXT, "
                    + "i_status INTEGER)";

    /**
     * Widths and heights are whole points. The seed insert sets both b_ flags to 1 for every
     * built-in row.
     */
    private static final String SQL_CREATE_PAPER_SIZE =
            "CREATE TABLE IF NOT EXISTS paper_size ("
                    + "i_paper_size_id INTEGER PRIMARY KEY, "
                    + "c_paper_size_name TEXT, "
                    + "i_width_in_point INTEGER, "
                    + "i_height_in_point INTEGER, "
                    + "b_is_builtin INTEGER, "
                    + "b_is_show_in_select_list INTEGER, "
                    + "i_paper_size_group_id INTEGER, "
                    + "c_unit_display TEXT)";

    private static final String SQL_CREATE_PAPER_SIZE_GROUP =
            "CREATE TABLE IF NOT EXISTS paper_size_group ("
                    + "i_paper_size_group_id INTEGER PRIMARY KEY, "
                    + "c_paper_size_group_name TEXT)";

    private static final String SQL_CREATE_DOCUMENT_GROUP =
            "CREATE TABLE IF NOT EXISTS document_group ("
                    + "i_document_group_id INTEGER PRIMARY KEY, "
                    + "c_document_group_name TEXT, "
                    + "i_date_create INTEGER, "
                    + "i_date_modify INTEGER, "
                    + "i_order INTEGER)";

    /**
     * After the three totals come nine local and nine remote counters. Each side counts add,
     * update and trash for directories, documents and pages, in that order.
     */
    private static final String SQL_CREATE_SYNC_HISTORY =
            "CREATE TABLE IF NOT EXISTS sync_history ("
                    + "i_sync_history_id INTEGER PRIMARY KEY, "
                    + "i_sync_cloud_type INTEGER, "
                    + "c_account_id TEXT, "
                    + "i_date_created INTEGER, "
                    + "i_date_start INTEGER, "
                    + "i_date_end INTEGER, "
                    + "i_connection_status INTEGER, "
                    + "i_sync_status INTEGER, "
                    + "c_error_message TEXT, "
                    + "i_total_dir INTEGER, "
                    + "i_total_doc INTEGER, "
                    + "i_total_page INTEGER, "
                    + "i_local_dir_add INTEGER, "
                    + "i_local_dir_update INTEGER, "
                    + "i_local_dir_trash INTEGER, "
                    + "i_local_doc_add INTEGER, "
                    + "i_local_doc_update INTEGER, "
                    + "i_local_doc_trash INTEGER, "
                    + "i_local_page_add INTEGER, "
                    + "i_local_page_update INTEGER, "
                    + "i_local_page_trash INTEGER, "
                    + "i_remote_dir_add INTEGER, "
                    + "i_remote_dir_update INTEGER, "
                    + "i_remote_dir_trash INTEGER, "
                    + "i_remote_doc_add INTEGER, "
                    + "i_remote_doc_update INTEGER, "
                    + "i_remote_doc_trash INTEGER, "
                    + "i_remote_page_add INTEGER, "
                    + "i_remote_page_update INTEGER, "
                    + "i_remote_page_trash INTEGER)";

    /**
     * Columns as PSSyncStatusDocument reads and writes them.
     */
    private static final String SQL_CREATE_SYNC_STATS_DOCUMENT =
            "CREATE TABLE IF NOT EXISTS sync_stats_document ("
                    + "i_document_id INTEGER PRIMARY KEY, "
                    + "c_etag_model_local TEXT, "
                    + "c_etag_model_remote TEXT)";

    /**
     * Columns as PSSyncStatusPage reads and writes them.
     */
    private static final String SQL_CREATE_SYNC_STATS_PAGE =
            "CREATE TABLE IF NOT EXISTS sync_stats_page ("
                    + "i_page_id INTEGER PRIMARY KEY, "
                    + "c_etag_model_local TEXT, "
                    + "c_etag_model_remote TEXT, "
                    + "c_etag_image_local TEXT, "
                    + "c_etag_image_remote TEXT)";

    /**
     * Statements run in array order. The tables come before the two indexes, so each CREATE INDEX
     * finds its table already present.
     */
    private static final String[] SQL_CREATE_ALL = {
            SQL_CREATE_DOCUMENT,
            SQL_CREATE_PAGE,
            SQL_CREATE_PAPER_SIZE,
            SQL_CREATE_PAPER_SIZE_GROUP,
            SQL_CREATE_DOCUMENT_GROUP,
            SQL_CREATE_SYNC_HISTORY,
            SQL_CREATE_SYNC_STATS_DOCUMENT,
            SQL_CREATE_SYNC_STATS_PAGE,
            "CREATE INDEX IF NOT EXISTS idx_page_document ON page (i_document_id)",
            "CREATE INDEX IF NOT EXISTS idx_document_directory ON document (i_directory_id)",
    };

    /**
     * Built-in paper size groups: {id, name}.
     */
    public static final int PAPER_SIZE_GROUP_ISO_A = 1;
    public static final int PAPER_SIZE_GROUP_ISO_B = 2;
    public static final int PAPER_SIZE_GROUP_NORTH_AMERICA = 3;
    public static final int PAPER_SIZE_GROUP_ANSI = 4;
    public static final int PAPER_SIZE_GROUP_OTHER = 5;

    /**
     * Each row holds the two bind values for SQL_INSERT_PAPER_SIZE_GROUP, in placeholder order.
     */
    private static final Object[][] PAPER_SIZE_GROUPS = {
            {PAPER_SIZE_GROUP_ISO_A, "ISO A"},
            {PAPER_SIZE_GROUP_ISO_B, "ISO B"},
            {PAPER_SIZE_GROUP_NORTH_AMERICA, "North American"},
            {PAPER_SIZE_GROUP_ANSI, "ANSI"},
            {PAPER_SIZE_GROUP_OTHER, "Other"},
    };

    /**
     * Built-in paper sizes: {id, name, width pt, height pt, group, unit}. The ids are the ones the
     * PDF export maps to its page sizes (ExportUtil.getSize); 1 pt = 1/72 in. A4 (5) is the default
     * paper size of new documents (PSSettings.defaultPDFpaperSizeID).
     */
    private static final Object[][] PAPER_SIZES = {
            {4, "A3", 842, 1191, PAPER_SIZE_GROUP_ISO_A, "mm"},
            {5, "A4", 595, 842, PAPER_SIZE_GROUP_ISO_A, "mm"},
            {6, "A5", 420, 595, PAPER_SIZE_GROUP_ISO_A, "mm"},
            {14, "B4", 709, 1001, PAPER_SIZE_GROUP_ISO_B, "mm"},
            {15, "B5", 499, 709, PAPER_SIZE_GROUP_ISO_B, "mm"},
            {35, "Letter", 612, 792, PAPER_SIZE_GROUP_NORTH_AMERICA, "in"},
            {36, "Legal", 612, 1008, PAPER_SIZE_GROUP_NORTH_AMERICA, "in"},
            {37, "Ledger", 1224, 792, PAPER_SIZE_GROUP_NORTH_AMERICA, "in"},
            {38, "Tabloid", 792, 1224, PAPER_SIZE_GROUP_NORTH_AMERICA, "in"},
            {39, "Executive", 522, 756, PAPER_SIZE_GROUP_NORTH_AMERICA, "in"},
            {40, "ANSI C", 1224, 1584, PAPER_SIZE_GROUP_ANSI, "in"},
            {41, "ANSI D", 1584, 2448, PAPER_SIZE_GROUP_ANSI, "in"},
            {42, "ANSI E", 2448, 3168, PAPER_SIZE_GROUP_ANSI, "in"},
            {62, "Business Card", 252, 144, PAPER_SIZE_GROUP_OTHER, "in"},
    };

    /**
     * INSERT OR IGNORE skips a group whose id already exists, so seeding again keeps any stored
     * name.
     */
    private static final String SQL_INSERT_PAPER_SIZE_GROUP =
            "INSERT OR IGNORE INTO paper_size_group (i_paper_size_group_id, c_paper_size_group_name) VALUES (?, ?)";

    /**
     * The six placeholders take a PAPER_SIZES row in order (id, name, width, height, group, unit),
     * and both flags are fixed at 1. For example, {5, "A4", 595, 842, 1, "mm"} stores
     * i_paper_size_id 5, which is 595 / 72 ≈ 8.26 in wide. Rows are stored as listed, so Ledger
     * (1224 × 792) and Business Card (252 × 144) are wider than tall, while Tabloid is the same
     * sheet upright. An existing id is left untouched.
     */
    private static final String SQL_INSERT_PAPER_SIZE =
            "INSERT OR IGNORE INTO paper_size (i_paper_size_id, c_paper_size_name, i_width_in_point, "
                    + "i_height_in_point, b_is_builtin, b_is_show_in_select_list, i_paper_size_group_id, "
                    + "c_unit_display) VALUES (?, ?, ?, ?, 1, 1, ?, ?)";

    /**
     * @param dir     the folder of the database (the storage root), as PSStorage passes it
     * @param name    the database file name ("app.db")
     * @param version the schema version (PSStorage.DATABASE_VERSION)
     */
    public DBHelper(Context context, String dir, String name, int version) {
        // Passing the full path places the file in the storage root rather than the app's default
        // database folder. The null argument selects the default cursor factory. The constructor
        // does not open the database; the first getReadableDatabase or getWritableDatabase call
        // does, and that call runs the callbacks below.
        super(context, new File(dir, name).getAbsolutePath(), null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables must exist before seeding, because the inserts target paper_size_group and
        // paper_size.
        createTables(db);
        seedPaperSizes(db);
    }

    /**
     * Databases from older versions (e.g. restored from an old backup) get every missing table and
     * the built-in paper sizes; existing tables and rows are kept.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not consulted, so every upgrade takes the same idempotent
        // path as a fresh create.
        createTables(db);
        seedPaperSizes(db);
    }

    /**
     * A database from a newer version is used as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws. Overriding it keeps the database usable;
        // only missing tables are added, and no seed rows are inserted.
        createTables(db);
    }

    private static void createTables(SQLiteDatabase db) {
        // execSQL runs a single statement per call, hence one call per entry.
        for (String sql : SQL_CREATE_ALL) {
            db.execSQL(sql);
        }
    }

    /**
     * Inserts the built-in groups and sizes that are not there yet (by id).
     */
    private static void seedPaperSizes(SQLiteDatabase db) {
        for (Object[] group : PAPER_SIZE_GROUPS) {
            // The Object[] row is the bind-argument array: its Integer and String values fill the
            // ? placeholders from left to right.
            db.execSQL(SQL_INSERT_PAPER_SIZE_GROUP, group);
        }
        for (Object[] size : PAPER_SIZES) {
            db.execSQL(SQL_INSERT_PAPER_SIZE, size);
        }
    }
}
