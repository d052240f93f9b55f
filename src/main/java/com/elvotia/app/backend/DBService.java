/*
 * Maps documents, pages, paper sizes and sync bookkeeping onto SQLite tables through one DBHelper
 * built in the constructor. Each method asks the helper for a readable or writable database on
 * every call and builds its SQL with numbers and enum ordinals written into the text, while user
 * strings are bound as ? arguments. Rows become model objects whose cursor constructors can start
 * reading at a column offset, so one joined row can fill a document and then a page, or a paper
 * size and then its group. Inserts replace a zero id with SystemUtil.getRandomIntId before
 * writing, and page edits also refresh the owning document's modify date. Batch updates reuse one
 * compiled statement inside a single transaction.
 */
package com.elvotia.app.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.PSPaperSizeGroup;
import com.elvotia.app.model.PSSyncHistory;
import com.elvotia.app.model.PSSyncStatusDocument;
import com.elvotia.app.model.PSSyncStatusPage;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.model.bean.PSPaperSizeInfoBean;
import com.elvotia.app.model.bean.PSTrashDocumentInfoBean;
import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.PSSyncStorageManager;
import com.elvotia.app.sync.metadata.PSDocumentMetaData;
import com.elvotia.app.sync.metadata.PSPageMetaData;
import com.elvotia.app.util.NumberAwareStringComparator;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.SystemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Its only state is the helper. Every call stands on its own apart from what it writes to the
 * database.
 */
public class DBService {

  /**
   * Assigned once in the constructor. Methods fetch a database from it on each call rather than
   * keeping one open here.
   */
  private DBHelper dbHelper;

  /**
   * Package-private, so instances are created from inside com.elvotia.app.backend. dir, name and
   * version are passed unchanged to the helper.
   */
  DBService(Context context, String dir, String name, int version) {
    dbHelper = new DBHelper(context, dir, name, version);
  }

  /**
   * Re-sorts in place only for the two name orders, replacing the SQL title order with the order
   * of NumberAwareStringComparator.ASC or DESC. Every other sortBy leaves the list exactly as the
   * query returned it.
   */
  private static void sortByNameIfNeeded(List<PSDocumentInfoBean> allDocument, PSGlobal.PSDocumentSortBy sortBy) {

    if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC
        || sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC) {
      if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC) {
        Collections.sort(allDocument, NumberAwareStringComparator.ASC);
      } else {
        Collections.sort(allDocument, NumberAwareStringComparator.DESC);
      }
    }

  }

  public DBHelper getDbHelper() {
    return dbHelper;
  }

  /**
   * An id of 0 returns false without touching the database. Otherwise the result is true only if a
   * document row with that id exists.
   */
  public boolean updatePSDocumentLastScrollY(int id, int lastScrollY) {
    if (id == 0) {
      return false;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("i_document_scroll_y", lastScrollY);
    return (db.update("document", cv, "i_document_id" + "=" + id, null) > 0);
  }

  /**
   * Unlike the scroll update, id 0 returns true. updatePSPage passes a page's documentID here, so
   * a page whose documentID is 0 still reports success. The date is stored as epoch milliseconds.
   */
  public boolean updatePSDocumentDateModify(int id, Date date) {
    if (id == 0) {
      return true;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("i_date_modify", date.getTime());
    return (db.update("document", cv, "i_document_id" + "=" + id, null) > 0);
  }

  /**
   * Has no zero-id guard. Returns false when no page row has this id.
   */
  public boolean updatePSPageDateModify(int pageID, Date date) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("i_date_modify", date.getTime());
    return (db.update("page", cv, "i_page_id" + "=" + pageID, null) > 0);
  }

  /**
   * Returns null when no row matches. If several rows matched, the loop would keep the last one
   * read.
   */
  public PSDocument selectPSDocument(int documentID) {
    String select = "select * from document where i_document_id" + " = " + documentID;
    PSDocument ret = null;
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      ret = new PSDocument(cursor);
    }
    cursor.close();
    return ret;
  }

  /**
   * A documentID of 0 is replaced with a random id on the caller's object, so after the call the
   * object carries the id that was stored. Any SQLException from the insert is wrapped in
   * PSException, so the method either returns true or throws.
   */
  public boolean insertPSDocument(PSDocument document) throws PSException {
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    if (document.documentID == 0) {
      document.documentID = SystemUtil.getRandomIntId();
    }
    boolean result = false;
    ContentValues cv = document.getContentValue();
    try {
      int rowId = (int) db.insertOrThrow("document", null, cv);
      System.out.print(rowId);
      result = true;

    } catch (SQLException e) {
      throw new PSException(e);
    }

    return result;
  }

  /**
   * Overwrites the row keyed by documentID with every column from getContentValue. Returns false
   * when no row has that id.
   */
  public boolean updatePSDocument(PSDocument document) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = document.getContentValue();
    return (db.update("document", cv, "i_document_id" + "=" + document.documentID, null) > 0);
  }

  /**
   * Removes only the document row. Pages with this i_document_id and the document's sync status
   * row are left in place by this method.
   */
  public boolean deletePSDocument(PSDocument document) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    return (db.delete("document", "i_document_id" + "=" + document.documentID, null) > 0);
  }

  /**
   * A null, empty or whitespace-only keyword selects the plain listing. Any other keyword goes to
   * the search variant untrimmed, so " abc" is searched as "% abc%".
   */
  public List<PSDocumentInfoBean> selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus status,
                                                                        PSGlobal.PSDocumentSortBy sortBy, String keyword) {
    if (keyword == null || keyword.trim().length() == 0) {
      return internalSelectAllDocumentWithFirstPageOrderBy(status, sortBy);
    }
    return internalSelectAllDocumentWithFirstPageOrderBy(status, sortBy, keyword);

  }

  /**
   * Produces one entry per document, in any status. The row holds the document's columns, then the
   * columns of its lowest-indexed page in the given status, then page_count, document_size and
   * unfinished for that status. Documents without such a page still appear through the left join,
   * with null page columns.
   */
  private List<PSDocumentInfoBean> internalSelectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus status,
                                                                                 PSGlobal.PSDocumentSortBy sortBy) {
    List<PSDocumentInfoBean> ret = new ArrayList<PSDocumentInfoBean>();
    // The gp subquery groups pages of the status by document to get the minimum i_page_index, the
    // page count, the summed i_result_file_size, and how many pages have b_is_process_completed
    // false. Joining back on that minimum index picks the first page. The outer group by keeps one
    // row per document even when two pages share the lowest index.
    String select =
        "select d.*, posible_first_page.* from document d left join "
            + "(select  p.*, gp.page_count ,gp.document_size, gp.unfinished  from page p inner join "
            + "(select i_document_id,MIN(i_page_index) as min_page_index, COUNT(i_page_id) as page_count,"
            + " SUM(case when b_is_process_completed then 0 else 1 end)  as unfinished,SUM(i_result_file_size) as document_size  from page where i_status = "
            + status.ordinal()
            + " " + " group by  i_document_id) gp on p.i_document_id =  gp.i_document_id and p.i_page_index = gp.min_page_index "
            + " where p.i_status= " + status.ordinal()
            + ") as posible_first_page "
            + "on d.i_document_id = posible_first_page.i_document_id" + " group by d.i_document_id ";
    // Folders come first in SQL, then the chosen key. A sortBy not matched below adds no second
    // key.
    select += " order by d.i_is_directory desc";
    if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateASC) {
      select += ", d.i_date_create asc";
    } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC) {
      select += ", d.i_date_create desc";
    } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC) {
      select += ", d.i_date_modify asc";
    } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
      select += ", d.i_date_modify desc";
    } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC) {
      select += ", d.c_document_title COLLATE NOCASE asc";
    } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC) {
      select += ", d.c_document_title COLLATE NOCASE desc";
    }



    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    // PSPage starts reading at document.columnCount, so the three aggregates sit right after the
    // two models' columns. Each aggregate is read only when its index exists in the cursor.
    while (cursor.moveToNext()) {
      PSDocument document = new PSDocument(cursor);
      PSPage firstPage = new PSPage(cursor, document.columnCount);
      PSDocumentInfoBean infoBean = new PSDocumentInfoBean();
      infoBean.document = document;
      infoBean.firstPage = firstPage;
      // For example, if the document spans 12 columns and the page 20, page_count is column 32,
      // document_size 33 and unfinished 34.
      int pageCountIndex = document.columnCount + firstPage.columnCount;
      if (pageCountIndex < cursor.getColumnCount()) {
        int pageCount = cursor.getInt(pageCountIndex);
        infoBean.pageCount = pageCount;
      }

      int documentSizeIndex = document.columnCount + firstPage.columnCount + 1;
      if (documentSizeIndex < cursor.getColumnCount()) {
        infoBean.documentSize = cursor.getInt(documentSizeIndex);
      }

      int unfinishPageIndex = document.columnCount + firstPage.columnCount + 2;
      if (unfinishPageIndex < cursor.getColumnCount()) {
        infoBean.unfinishedCount = cursor.getInt(unfinishPageIndex);
      }

      // A page count of 0 means no page in the status was joined. firstPage is then dropped, so
      // callers get null instead of a page built from empty join columns.
      if (infoBean.pageCount == 0) {
        infoBean.firstPage = null;
      }
      ret.add(infoBean);
    }
    cursor.close();

    // force natural sort
    sortByNameIfNeeded(ret, sortBy);

    // The name sort above orders the whole list and can mix folders among documents. These two
    // passes put all folders back ahead of all documents while keeping the relative order inside
    // each group.
    List<PSDocumentInfoBean> foldersFirst = new ArrayList<PSDocumentInfoBean>();
    for (PSDocumentInfoBean infoBean: ret) {
      if (infoBean.document.isDirectory) {
        foldersFirst.add(infoBean);
      }
    }

    for (PSDocumentInfoBean infoBean: ret) {
      if (!infoBean.document.isDirectory) {
        foldersFirst.add(infoBean);
      }
    }

    return foldersFirst;
  }

  /**
   * Wraps the same document and first-page rows as the plain listing, without the unfinished
   * column, as main. It left-joins them to a per-document count of pages in the status whose
   * title, note or OCR text contains the keyword. A document is kept when its own title matches or
   * at least one of its pages matches.
   */
  private List<PSDocumentInfoBean> internalSelectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus status,
                                                                                 PSGlobal.PSDocumentSortBy sortBy, String keyword) {
    List<PSDocumentInfoBean> ret = new ArrayList<PSDocumentInfoBean>();

    String select1 =
        "select main.*,sub.p_count from ("
            + "select d.*, posible_first_page.* from document d left join "
            + "(select  p.*, gp.page_count ,gp.document_size  from page p inner join " + " (select i_document_id,"
            + "MIN(i_page_index) as min_page_index, COUNT(i_page_id) as page_count,"
            + "SUM(i_result_file_size) as document_size " + " from page " + " where i_status = "
            + status.ordinal()
            + "  group by  i_document_id) gp " + " on p.i_document_id =  gp.i_document_id and "
            + "p.i_page_index = gp.min_page_index " + "where p.i_status=" + status.ordinal()
            + ") as posible_first_page "
            + " on d.i_document_id = posible_first_page.i_document_id" + " group by d.i_document_id" + ") as main ";
    // the keyword is bound as a query argument
    String select2 =
        "left join (select p.i_document_id, count(*) as p_count from page p where p.i_status = "
            + status.ordinal()
            + " and (p.c_title LIKE ? or p.c_note LIKE ? or p.c_ocr LIKE ? COLLATE NOCASE) "
            + " group by p.i_document_id) as sub on main.i_document_id = sub.i_document_id";
    // This holds the fourth ? placeholder. The other three are in select2, and all four are bound
    // below in order to the same likeKeyword.
    String select3 =
        " where main.c_document_title LIKE ? COLLATE NOCASE or " + "sub.p_count > 0 ";
    String select = select1 + select2 + select3;

    // Sorting happens only in SQL here. No natural-sort pass or folder regrouping follows, unlike
    // the keyword-free listing.
    select += " order by main.i_is_directory desc";
    if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateASC) {
      select += ", main.i_date_create asc";
    } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC) {
      select += ", main.i_date_create desc";
    } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC) {
      select += ", main.i_date_modify asc";
    } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
      select += ", main.i_date_modify desc";
    } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC) {
      select += ", main.c_document_title COLLATE NOCASE asc";
    } else if (sortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC) {
      select += ", main.c_document_title COLLATE NOCASE desc";
    }

    // Turns the keyword into a substring pattern, e.g. "inv" becomes "%inv%". A % or _ typed in
    // the keyword keeps its LIKE wildcard meaning.
    String likeKeyword = "%" + keyword + "%";

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, new String[] {likeKeyword, likeKeyword, likeKeyword, likeKeyword});
    while (cursor.moveToNext()) {
      PSDocument document = new PSDocument(cursor);
      PSPage firstPage = new PSPage(cursor, document.columnCount);
      PSDocumentInfoBean infoBean = new PSDocumentInfoBean();
      infoBean.document = document;
      infoBean.firstPage = firstPage;
      // These reads have no bounds check. Because select1 has no unfinished column, the third
      // column after the page is sub.p_count, which becomes searchPageCount, and unfinishedCount
      // keeps its default.
      infoBean.pageCount = cursor.getInt(document.columnCount + firstPage.columnCount);
      infoBean.documentSize = cursor.getInt(document.columnCount + firstPage.columnCount + 1);
      infoBean.searchPageCount = cursor.getInt(document.columnCount + firstPage.columnCount + 2);
      if (infoBean.pageCount == 0) {
        infoBean.firstPage = null;
      }
      ret.add(infoBean);
    }
    cursor.close();
    return ret;
  }

  /**
   * Returns pages that finished processing (b_is_process_completed non-zero) and have normal
   * status. The other BackupMerge selectors and selectPageMetaDataList use the same filter, so
   * they describe one page set.
   */
  public List<PSPage> selectAllPageToBackup() {
    List<PSPage> ret = new ArrayList<PSPage>();

    String select = "select *  from page where b_is_process_completed != 0 and i_status = "
        + PSGlobal.PSItemStatus.kStatusNormal.ordinal();

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      PSPage pageInfo = new PSPage(cursor);
      ret.add(pageInfo);
    }
    cursor.close();

    return ret;
  }

  /**
   * Joins each document to its count of completed normal-status pages. Non-folder documents are
   * kept only when that count is positive. Folders are kept whatever their page count, unless
   * their own status is trash. Results are ordered by modification date, oldest first.
   */
  public List<PSDocument> selectAllDocumentForBackupMerge() {
    List<PSDocument> ret = new ArrayList<PSDocument>();

    String select =
        "select d.*, gp.page_count  from document d  "
            + "left join   (select i_document_id, COUNT(i_page_id) as page_count  "
            + "from page where b_is_process_completed != 0 and i_status="
            + PSGlobal.PSItemStatus.kStatusNormal.ordinal() + " group by  i_document_id) as gp"
            + " on  d.i_document_id = gp.i_document_id order by d.i_date_modify";
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    PSDocument document = null;
    while (cursor.moveToNext()) {
      document = new PSDocument(cursor);
      int pageCount = 0;

      // page_count is the only column after the document's own. It is null for documents with no
      // qualifying page and is consulted only for non-folders.
      pageCount = cursor.getInt(document.columnCount);

      if (document.isDirectory == false) {
        if (pageCount > 0) {
          ret.add(document);
        }
      } else {
        if (document.isDirectory == true && document.status != PSGlobal.PSItemStatus.kStatusTrash) {
          ret.add(document);
        }
      }

    }
    cursor.close();

    return ret;
  }

  /**
   * Counts the same completed, normal-status pages that selectAllPageToBackup returns. The result
   * starts at 0 and is replaced by the single aggregate row.
   */
  public int selectAllPageCountforBackupMerge() {
    String select =
        "select count(*) from page where b_is_process_completed != 0 and i_status="
            + PSGlobal.PSItemStatus.kStatusNormal.ordinal();

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    int pageCount = 0;
    while (cursor.moveToNext()) {
      pageCount = cursor.getInt(0);
    }
    cursor.close();

    return pageCount;
  }

  /**
   * Returns the ids of the completed, normal-status pages, in whatever order SQLite yields, since
   * there is no order by.
   */
  public List<Integer> selectAllAppDataPageIDForBackupMerge() {
    List<Integer> ret = new ArrayList<Integer>();

    String select =
        "select i_page_id  from page where b_is_process_completed != 0 and i_status="
            + PSGlobal.PSItemStatus.kStatusNormal.ordinal();

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {

      int pageID = cursor.getInt(0);
      ret.add(pageID);
    }
    cursor.close();

    return ret;
  }

  /**
   * Returns c_storage_path of the same completed, normal-status pages, one entry per page, so
   * duplicate paths stay duplicated.
   */
  public List<String> selectAllPageStorageDirForBackupMerge() {
    List<String> ret = new ArrayList<String>();

    String select =
        "select c_storage_path  from page where b_is_process_completed != 0 and i_status="
            + PSGlobal.PSItemStatus.kStatusNormal.ordinal();

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {

      String storagePath = cursor.getString(0);
      ret.add(storagePath);
    }
    cursor.close();

    return ret;
  }

  /**
   * Returns null when no page has this id.
   */
  public PSPage selectPageByID(int pageID) {
    String select = "select * from page where i_page_id = " + pageID;
    PSPage ret = null;
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      ret = new PSPage(cursor);
    }
    cursor.close();
    return ret;
  }

  /**
   * Returns direct children only, in any status. Non-folder documents come first because
   * i_is_directory sorts ascending here, the opposite of the listing queries.
   */
  public List<PSDocument> selectAllDocumentInDirectory(PSDocument parentDocument) {
    List<PSDocument> ret = new ArrayList<PSDocument>();

    String select =
        "select *  from document where i_directory_id = " + parentDocument.documentID
            + " order by i_is_directory asc";

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      PSDocument document = new PSDocument(cursor);
      ret.add(document);
    }
    cursor.close();

    return ret;
  }

  /**
   * Same as the overload, but only children whose own status matches are returned.
   */
  public List<PSDocument> selectAllDocumentInDirectory(PSDocument parentDocument,
                                                       PSGlobal.PSItemStatus status) {
    List<PSDocument> ret = new ArrayList<PSDocument>();

    String select =
        "select *  from document where i_directory_id = " + parentDocument.documentID
            + " and i_status = " + status.ordinal() + " order by i_is_directory asc";

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);

    while (cursor.moveToNext()) {

      PSDocument document = new PSDocument(cursor);
      ret.add(document);

    }
    cursor.close();

    return ret;
  }

  /**
   * Ordered by i_page_index with i_date_create breaking ties. updatePSPagesIndex(int) renumbers
   * from exactly this order.
   */
  public List<PSPage> selectAllPageInDocument(int documentID, PSGlobal.PSItemStatus status) {
    List<PSPage> ret = new ArrayList<PSPage>();

    String select =
        "select *  from page where i_document_id = " + documentID + " and i_status = "
            + status.ordinal() + " order by i_page_index, i_date_create";

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      PSPage page = new PSPage(cursor);
      ret.add(page);
    }
    cursor.close();

    return ret;
  }

  public List<Integer> selectAllPageIdsInDocument(int documentID, PSGlobal.PSItemStatus status) {
    List<Integer> ret = new ArrayList<Integer>();

    String select =
        "select i_page_id  from page where i_document_id = " + documentID + " and i_status = "
            + status.ordinal() + " order by i_page_index, i_date_create";

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      int pageId = cursor.getInt(0);
      ret.add(pageId);
    }
    cursor.close();

    return ret;
  }

  /**
   * Returns the count of the document's pages in the given status. COUNT yields one row even for
   * an empty document, so the loop runs once.
   */
  public int selectPageCountInDocument(PSDocument document, PSGlobal.PSItemStatus status) {
    String select =
        "select COUNT(i_page_id) " + "from page where i_document_id = " + document.documentID
            + " and i_status = " + status.ordinal();

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    int ret = 0;
    while (cursor.moveToNext()) {
      ret = cursor.getInt(0);
    }
    cursor.close();
    return ret;
  }

  /**
   * Considers only normal-status pages. MAX over no rows still gives one row holding null, so the
   * loop runs once even for a document without pages.
   */
  public int selectMaxPageIndexInDocument(PSDocument document) {
    String select =
        "select MAX(i_page_index) as max_page_index " + "from page where i_document_id = "
            + document.documentID + " and i_status = " + PSGlobal.PSItemStatus.kStatusNormal.ordinal();

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    int ret = 0;
    while (cursor.moveToNext()) {
      ret = cursor.getInt(0);
    }
    cursor.close();
    return ret;
  }

  /**
   * A pageID of 0 is replaced with a random id on the caller's object before insert. Any
   * SQLException is wrapped in PSException, so the method returns true or throws.
   */
  public boolean insertPSPage(PSPage page) throws PSException {
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    if (page.pageID == 0) {
      page.pageID = SystemUtil.getRandomIntId();
    }
    boolean result = false;
    ContentValues cv = page.getContentValue();
    try {
      int rowId = (int) db.insertOrThrow("page", null, cv);
      System.out.print(rowId);
      result = true;
    } catch (SQLException e) {
      throw new PSException(e);
    }
    return result;

  }

  /**
   * updateOtherInfo only decides whether the page's own dateModify is moved to now. The owning
   * document's modify date is set to now either way. The result is true even when no page row
   * matched, because the update count is ignored.
   */
  public boolean updatePSPage(PSPage page, boolean updateOtherInfo) {

    Date now = new Date();
    if (updateOtherInfo) {
      page.dateModify = now;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = page.getContentValue();
    db.update("page", cv, "i_page_id" + "=" + page.pageID, null);
    updatePSDocumentDateModify(page.documentID, now);
    return true;
  }

  /**
   * Renumbers the document's normal-status pages to 1..n in their current order, so indexes such
   * as 1, 3, 4 become 1, 2, 3.
   */
  public void updatePSPagesIndex(int documentID) {
    List<PSPage> pageList = selectAllPageInDocument(documentID,PSGlobal.PSItemStatus.kStatusNormal);
    updatePSPagesIndex(pageList);
  }

  /**
   * Numbering starts at 1 and follows list order, and the PSPage objects are updated as well as
   * the rows. Only the first page's documentID gets a fresh modify date, so the list should hold
   * pages of one document. An empty list writes nothing and touches no document.
   */
  public boolean updatePSPagesIndex(List<PSPage> pageList) {

    int pageIndex=0;
    for (PSPage page : pageList) {
      pageIndex++;
      page.pageIndex = pageIndex;
    }

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.beginTransaction();
    SQLiteStatement stmt = db.compileStatement("update page set i_page_index=? WHERE i_page_id=?");

    for (PSPage page : pageList) {
      stmt.clearBindings();
      stmt.bindLong(1, page.pageIndex);
      stmt.bindLong(2, page.pageID);
      stmt.execute();
    }
    stmt.close();

    // Marking the transaction successful before endTransaction is what commits the updates. Ending
    // without that mark rolls them back.
    db.setTransactionSuccessful();
    db.endTransaction();

    if (pageList.size() > 0) {
      updatePSDocumentDateModify(pageList.get(0).documentID, new Date());
    }

    return true;
  }

  /**
   * Writes each page's pageIndex and documentID exactly as they are in the objects, which can move
   * pages between documents. Unlike updatePSPagesIndex, it neither renumbers nor refreshes any
   * document's modify date.
   */
  public boolean updatePSPagesForMerge(List<PSPage> pageList) {

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.beginTransaction();
    SQLiteStatement stmt =
        db.compileStatement("update page set i_page_index=?, i_document_id=? WHERE i_page_id=?");

    for (PSPage page : pageList) {
      stmt.clearBindings();
      stmt.bindLong(1, page.pageIndex);
      stmt.bindLong(2, page.documentID);

      stmt.bindLong(3, page.pageID);
      stmt.execute();
    }
    stmt.close();

    db.setTransactionSuccessful();
    db.endTransaction();

    return true;
  }

  /**
   * Returns true whether or not a row was deleted.
   */
  public boolean deletePSPage(PSPage page) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete("page", "i_page_id" + "=" + page.pageID, null);
    return true;

  }

  /**
   * Returns pages whose processing flag is 0, in index order, for one document and status.
   */
  public List<PSPage> selectAllIncompleteProcessPageInDocument(int documentID, PSGlobal.PSItemStatus status) {
    List<PSPage> ret = new ArrayList<PSPage>();

    String select =
        "select * from page where b_is_process_completed = 0 and i_document_id ="
            + documentID + " and i_status = " + status.ordinal() + " order by i_page_index";

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      PSPage page = new PSPage(cursor);
      ret.add(page);
    }
    cursor.close();

    return ret;
  }

  /**
   * The name is bound as an argument. String.valueOf turns a null name into the text "null", so it
   * matches pages stored under that text, not rows with a null column.
   */
  public List<PSPage> selectPagesByOriginalFilename(String fileName) {
    List<PSPage> ret = new ArrayList<PSPage>();

    String select =
        "select * from page where c_original_file_name = ? order by i_page_id";

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, new String[] {String.valueOf(fileName)});
    while (cursor.moveToNext()) {
      PSPage page = new PSPage(cursor);
      ret.add(page);
    }
    cursor.close();

    return ret;
  }


  /**
   * Joins the ids into an IN list, e.g. [5, 9] gives "in (5,9)". An empty list gives "in ()",
   * which SQLite accepts as matching nothing. There is no order by, so results need not follow the
   * input order.
   */
  public List<PSPage> selectPagesByIdList(List<Integer> pageIdList) {
    List<PSPage> ret = new ArrayList<PSPage>();

    String select =
        "select * from page where i_page_id in  (" + StringUtils.join(pageIdList, ",") + ")";

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      PSPage page = new PSPage(cursor);
      ret.add(page);
    }
    cursor.close();

    return ret;
  }

  /**
   * Inserts with whatever i_paper_size_id the content values carry. The value insertOrThrow
   * returns, the new rowid, is then written back into paperSizeID.
   */
  public boolean insertPSPaperSizeWithID(PSPaperSize paperSize) throws PSException {

    SQLiteDatabase db = dbHelper.getWritableDatabase();

    boolean result = false;
    ContentValues cv = paperSize.getContentValue();
    try {
      int id = (int) db.insertOrThrow("paper_size", null, cv);
      paperSize.paperSizeID = id;
      result = true;

    } catch (SQLException e) {
      throw new PSException(e);
    }

    return result;
  }

  /**
   * Drops i_paper_size_id so the database chooses the key. The returned rowid is stored in
   * paperSizeID.
   */
  public boolean insertPSPaperSize(PSPaperSize paperSize) throws PSException {

    SQLiteDatabase db = dbHelper.getWritableDatabase();

    boolean result = false;
    ContentValues cv = paperSize.getContentValue();
    cv.remove("i_paper_size_id");
    try {
      int id = (int) db.insertOrThrow("paper_size", null, cv);
      paperSize.paperSizeID = id;
      result = true;
    } catch (SQLException e) {
      throw new PSException(e);
    }

    return result;
  }

  /**
   * Returns false when no paper size row has this id.
   */
  public boolean updatePSPaperSize(PSPaperSize paperSize) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = paperSize.getContentValue();
    return (db.update("paper_size", cv, "i_paper_size_id" + "=" + paperSize.paperSizeID,
            null) > 0);
  }

  /**
   * Returns null when no paper size has this id.
   */
  public PSPaperSize selectPSPaperSizeByID(int paperSizeID) {

    String select = "select * from paper_size  where  i_paper_size_id=" + paperSizeID;
    PSPaperSize ret = null;
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      ret = new PSPaperSize(cursor);
    }
    cursor.close();

    return ret;
  }

  /**
   * Each paper size row is followed by its group's columns. PSPaperSizeGroup reads from
   * paperSize.columnCount onward. Because of the left join, a size without a group still gets a
   * group object, built from null columns.
   */
  public List<PSPaperSizeInfoBean> selectAllPaperSize() {
    List<PSPaperSizeInfoBean> ret = new ArrayList<PSPaperSizeInfoBean>();

    String select =
        "select ps.*, psg.* from paper_size ps left join paper_size_group psg on "
            + "ps.i_paper_size_group_id = psg.i_paper_size_group_id order by ps.i_paper_size_id";
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      PSPaperSizeInfoBean info = new PSPaperSizeInfoBean();
      PSPaperSize paperSize = new PSPaperSize(cursor);
      PSPaperSizeGroup paperSizeGroup = new PSPaperSizeGroup(cursor, paperSize.columnCount);

      info.paperSize = paperSize;
      info.paperSizeGroup = paperSizeGroup;
      ret.add(info);
    }
    cursor.close();

    return ret;
  }

  /**
   * Limited to sizes flagged for the selection list, ordered by group id and then size id so
   * members of a group stay together.
   */
  public List<PSPaperSizeInfoBean> selectShowPaperSize() {
    List<PSPaperSizeInfoBean> ret = new ArrayList<PSPaperSizeInfoBean>();

    String select =
        "select ps.*, psg.* from paper_size ps left join paper_size_group psg on "
            + "ps.i_paper_size_group_id = psg.i_paper_size_group_id where "
            + "ps.b_is_show_in_select_list = 1 order by "
            + "psg.i_paper_size_group_id, ps.i_paper_size_id";
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      PSPaperSizeInfoBean info = new PSPaperSizeInfoBean();
      PSPaperSize paperSize = new PSPaperSize(cursor);
      PSPaperSizeGroup paperSizeGroup = new PSPaperSizeGroup(cursor, paperSize.columnCount);

      info.paperSize = paperSize;
      info.paperSizeGroup = paperSizeGroup;
      ret.add(info);
    }
    cursor.close();

    return ret;
  }

  /**
   * Stores the rowid returned by the insert in paperSizeGroupID. Any SQLException is wrapped in
   * PSException.
   */
  public boolean insertPSPaperSizeGroup(PSPaperSizeGroup paperSizeGroup) throws PSException {

    SQLiteDatabase db = dbHelper.getWritableDatabase();

    boolean result = false;
    ContentValues cv = paperSizeGroup.getContentValue();
    try {
      int id = (int) db.insertOrThrow("paper_size_group", null, cv);
      paperSizeGroup.paperSizeGroupID = id;
      result = true;

    } catch (SQLException e) {
      throw new PSException(e);
    }

    return result;
  }

  /**
   * Writes only the visibility flag, leaving the other paper size columns as stored.
   */
  public boolean updatePSPaperSizeHideShow(PSPaperSize paperSize) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("b_is_show_in_select_list", paperSize.isShowInSelectList);
    return (db.update("paper_size", cv, "i_paper_size_id" + "=" + paperSize.paperSizeID,
            null) > 0);
  }

  /**
   * Returns pages of every document and every status, ordered only by i_page_index, so pages from
   * different documents interleave.
   */
  public List<PSPage> selectAllPages() {

    List<PSPage> ret = new ArrayList<PSPage>();

    String select = "select *  from page order by i_page_index";

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      PSPage pageInfo = new PSPage(cursor);
      ret.add(pageInfo);
    }
    cursor.close();

    return ret;
  }

  /**
   * Returns document ids below 1000000000. This is the input list for updatePSDocumentIds.
   */
  public List<Integer> selectAllDocumentIdsForImprovePrimaryKey() {
    String select =
        "select i_document_id  from document where i_document_id < 1000000000 order by i_document_id";
    List<Integer> ret = new ArrayList<Integer>();

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      int documentID = cursor.getInt(0);
      ret.add(documentID);
    }
    cursor.close();

    return ret;
  }

  /**
   * Returns page ids below 1000000000. This is the input list for updatePSPageIds.
   */
  public List<Integer> selectAllPageIdsToImprovePrimaryKey() {
    String select =
        "select i_page_id  from page where i_page_id < 1000000000 order by i_page_id";
    List<Integer> ret = new ArrayList<Integer>();

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      int pageID = cursor.getInt(0);
      ret.add(pageID);
    }
    cursor.close();

    return ret;
  }

  /**
   * For each old id, draws one random id and rewrites it in three places: children's
   * i_directory_id, the document's own key, and its pages' i_document_id. This way folder links
   * and page ownership follow the renamed document. All rewrites share one transaction that
   * commits after the whole list.
   */
  public void updatePSDocumentIds(List<Integer> oldDocIDs) {

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.beginTransaction();
    SQLiteStatement updateDirectoryIdStatement =
        db.compileStatement("update document set i_directory_id=? WHERE i_directory_id=?");

    SQLiteStatement updateDocumentIdStatement =
        db.compileStatement("update document set i_document_id=? WHERE i_document_id=?");

    SQLiteStatement updatePageDocumentIdStatement =
        db.compileStatement("update page set i_document_id=? WHERE i_document_id=?");
    for (int oldId : oldDocIDs) {
      int newId = SystemUtil.getRandomIntId();
      updateDirectoryIdStatement.clearBindings();
      updateDirectoryIdStatement.bindLong(1, newId);
      updateDirectoryIdStatement.bindLong(2, oldId);
      updateDirectoryIdStatement.execute();

      updateDocumentIdStatement.clearBindings();
      updateDocumentIdStatement.bindLong(1, newId);
      updateDocumentIdStatement.bindLong(2, oldId);
      updateDocumentIdStatement.execute();

      updatePageDocumentIdStatement.clearBindings();
      updatePageDocumentIdStatement.bindLong(1, newId);
      updatePageDocumentIdStatement.bindLong(2, oldId);
      updatePageDocumentIdStatement.execute();

    }
    updateDirectoryIdStatement.close();
    updateDocumentIdStatement.close();
    updatePageDocumentIdStatement.close();
    db.setTransactionSuccessful();
    db.endTransaction();

  }

  /**
   * Gives each listed page a fresh random id in the page table, all inside one transaction.
   */
  public void updatePSPageIds(List<Integer> oldPageIDs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.beginTransaction();
    SQLiteStatement stmt = db.compileStatement("update page set i_page_id=? WHERE i_page_id=?");

    for (int oldId : oldPageIDs) {
      int newId = SystemUtil.getRandomIntId();
      stmt.clearBindings();
      stmt.bindLong(1, newId);
      stmt.bindLong(2, oldId);
      stmt.execute();
    }

    stmt.close();

    db.setTransactionSuccessful();
    db.endTransaction();
  }

  /**
   * Uses the same filter as the backup selectors, oldest modification first. A full PSPage is
   * built per row, but only its pageId is copied into the metadata.
   */
  public List<PSPageMetaData> selectPageMetaDataList() throws Exception {

    List<PSPageMetaData> ret = new ArrayList<PSPageMetaData>();

    String select =
        "select * from page where b_is_process_completed != 0 and i_status="
            + PSGlobal.PSItemStatus.kStatusNormal.ordinal() + " order by i_date_modify";

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      PSPage pageInfo = new PSPage(cursor);
      PSPageMetaData metaData = new PSPageMetaData();
      metaData.pageId = pageInfo.pageID;
      ret.add(metaData);
    }
    cursor.close();

    return ret;
  }

  /**
   * collectDocumentInfo picks one of two disjoint sets. True gives non-folder documents with at
   * least one completed normal page; false gives folders not in trash.
   * selectAllDocumentForBackupMerge returns both sets in one list.
   */
  public List<PSDocumentMetaData> selectDocumentMetaDataList(boolean collectDocumentInfo) throws Exception {
    List<PSDocumentMetaData> ret = new ArrayList<PSDocumentMetaData>();

    String select =
        "select d.*, gp.page_count  from document d  "
            + "left join   (select i_document_id, COUNT(i_page_id) as page_count  "
            + "from page where b_is_process_completed != 0 and i_status="
            + PSGlobal.PSItemStatus.kStatusNormal.ordinal() + " group by  i_document_id) as gp"
            + " on  d.i_document_id = gp.i_document_id order by d.i_date_modify";
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    PSDocument document = null;
    while (cursor.moveToNext()) {
      document = new PSDocument(cursor);

      int pageCount = 0;

      pageCount = cursor.getInt(document.columnCount);

      if (collectDocumentInfo) {
        if (document.isDirectory == false && pageCount > 0) {
          PSDocumentMetaData metaData = new PSDocumentMetaData();
          metaData.documentId = document.documentID;
          ret.add(metaData);
        }
      } else {
        if (document.isDirectory == true && document.status != PSGlobal.PSItemStatus.kStatusTrash) {
          PSDocumentMetaData metaData = new PSDocumentMetaData();
          metaData.documentId = document.documentID;
          ret.add(metaData);
        }
      }
    }
    cursor.close();

    return ret;
  }

  /**
   * Returns null when no sync status row exists for this document.
   */
  public PSSyncStatusDocument selectPSSyncStatusDocument(int documentID) {
    String select = "select * from sync_stats_document where i_document_id" + " = " + documentID;
    PSSyncStatusDocument ret = null;
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      ret = new PSSyncStatusDocument(cursor);
    }
    cursor.close();
    return ret;
  }

  /**
   * Any SQLException from the insert is wrapped in PSException, so the result is true or an
   * exception.
   */
  public boolean insertPSSyncStatusDocument(PSSyncStatusDocument syncStatusDocument) throws PSException {
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    boolean result = false;
    ContentValues cv = syncStatusDocument.getContentValue();
    try {
      db.insertOrThrow("sync_stats_document", null, cv);
      result = true;

    } catch (SQLException e) {
      throw new PSException(e);
    }

    return result;
  }

  /**
   * Returns false when no status row exists yet for this document.
   */
  public boolean updatePSSyncStatusDocument(PSSyncStatusDocument syncStatusDocument) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = syncStatusDocument.getContentValue();
    return (db.update("sync_stats_document", cv, "i_document_id" + "=" + syncStatusDocument.documentId, null) > 0);
  }

  /**
   * Returns true whether or not a row was deleted.
   */
  public boolean deletePSSyncStatusDocument(int documentId) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete("sync_stats_document", "i_document_id" + "=" + documentId, null);
    return true;
  }

  private boolean deleteAllPSSyncStatusDocument() {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete("sync_stats_document", null, null);
    return true;
  }

  /**
   * Returns null when no sync status row exists for this page.
   */
  public PSSyncStatusPage selectPSSyncStatusPage(int pageID) {
    String select = "select * from sync_stats_page where i_page_id" + " = " + pageID;
    PSSyncStatusPage ret = null;
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    while (cursor.moveToNext()) {
      ret = new PSSyncStatusPage(cursor);
    }
    cursor.close();
    return ret;
  }

  /**
   * Any SQLException from the insert is wrapped in PSException, so the result is true or an
   * exception.
   */
  public boolean insertPSSyncStatusPage(PSSyncStatusPage syncStatusPage) throws PSException {
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    boolean result = false;
    ContentValues cv = syncStatusPage.getContentValue();
    try {
      db.insertOrThrow("sync_stats_page", null, cv);
      result = true;

    } catch (SQLException e) {
      throw new PSException(e);
    }

    return result;
  }

  /**
   * Returns false when no status row exists yet for this page.
   */
  public boolean updatePSSyncStatusPage(PSSyncStatusPage syncStatusPage) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = syncStatusPage.getContentValue();
    return (db.update("sync_stats_page", cv, "i_page_id" + "=" + syncStatusPage.pageId, null) > 0);
  }

  public boolean deletePSSyncStatusPage(int pageId) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete("sync_stats_page", "i_page_id" + "=" + pageId, null);
    return true;
  }

  private boolean deleteAllPSSyncStatusPage() {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete("sync_stats_page", null, null);
    return true;
  }

  /**
   * && would skip the page table on a false result, but deleteAllPSSyncStatusDocument returns true
   * whenever it completes, so both tables are cleared.
   */
  public boolean deleteAllPSSyncStatus() {
    return deleteAllPSSyncStatusDocument() && deleteAllPSSyncStatusPage();
  }

  /**
   * Any failure is printed and reported as false. A 0 id is replaced by a random one before the
   * insert.
   */
  public boolean insertPSSyncHistory(PSSyncHistory syncHistory) {
    try {
      SQLiteDatabase db = dbHelper.getWritableDatabase();

      if (syncHistory.syncHistoryId == 0) {
        syncHistory.syncHistoryId = SystemUtil.getRandomIntId();
      }
      ContentValues cv = syncHistory.getContentValue();
      int rowId = (int ) db.insertOrThrow("sync_history", null, cv);
      System.out.print(rowId);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Returns false when no row matched. An exception is printed and reported as false.
   */
  public boolean updatePSSyncHistory(PSSyncHistory syncHistory) {
    try {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      ContentValues cv = syncHistory.getContentValue();
      return (db.update("sync_history", cv, "i_sync_history_id" + "=" + syncHistory
          .syncHistoryId,
          null) > 0);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Finds the newest successful sync for this cloud type and account, by i_date_created. It
   * returns null both when none exists and when the query throws, because exceptions are only
   * printed.
   */
  public PSSyncHistory getLastSync(PSSyncAccount syncAccount) {
    PSSyncHistory ret = null;
    try {
      String select = "select * from sync_history"
          + " where i_sync_cloud_type = " + syncAccount.syncCloudType.ordinal()
          + " and c_account_id = ? and i_sync_status="+ PSSyncStorageManager.PSSyncStatus.STATUS_SYNC_SUCCESS.ordinal()
          + " order by i_date_created desc limit 1";
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      Cursor cursor = db.rawQuery(select, new String[] {String.valueOf(syncAccount.accountId)});
      if (cursor.moveToNext()) {
        ret = new PSSyncHistory(cursor);
      }
      cursor.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;

  }

  /**
   * limit caps the number of rows returned, newest first. It is not compared with any date.
   */
  public List<PSSyncHistory> findRecentPSSyncHistory(PSSyncAccount syncAccount, int limit) {
    List<PSSyncHistory> ret = new ArrayList<PSSyncHistory>();
    try {
      // limit is written into the SQL as a number. A negative value means no upper bound in
      // SQLite. On an exception, the rows collected so far are returned.
      String select = "select * from sync_history"
          + " where i_sync_cloud_type = " + syncAccount.syncCloudType.ordinal()
          + " and c_account_id = ?"
          + " order by i_date_created desc limit " + limit;

      SQLiteDatabase db = dbHelper.getReadableDatabase();
      Cursor cursor = db.rawQuery(select, new String[] {String.valueOf(syncAccount.accountId)});
      while (cursor.moveToNext()) {
        PSSyncHistory psSyncHistory = new PSSyncHistory(cursor);
        ret.add(psSyncHistory);
      }
      cursor.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Marks only this document row as trashed, with the given time or now. Its pages and child
   * documents keep their own status.
   */
  public boolean trashFolder(int documentID, Date dateTrash) {

    if (dateTrash == null) {
      dateTrash = new Date();
    }

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("i_status", PSGlobal.PSItemStatus.kStatusTrash.ordinal());
    cv.put("i_date_trash", dateTrash.getTime());
    return (db.update("document", cv, "i_document_id" + "=" + documentID, null) > 0);
  }

  /**
   * Returns false when no page has this id. A null dateTrash becomes the current time.
   */
  public boolean trashPSPage(int pageID, Date dateTrash) {

    if (dateTrash == null) {
      dateTrash = new Date();
    }

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("i_status", PSGlobal.PSItemStatus.kStatusTrash.ordinal());
    cv.put("i_date_trash", dateTrash.getTime());
    return (db.update("page", cv, "i_page_id" + "=" + pageID, null) > 0);
  }

  /**
   * Every page in the list gets the same trash timestamp. selectAllTrashDocumentOrderBy uses that
   * timestamp to group pages that were trashed together. The result is true whatever the update
   * counts.
   */
  public boolean trashPSPageList(List<PSPage> pageList, Date dateTrash) {

    if (dateTrash == null) {
      dateTrash = new Date();
    }

    SQLiteDatabase db = dbHelper.getWritableDatabase();

    db.beginTransaction();

    SQLiteStatement trashPageStatement = db
        .compileStatement("update page set i_status=?, i_date_trash=? WHERE i_page_id=?");

    for (PSPage page : pageList) {
      trashPageStatement.clearBindings();
      trashPageStatement.bindLong(1, PSGlobal.PSItemStatus.kStatusTrash.ordinal());
      trashPageStatement.bindLong(2, dateTrash.getTime());
      trashPageStatement.bindLong(3, page.pageID);

      trashPageStatement.execute();
    }
    trashPageStatement.close();

    db.setTransactionSuccessful();
    db.endTransaction();

    return true;
  }

  /**
   * Sets the listed pages and the listed document ids back to normal status in one transaction.
   * i_date_trash is left unchanged.
   */
  public boolean untrashPageList(List<PSPage> pageList, List<Integer> parentFolderIDList) {

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int status = PSGlobal.PSItemStatus.kStatusNormal.ordinal();
    db.beginTransaction();

    SQLiteStatement untrashPageStatement = db
        .compileStatement("update page set i_status=? WHERE i_page_id=?");

    SQLiteStatement unDeleteParentFolder = db
        .compileStatement("update document set i_status=? WHERE i_document_id=?");

    for (PSPage page : pageList) {
      untrashPageStatement.clearBindings();
      untrashPageStatement.bindLong(1, status);
      untrashPageStatement.bindLong(2, page.pageID);

      untrashPageStatement.execute();
    }

    for (int parentFolderID : parentFolderIDList) {
      unDeleteParentFolder.clearBindings();
      unDeleteParentFolder.bindLong(1, status);
      unDeleteParentFolder.bindLong(2, parentFolderID);

      unDeleteParentFolder.execute();
    }

    untrashPageStatement.close();
    unDeleteParentFolder.close();
    db.setTransactionSuccessful();
    db.endTransaction();

    return true;
  }

  /**
   * Lists pages whose i_status is 1 from non-folder documents, each row carrying its document's
   * columns first. The loop groups consecutive rows with the same document and trash date into one
   * bean. For example, rows (A,t1), (A,t1), (B,t1), (A,t2) give beans A with two pages, B with
   * one, and A with one.
   */
  public List<PSTrashDocumentInfoBean> selectAllTrashDocumentOrderBy(PSGlobal.PSTrashDocumentSortBy sortBy){
    List<PSTrashDocumentInfoBean> ret = new ArrayList<PSTrashDocumentInfoBean>();
    String select =  "";
    select = "select  d.*,p.* from document d inner join " +
        "page p on d.i_document_id = p.i_document_id " +
        "where d.i_is_directory = 0 and  p.i_status = 1 order by p.i_date_trash ";
    // Only the ascending enum value sorts oldest trash date first. Every other sortBy, null
    // included, sorts newest first.
    if (sortBy == PSGlobal.PSTrashDocumentSortBy.kPSTrasdDocumentSortByDateDeleteASC){
      select = select + "asc";
    }else {
      select = select + "desc";
    }
    // Document id and page index break ties, keeping each document's pages together and in page
    // order within one trash date. The grouping below relies on this order.
    select = select + ", d.i_document_id,p.i_page_index asc  ";

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery(select, null);
    PSTrashDocumentInfoBean documentInfoBean = null;
    while (cursor.moveToNext()) {
      PSDocument document = new PSDocument(cursor);
      PSPage page = new PSPage(cursor, document.columnCount);
      boolean firstDocument = true;
      if (documentInfoBean != null ){

        firstDocument = false;
        // Compares against the document of the bean currently being filled, using
        // PSDocument.equals. Only the immediately preceding group is ever checked.
        if (documentInfoBean.document.equals(document)){
          //same document
          PSPage firstPage =  documentInfoBean.pageList.get(0);
          boolean sameTrashDate;
          // Two null trash dates count as equal, while one null and one set date do not.
          if(firstPage.dateTrash != null && page.dateTrash != null){
            sameTrashDate = (firstPage.dateTrash).equals(page.dateTrash);
          }else{
            sameTrashDate = (firstPage.dateTrash==null && page.dateTrash==null);
          }
          if (sameTrashDate) {
            //same trash date
            documentInfoBean.pageList.add(page);
          } else {
             documentInfoBean = new PSTrashDocumentInfoBean();
            documentInfoBean.document = document;
            documentInfoBean.pageList.add(page);
            ret.add(documentInfoBean);
          }
        }else{
          //other document
          documentInfoBean = new PSTrashDocumentInfoBean();
          documentInfoBean.document = document;
          documentInfoBean.pageList.add(page);
          ret.add(documentInfoBean);
        }
      }
      // Only the very first row reaches this branch, because any later row clears firstDocument
      // above.
      if (firstDocument){
        //first item
         documentInfoBean = new PSTrashDocumentInfoBean();
        documentInfoBean.document = document;
        documentInfoBean.pageList.add(page);
        ret.add(documentInfoBean);
      }
    }
    cursor.close();
    return ret;
  }


}
