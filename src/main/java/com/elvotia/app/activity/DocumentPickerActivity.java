/*
 * Lets the user browse the stored folder tree and pick a target, either a document or a folder,
 * depending on the mode passed in the launching intent. Documents passed in as sources are hidden
 * from the list. currentFolder drives everything, with null meaning the root. reloadModel queries
 * storage, drops empty documents and trashed folders, builds the folder view through
 * PSFolderInfoBean.parse, removes items canSelect rejects, and refills the list the adapter
 * shares. refresh then notifies the adapter and updates the title and bottom bar. Tapping a folder
 * descends, back climbs through directoryId, and the choice is returned under "selected_document"
 * with RESULT_OK.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.helper.RecycleClick;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.model.bean.PSFolderInfoBean;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.ImageViewUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UIUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the SearchView listener so that each query change reloads the list with the typed
 * keyword.
 */
public class DocumentPickerActivity extends BaseActivity implements SearchView.OnQueryTextListener {

  /**
   * Read from the "pick_mode" extra. In Document mode, tapping a document finishes at once. In
   * Folder mode, the bottom bar is shown and OK returns the folder being browsed.
   */
  public enum DocumentPickerActivityMode {
    PSDocumentPickerControllerModeDocument,
    PSDocumentPickerControllerModeFolder
  }

  private DocumentPickerActivityMode pickerMode;
  /**
   * Documents from the "source_documents" extra. They are removed from the list through contains,
   * and they disable OK while their own parent folder is being browsed.
   */
  private List<PSDocument> sourceDocumentList;

  private MyAdapter mAdapter;
  private View mainPanel;
  private RecyclerView mRecyclerView;
  private RecyclerView.LayoutManager mLinearManager;
  private Toolbar toolbar;
  /**
   * Read once in onCreate. When true, the title shows currentFolderPath instead of the folder's
   * own title.
   */
  boolean showPath;

  /**
   * This same list instance is handed to MyAdapter, so reloadModel must refill it in place for the
   * adapter to see new data.
   */
  private List<PSDocumentInfoBean> documentInfoBeanList;
  /**
   * Null stands for the root folder, which isRootFolder, isParentDirectory and onBackPressed all
   * rely on.
   */
  private PSDocument currentFolder;

  // Bottom bar
  private View bottomBar;
  private TextView btnOk;
  private TextView btnCancel;

  /**
   * Set by reloadModel from PSFolderInfoBean.folderPath and used as the title when showPath is on.
   */
  private String currentFolderPath = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_document_picker);

    documentInfoBeanList = new ArrayList<>();

    Intent intent = getIntent();
    pickerMode = (DocumentPickerActivityMode) intent.getSerializableExtra("pick_mode");
    sourceDocumentList = intent.getParcelableArrayListExtra("source_documents");

    showPath = PSSettings.sharedInstance().showpath();

    this.toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (showPath) {
      // Runs before setSupportActionBar so the title view is set to ellipsize at its start,
      // keeping the end of a long path visible.
      this.formatActionBarTextViewForDisplayPath(toolbar);
    }
    setSupportActionBar(toolbar);
    // Enable the Up button
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mainPanel = findViewById(R.id.data_panel);
    mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    mRecyclerView.setHasFixedSize(true);

    // use a linear layout manager
    mLinearManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLinearManager);

    // Add divider
    mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

    // touch listener for recycle view item
    RecycleClick.addTo(mRecyclerView).setOnItemClickListener(new RecycleClick.OnItemClickListener() {
      @Override
      public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        recycleViewOnItemClick(v, position);
      }
    });

    // Load model
    reloadModel();

    // reloadModel has already filled the list, so the adapter starts with data. reloadRecyclerView
    // can't be used before this point because mAdapter is still null.
    mAdapter = new MyAdapter(documentInfoBeanList);

    mRecyclerView.setAdapter(mAdapter);

    bottomBar = findViewById(R.id.toolbar_bottom_container);

    btnCancel = (TextView) findViewById(R.id.btn_pick_cancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCancel();
      }
    });
    btnOk = (TextView) findViewById(R.id.btn_pick_ok);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Returns the folder being browsed. At the root currentFolder is null, so the extra
        // carries null.
        onOkWithDocument(currentFolder);
      }
    });

    if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument) {
      PSGlobal.PSToast(this, PSGlobal.PSLocalizedString(R.string.SELECT_TARGET_DOCUMENT_TITLE));
    }
    else {
      PSGlobal.PSToast(this, PSGlobal.PSLocalizedString(R.string.SELECT_TARGET_FOLDER_TITLE));
    }
    // Sets the title, shows the bottom bar only in Folder mode, and sets the enabled state of OK
    // for the initial folder.
    updatePresentState(false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Refresh data
    refresh();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_document_picker, menu);

    MenuItem searchItem = menu.findItem(R.id.action_search);
    MenuItem newFolderItem = menu.findItem(R.id.nav_new_folder);

    boolean isAtRootFolder = isRootFolder();
    // Search is offered only at the root. onBackPressed and item clicks call invalidateOptionsMenu
    // so this is recomputed for each folder.
    searchItem.setVisible(isAtRootFolder);

    boolean isFolderSelectMode = pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder;
    newFolderItem.setVisible(isFolderSelectMode);


    final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
    searchView.setOnQueryTextListener(this);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home: {
        // Up behaves like back, so it climbs one folder and leaves the activity only at the root.
        onBackPressed();
      }
      return true;

      case R.id.nav_new_folder: {
        newFolderClicked();
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPreparePanel(int featureId, View view, Menu menu) {
    // Show icons in the overflow menu
    if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
      try {
        Method m = menu.getClass().getDeclaredMethod(
          "setOptionalIconsVisible", Boolean.TYPE);
        m.setAccessible(true);
        m.invoke(menu, true);
      } catch (Exception e) {
      }
    }

    return super.onPreparePanel(featureId, view, menu);
  }

  @Override
  public void onBackPressed() {
    invalidateOptionsMenu();

    if (isRootFolder()) {
      super.onBackPressed();
    }
    else {
      // A directoryId of 0 means the parent is the root, so currentFolder becomes null. Otherwise
      // the parent is loaded from storage.
      int parentDocumentId = currentFolder.directoryId;

      if (parentDocumentId == 0) {
        // Entering root dir
        currentFolder = null;
      }
      else {
        currentFolder = PSStorage.defaultStorage().dbService().selectPSDocument(parentDocumentId);
      }

      refresh();

      // Slides in from the left when going up, while descending into a folder uses slide_in_right.
      showDataPanelAnimation(android.R.anim.slide_in_left);
    }
  }

  private void newFolderClicked() {
    // Computed before the dialog opens so it can prefill the input and also serve as the fallback
    // name.
    final String defaultName = defaultNewFolderName();

    MaterialDialog dialog = new MaterialDialog.Builder(this)
      .title(PSGlobal.PSLocalizedString(R.string.NEW_FOLDER))
      .inputType(InputType.TYPE_CLASS_TEXT)
      .positiveText(android.R.string.ok)
      .negativeText(android.R.string.cancel)
      .input(null, defaultName, false, new MaterialDialog.InputCallback() {
        @Override
        public void onInput(MaterialDialog dialog, CharSequence input) {
          String name = input.toString();

          String newDirectoryName = name.trim();
          // The typed name is kept only if it is non-empty after trimming and no folder here
          // matches it ignoring case. For example, "  " or "work" beside an existing "Work" falls
          // back to defaultName.
          if (newDirectoryName.length() > 0 && !isFileNameDuplicated(newDirectoryName, true)) {
          }
          else {
            newDirectoryName = defaultName;
          }

          try {
            // The folder is created inside currentFolder, and the picker then moves into it, so
            // pressing OK would pick the new folder.
            PSDocument document = PSPersistenceService.sharedInstance().persistNewFolder(newDirectoryName, currentFolder);
            currentFolder = document;

            refresh();

            showDataPanelAnimation(R.anim.slide_in_right);
          }
          catch (PSException exception) {
            PSGlobal.PSExceptionDialog(DocumentPickerActivity.this, exception);
          }
        }
      })
      .show();
  }

  /**
   * Appends an increasing number until the name is free. If the localized name and that name
   * followed by " 2" are both taken, it returns the name followed by " 3". Only
   * documentInfoBeanList is checked.
   */
  private String defaultNewFolderName() {
    String defaultName;

    defaultName = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER);

    if (this.isFileNameDuplicated(defaultName, true)) {
      int index = 2;
      while (true) {
        defaultName = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER) + " " + index;
        if (!this.isFileNameDuplicated(defaultName, true)) {
          break;
        }
        index++;
      }
    }

    return defaultName;
  }

  /**
   * Compares titles ignoring case, and only against entries of the same kind. A folder name
   * therefore never clashes with a document title.
   */
  private boolean isFileNameDuplicated(String fileName, boolean isDirectory) {
    boolean fileIsExist = false;

    for (PSDocumentInfoBean infoBean : documentInfoBeanList) {
      if (isDirectory) {
        if (infoBean.document.isDirectory && infoBean.document.documentTitle.equalsIgnoreCase(fileName)) {
          fileIsExist = true;
          break;
        }
      }
      else {
        if (!infoBean.document.isDirectory && infoBean.document.documentTitle.equalsIgnoreCase(fileName)) {
          fileIsExist = true;
          break;
        }
      }
    }

    return fileIsExist;
  }

  private void updatePresentState(boolean refreshModel) {
    ActionBar actionBar = getSupportActionBar();

    if (isRootFolder()) {
      actionBar.setTitle(String.format("%s", PSGlobal.PSLocalizedString(R.string.NAL_ROOT_FOLDER_TITLE)));
    }
    else {
      // With showPath the title is the full path computed by reloadModel, otherwise just the
      // folder's own title.
      if (showPath == true) {
        actionBar.setTitle(currentFolderPath);
      }
      else {
        actionBar.setTitle(currentFolder.documentTitle);
      }
    }

    boolean showBottomBar = pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder;
    bottomBar.setVisibility(showBottomBar ? View.VISIBLE : View.GONE);

    // Set state of btnOk depend on the select folder is parent directory of src dir
    if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder) {
      // OK is disabled while browsing a folder that already directly holds any source document.
      boolean enable = !isParentDirectory();
      UIUtil.setEnabled(btnOk, enable);
    }
  }

  private void refresh() {
    reloadModel();
    reloadRecyclerView();
    updatePresentState(false);
  }

  // Document can select that are not as source documents
  private boolean canSelect(final PSDocument document) {
    // Document mode keeps folders as well, so the user can navigate through them. Folder mode
    // keeps only folders. In both modes source items are excluded, so a source folder can't be
    // entered.
    if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument) {
      return !sourceDocumentList.contains(document);
    }
    else {
      return (document.isDirectory) && (!sourceDocumentList.contains(document));
    }
  }

  private boolean isParentDirectory() {
    // Starts at 0 so that, at the root, source documents whose directoryId is 0 count as its
    // children.
    int currentDirectoryID = 0;
    if (currentFolder != null) {
      currentDirectoryID = currentFolder.documentID;
    }

    for (PSDocument document : sourceDocumentList) {
      if (document.directoryId == currentDirectoryID) {
        return true;
      }
    }

    return false;
  }

  private void showDataPanelAnimation(int enterAnim) {
    Animation mAnimation = AnimationUtils.loadAnimation(this, enterAnim);

    // Run animation
    mainPanel.startAnimation(mAnimation);
  }

  private boolean isRootFolder() {
    return (currentFolder == null);
  }

  public void recycleViewOnItemClick(View v, int position) {
    // The position indexes documentInfoBeanList, which the adapter shares.
    PSDocumentInfoBean infoBean = mAdapter.getItem(position);

    if (infoBean.document.isDirectory) {
      currentFolder = infoBean.document;
      refresh();

      // The menu is rebuilt because search is shown only at the root.
      invalidateOptionsMenu();

      showDataPanelAnimation(R.anim.slide_in_right);
    }
    else {
      // Tapping a document does nothing in Folder mode.
      if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument) {
        onOkWithDocument(infoBean.document);
      }
    }
  }

  private void onCancel() {
    // Finishes without setResult, so the caller receives RESULT_CANCELED.
    super.finish();
  }

  private void onOkWithDocument(PSDocument document) {
    Intent data = new Intent();
    data.putExtra("selected_document", document);
    setResult(RESULT_OK, data);

    finish();
  }

  private void reloadModel() {
    String keyword = "";
    // Before the menu is inflated the item is missing, findItem returns null, and the keyword
    // stays empty.
    MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);

    if (searchItem != null) {
      SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
      // A collapsed (iconified) search view is treated as no search, even if it still holds text.
      if (!searchView.isIconified()) {
        keyword = searchView.getQuery().toString();
      }
    }

    // rootFolderFlag is true only without a keyword. It is passed with showpath to
    // PSFolderInfoBean.parse, which chooses the items and folderPath for currentFolder.
    boolean rootFolderFlag = false;
    if (keyword.isEmpty()) {
      rootFolderFlag = true;
    }

    boolean showpath = PSSettings.sharedInstance().showpath();
    PSGlobal.PSDocumentSortBy documentSortBy = PSSettings.sharedInstance().documentSortBy;
    if (!keyword.isEmpty()) {
      // Search results always sort by name ascending, ignoring the user's sort setting.
      documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC;
    }
    List<PSDocumentInfoBean> beans = PSStorage.defaultStorage().dbService().selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus.kStatusNormal, documentSortBy, keyword);

    // Filter beans
    List<PSDocumentInfoBean> filteredDocumentInfoBeanList = new ArrayList<>();
    for (PSDocumentInfoBean bean : beans) {
      // Documents with zero pages and folders with trash status are dropped before parsing.
      boolean filterEmptyDocument = !bean.document.isDirectory && (bean.pageCount == 0);
      boolean filterTrashedFolder = bean.document.isDirectory && (bean.document.status == PSGlobal.PSItemStatus.kStatusTrash);

      if (!filterEmptyDocument && !filterTrashedFolder) {
        filteredDocumentInfoBeanList.add(bean);
      }
    }

    PSFolderInfoBean folderInfoBean = PSFolderInfoBean.parse(currentFolder, filteredDocumentInfoBeanList, showpath, rootFolderFlag, true);
    this.currentFolderPath = folderInfoBean.folderPath;

    // Remove items that cannot be selected
    for (int i = folderInfoBean.documentInfoBeanList.size() - 1; i >= 0; i--) {
      PSDocumentInfoBean infoBean = folderInfoBean.documentInfoBeanList.get(i);
      if (!canSelect(infoBean.document)) {
        folderInfoBean.documentInfoBeanList.remove(infoBean);
      }
    }

    // Clears and refills in place to keep the adapter's reference valid. Callers must still notify
    // the adapter.
    documentInfoBeanList.clear();
    documentInfoBeanList.addAll(folderInfoBean.documentInfoBeanList);
  }

  private void reloadRecyclerView() {
    mAdapter.notifyDataSetChanged();
  }

  /*
   * For SearchView
   */
  @Override
  public boolean onQueryTextSubmit(String query) {
    reloadModel();
    reloadRecyclerView();

    // Returning false leaves the SearchView to perform its default submit action.
    return false;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    reloadModel();
    reloadRecyclerView();

    // Each keystroke reloads from storage, so the list follows the query as it is typed.
    return false;
  }

  /**
   * Binds rows from the activity's list by reference. Its size always equals what reloadModel last
   * loaded.
   */
  public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

      public View container;
      public TextView title;
      public ImageView imageViewDocument;
      public ImageView imageViewFolder;
      public TextView dateTime;
      public TextView itemCount;
      public TextView size;
      public AppCompatCheckBox checkbox;
      public ImageButton btnMore;

      public ViewHolder(View v) {
        super(v);

        container = v.findViewById(R.id.container);

        imageViewDocument = (ImageView) v.findViewById(R.id.imageViewDocument);
        imageViewFolder = (ImageView) v.findViewById(R.id.imageViewFolder);
        title = (TextView) v.findViewById(R.id.textViewTitle);
        dateTime = (TextView) v.findViewById(R.id.textViewDateTime);
        itemCount = (TextView) v.findViewById(R.id.textViewPageCount);
        size = (TextView) v.findViewById(R.id.textViewSize);

        checkbox = (AppCompatCheckBox) v.findViewById(R.id.checkbox);
        btnMore = (ImageButton) v.findViewById(R.id.btn_more);
      }
    }

    private List<PSDocumentInfoBean> documentInfoBeanList;

    // Provide a suitable constructor (depends on the kind of dataset)
    public MyAdapter(List<PSDocumentInfoBean> documentInfoBeanList) {
      // Stores the reference rather than a copy, so in-place changes show up after
      // notifyDataSetChanged.
      this.documentInfoBeanList = documentInfoBeanList;
    }

    public PSDocumentInfoBean getItem(int position) {
      return documentInfoBeanList.get(position);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
      // create a new view
      View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.listitem_document, parent, false);
      return new MyAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyAdapter.ViewHolder holder, int position) {
      // Get PSDocumentInfoBean object
      PSDocumentInfoBean bean = documentInfoBeanList.get(position);

      boolean isDocument = !bean.document.isDirectory;
      boolean isFolder = bean.document.isDirectory;

      // Image preview
      holder.imageViewFolder.setVisibility(isFolder ? View.VISIBLE : View.INVISIBLE);
      holder.imageViewDocument.setVisibility(isDocument ? View.VISIBLE : View.INVISIBLE);

      if (isDocument) {
        if (bean.firstPage != null) {
          String uriString = "file://" + bean.firstPage.absoluteThumbnailImagePath().getAbsolutePath();
          Uri uri = Uri.parse(uriString);

          // Load image into imageViewDocument
          ImageViewUtil.show(holder.imageViewDocument, uri);
        }
        else {
          // A document without a first page shows no thumbnail, even though its visibility was set
          // above.
          holder.imageViewDocument.setVisibility(View.INVISIBLE);
        }
      }

      // Title
      holder.title.setText(bean.document.documentTitle);

      // Checkbox
      holder.checkbox.setVisibility(View.GONE);
      // The picker offers no multi-select or per-item actions, so the checkbox and more button
      // stay hidden.
      holder.btnMore.setVisibility(View.GONE);

      // Date time text
      String dateTimeText;
      PSSettings settings = PSSettings.sharedInstance();
      // The date label follows the sort setting. Sorting by update date shows the modified date,
      // and any other sort shows the created date, even while search forces name order.
      if (settings.documentSortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC || settings.documentSortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
        dateTimeText = String.format("%s: %s", PSGlobal.PSLocalizedString(R.string.MODIFIED), FormatUtil.formatDateTime(bean.document.dateModify));
      }
      else {
        dateTimeText = String.format("%s: %s", PSGlobal.PSLocalizedString(R.string.CREATED), FormatUtil.formatDateTime(bean.document.dateCreate));
      }
      holder.dateTime.setText(dateTimeText);

      // Item count text
      if (isDocument) {
        // Counts of 0 or 1 use the singular label. For example, 1 gives "1" plus NAL_PAGE, and 3
        // gives "3" plus NAL_PAGES.
        holder.itemCount.setText("" + bean.pageCount + " " + PSGlobal.PSLocalizedString(bean.pageCount <= 1 ? R.string.NAL_PAGE : R.string.NAL_PAGES));
      }
      else {
        holder.itemCount.setText("" + bean.folderElementCount + " " + PSGlobal.PSLocalizedString(bean.folderElementCount <= 1 ? R.string.NAL_DOC : R.string.NAL_DOCS));
      }

      // Document/Folder size text
      if (isDocument) {
        // Prefixed with ", " so the size reads after the count text.
        holder.size.setText(", " + FormatUtil.formatPageSize(bean.documentSize));
      }
      else {
        holder.size.setText(", " + FormatUtil.formatPageSize(bean.folderElementSize));
      }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
      return documentInfoBeanList.size();
    }

  }

  /**
   * Reaches Toolbar's private mTitleTextView through reflection. Missing-field and access errors
   * are ignored, leaving the default ellipsizing.
   */
  private void formatActionBarTextViewForDisplayPath(Toolbar toolbar) {
    try {
      // Setting a non-empty title first makes Toolbar create its title TextView, so the reflected
      // field is not null.
      this.toolbar.setTitle("Title");

      Field title = toolbar.getClass()
          .getDeclaredField("mTitleTextView");
      title.setAccessible(true);

      TextView toolbarTextView;
      toolbarTextView = (TextView) title.get(toolbar);
      // Cuts the start of an overlong title, so the deepest folders in a path remain visible.
      toolbarTextView.setEllipsize(TextUtils.TruncateAt.START);
    } catch (NoSuchFieldException e) {

    } catch (IllegalAccessException e) {

    }
  }
}
