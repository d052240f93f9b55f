/*
 * Shows one scanned document as a grid of page thumbnails and handles adding, processing,
 * reordering, selecting and exporting its pages. Pages are loaded from the database into
 * mainPageList, and the draggable grid adapter holds that same list by reference, so every reload
 * refills the list in place and then notifies the adapter. New pages come from the system or
 * in-app camera, a gallery picker, a document-provider import or URIs shared by other apps. Each
 * route prepares or creates PSPage records, passes them to ImageProcessingActivity or a
 * BatchProcessTask, and returns through onActivityResult. PDF imports run as chained WorkManager
 * jobs, one page per job. A view mode and an edit mode swap the toolbars, menus and checkboxes,
 * and edit mode's selectedPageList feeds delete, copy, move and share.
 */
package com.elvotia.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.elvotia.app.PSAds;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSRemoteConfig;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.activity.camera.CameraActivity;
import com.elvotia.app.analytics.FirebaseAppEvent;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.helper.RecyclerItemClickListener;
import com.elvotia.app.imagepicker.model.ImageEntry;
import com.elvotia.app.imagepicker.ui.PickerActivity;
import com.elvotia.app.imagepicker.ui.SpacesItemDecoration;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.task.BatchProcessTask;
import com.elvotia.app.task.io.PSCopyPageTask;
import com.elvotia.app.task.io.PSCreatePagesTask;
import com.elvotia.app.task.io.PSMovePageTask;
import com.elvotia.app.task.io.PSStreamLoadingTask;
import com.elvotia.app.task.io.PSTrashPagesTask;
import com.elvotia.app.task.pdf.PdfConvertWorker;
import com.elvotia.app.task.pdf.PdfCropWorker;
import com.elvotia.app.task.pdf.PdfSpyWorker;
import com.elvotia.app.util.DevMark;
import com.elvotia.app.util.DrawableUtils;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.ImageViewUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.UIUtil;
import com.elvotia.app.util.VersionUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

@SuppressLint({"NonConstantResourceId"})
public class DocumentActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private static final String TAG = "DocumentActivity";

    // Permission request codes given to EasyPermissions. The @AfterPermissionGranted methods below
    // are keyed to the same values, so the library can call back into them once the permission is
    // granted.
    private static final int RC_CAMERA_PERM = 124;
    private static final int RC_READ_MEDIA_IMAGES_PERM = 125;
    // Activity request codes, each dispatched by its own branch in onActivityResult.
    // REQUEST_VIEW_PAGER has no branch of its own, so its result only reaches the final
    // updatePresentState call, and onStart reloads the grid anyway.
    public static final int REQUEST_IMAGE_CAPTURE = 1006;
    public static final int REQUEST_IMAGE_PROCESSING = 1001;
    public static final int REQUEST_IMAGE_CAPTURE_INAPP = 1009;
    public static final int REQUEST_IMAGE_OR_PDF_IMPORT = 1008;
    public static final int REQUEST_IMAGE_ALBUMS = 1007;
    public static final int REQUEST_COPY_TO_DOCUMENT = 1002;
    public static final int REQUEST_MOVE_TO_DOCUMENT = 1003;
    public static final int REQUEST_VIEW_PAGER = 1004;
    public static final int REQUEST_PDF_SETTINGS = 1005;
    public static final int REQUEST_CAMERA_APP_SETTING = 1010;
    public static final int REQUEST_READ_MEDIA_IMAGE_APP_SETTING = 1011;
    public static final int REQUEST_SELECT_PDF_PAGES_FOR_IMPORT = 1018;

    // Upper bound on the page count reported by the PDF spy worker. A larger PDF is refused in
    // onPdfSpySuccess before any page is converted.
    private static final int PDF_IMPORT_LIMIT_PAGE = 500;

    // Read from the "picker_mode" intent extra on first creation. Any of the four AutoPick values
    // starts the matching pick flow at once. None, or a missing extra, just opens the document.
    public enum PSDocumentPickerControllerMode {
        PSDocumentPickerControllerModeNone,
        PSDocumentPickerControllerModeAutoPickFromCamera,
        PSDocumentPickerControllerModeAutoPickFromPhotoLibrary,
        PSDocumentPickerControllerModeAutoPickFromImport,
        PSDocumentPickerControllerModeAutoPickFromOtherApps,
    }

    // View mode shows the document toolbar and opens pages on tap. Edit mode shows checkboxes and
    // the selection toolbar, and taps toggle a page in selectedPageList.
    public enum PSDocumentViewControllerMode {
        PSDocumentViewControllerModeView,
        PSDocumentViewControllerModeEdit,
    }

    public enum PSImportMode{
        Image,
        PDF,
    }

    // Popup helpers for the two "more" buttons. They are built in onCreate with forced icons and
    // shown from onClick.
    private MenuPopupHelper menuHelper1;
    private MenuPopupHelper menuHelper2;

    private TextView btnGallery, btnCamera, btnShare1, btnMore1, btnDelete, btnCopy,
            btnMove, btnShare2, btnMore2;
    private MenuItem btnSaveToStorage2, btnSaveToGallery2, btnPrint2; //Popup menu

    private MenuItem mSelectAllMenuItem, mDeselectAllMenuItem;
    private MenuItem mSwitchSelectItem;
    // Set each time shouldShowSwitchSelectDeselectAll runs, then read by the action_switch_select
    // handler to decide whether a tap selects all pages or clears the selection.
    private PSBaseViewControllerSwitchSelectMode switchSelectMode;

    // True while a freshly captured page is sent to ImageProcessingActivity.
    // startImageProcessingActivity copies it into the intent, and it is kept across recreation
    // through onSaveInstanceState.
    boolean newCapture = false;
    // Views of the batch-processing dialog currently shown. confirmBatchScan sets them and its
    // button callback reads them, so they always refer to the latest dialog.
    CheckBox checkboxCrop = null;
    Spinner spinnerFilter = null;
    Spinner spinnerColorMode = null;

    // Running vertical scroll offset of the grid, built by adding each dy in mScrollListener.
    // rememberLastScrolledPosition saves it to the document row, and onCreate scrolls back to it
    // the next time.
    private int mRecyclerScrollY = 0;

    // Reloads from the database each time the activity becomes visible, so pages changed by child
    // activities such as the pager or processing screen appear on return.
    @Override
    protected void onStart() {
        super.onStart();
        reloadModel();
        reloadRecyclerView();
        updatePresentState(true);
    }

    // Called again after each invalidateOptionsMenu. It picks the menu for the current mode, and
    // in edit mode refreshes the select/deselect toggle title from the current selection.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            getMenuInflater().inflate(R.menu.menu_document, menu);
            // The single "select" entry is titled with both localized words joined by " / ",
            // because edit mode covers both editing and sharing.
            menu.findItem(R.id.nav_select).setTitle(String.format("%s / %s", PSGlobal.PSLocalizedString(R.string.EDIT), PSGlobal.PSLocalizedString(R.string.SHARE)));
        } else if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
            getMenuInflater().inflate(R.menu.menu_switch_select_deselect_all, menu);
            mSwitchSelectItem = menu.findItem(R.id.action_switch_select);
            shouldShowSwitchSelectDeselectAll();
        }

        return true;
    }

    // Uses reflection to call MenuBuilder's setOptionalIconsVisible(true), so overflow and popup
    // items show their icons. The simple class-name check limits this to that menu type. Any
    // reflection failure is swallowed, which leaves the icons hidden but the menu still working.
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        // For Popup Menu Icon too
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception ignored) {
            }
        }

        return super.onPreparePanel(featureId, view, menu);
    }

    // Chooses the toggle label by comparing list sizes. For example, 5 pages with 5 selected gives
    // Deselect All, and 5 pages with 3 selected gives Select All. It returns without change when
    // either list is still null, such as before onCreate has built them.
    private void shouldShowSwitchSelectDeselectAll() {
        if (mainPageList == null || selectedPageList == null) {
            return;
        }

        boolean shouldShowSelectAll = mainPageList.size() != selectedPageList.size();
        if (shouldShowSelectAll) {
            switchSelectMode = PSBaseViewControllerSwitchSelectMode.PSMainViewControllerSwitchSelectModeSelectAll;
            mSwitchSelectItem.setTitle(R.string.SELECT_ALL);

        } else {
            switchSelectMode = PSBaseViewControllerSwitchSelectMode.PSMainViewControllerSwitchSelectModeDeSelectAll;
            mSwitchSelectItem.setTitle(R.string.DESELECT_ALL);
        }
    }

    // True while at least one page is unselected. It returns false before the lists exist.
    private boolean shouldShowSelectAll() {
        if (mainPageList == null || selectedPageList == null) {
            return false;
        }

        return (selectedPageList.size() != mainPageList.size());
    }

    // True once at least one page is selected. It returns false before the lists exist.
    private boolean shouldShowDeselectAll() {
        if (mainPageList == null || selectedPageList == null) {
            return false;
        }

        return (selectedPageList.size() != 0);
    }

    // Also receives clicks from both bottom popup menus through the method references set in
    // onCreate. That is why the paired ids from popup 1 and popup 2 (print, gallery, storage)
    // share a branch.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow first leaves edit mode. Only in view mode does it navigate to the
                // parent activity.
                if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
                    setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                    this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                }
                return true;

            //Right side at action bar
            case R.id.action_switch_select:
                if (switchSelectMode == PSBaseViewControllerSwitchSelectMode.PSMainViewControllerSwitchSelectModeDeSelectAll) {
                    selectedPageList.clear();
                    reloadRecyclerView();
                    // Rebuilding the menu runs onCreateOptionsMenu again, which flips the toggle
                    // title to match the new selection.
                    invalidateOptionsMenu(); //reload toolbar
                    updatePresentState(false); //reload
                } else {
                    selectedPageList.clear(); // avoid adding pages twice
                    selectedPageList.addAll(mainPageList);
                    reloadRecyclerView();
                    invalidateOptionsMenu();
                    updatePresentState(false);
                }

                return true;

            // Opens the document-provider chooser. pickNewPageFromImport prepares a pending page
            // before launching it.
            case R.id.nav_import:
                pickNewPageFromImport();
                return true;

            case R.id.nav_pdf_settings:
                pdfSettingsClicked();
                return true;

            case R.id.nav_print1:
            case R.id.nav_print2:
                printClicked();
                return true;

            case R.id.nav_rename:
                renameClicked();
                return true;

            case R.id.nav_save_gallery1:
            case R.id.nav_save_gallery2:
                saveToGalleryClicked();
                return true;

            case R.id.nav_save_to_storage1:
            case R.id.nav_save_to_storage2:
                saveToStorageClicked();
                return true;

            // Enters edit mode. setToMode clears any earlier selection.
            case R.id.nav_select:
                setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit, true);
                return true;

            case R.id.nav_send_email:
                sendEmailClicked();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Adapter is kept unwrapped so page lookups and item notifications can go to
    // DraggableGridExampleAdapter directly. The RecyclerView itself gets the drag-drop wrapper.
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;

    private Toolbar toolbar;
    private Toolbar toolbarBottom, toolbarBottomEdit;

    // model
    private PSDocument document;
    // Current mode. It starts in view mode and changes only through setToMode.
    private PSDocumentViewControllerMode editMode;
    // All normal-status pages of the document in stored order. reloadModel clears and refills this
    // same instance, because the adapter keeps a reference to it instead of a copy.
    private List<PSPage> mainPageList;
    // Pages picked in edit mode. setToMode, delete, copy into the current document and move all
    // clear it. It is matched with contains/indexOf, so it relies on PSPage equality.
    private List<PSPage> selectedPageList;
    // Page record prepared before the system camera or the import picker opens. Its original-image
    // path is where the incoming file is written, and onActivityResult confirms or cancels it. It
    // is parcelled across recreation because the activity can be destroyed while the other app
    // runs.
    private PSPage newPage;
    // Optional search text passed in by the caller. When it is non-empty, reloadModel fills
    // foundIndexList with the grid positions of matching pages, and the adapter pads those cells.
    private String searchString;
    private ArrayList<Integer> foundIndexList = new ArrayList<>();

    // While true, the adapter hides the incomplete-page warning icon. It is set during batch
    // confirmation and batch processing so pages still waiting are not flagged.
    private boolean batchInProgress = false;

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.activity_document);

        Intent fromIntent = getIntent();
        // The document comes in as a parcel and is required, so a launch intent without extras
        // fails here.
        document = fromIntent.getExtras().getParcelable("document");
        searchString = fromIntent.getExtras().getString("search_string");
        mainPageList = new ArrayList<>();
        selectedPageList = new ArrayList<>();
        editMode = PSDocumentViewControllerMode.PSDocumentViewControllerModeView;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setClickable(true);
        toolbar.setOnClickListener(this);


        // toolbarBottom
        toolbarBottom = findViewById(R.id.toolbar_bottom);
        btnGallery = findViewById(R.id.btn_gallery);
        btnCamera = findViewById(R.id.btn_camera);
        btnShare1 = findViewById(R.id.btn_share1);
        btnMore1 = findViewById(R.id.btn_more1);
        btnGallery.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnShare1.setOnClickListener(this);
        btnMore1.setOnClickListener(this);
        // toolbarBottomEdit
        toolbarBottomEdit = findViewById(R.id.toolbar_bottom_edit);
        btnDelete = findViewById(R.id.btn_delete);
        btnCopy = findViewById(R.id.btn_copy);
        btnMove = findViewById(R.id.btn_move_page);
        btnShare2 = findViewById(R.id.btn_share2);
        btnMore2 = findViewById(R.id.btn_more2);
        btnDelete.setOnClickListener(this);
        btnCopy.setOnClickListener(this);
        btnMove.setOnClickListener(this);
        btnShare2.setOnClickListener(this);
        btnMore2.setOnClickListener(this);

        // PopupMenu 1
        @SuppressLint({"RestrictedApi", "ResourceType"}) PopupMenu mPopupMenu1 = new PopupMenu(this, btnMore1);
        mPopupMenu1.inflate(R.menu.menu_document_popup_more1);
        menuHelper1 = new MenuPopupHelper(this, (MenuBuilder) mPopupMenu1.getMenu(), btnMore1);
        menuHelper1.setForceShowIcon(true);
        // These lookups discard their results and have no effect on the menus.
        mPopupMenu1.getMenu().findItem(R.id.nav_print1);
        mPopupMenu1.getMenu().findItem(R.id.nav_save_gallery1);
        mPopupMenu1.getMenu().findItem(R.id.nav_save_to_storage1);

        // PopupMenu 2
        @SuppressLint({"RestrictedApi", "ResourceType"}) PopupMenu mPopupMenu2 = new PopupMenu(this, btnMore2);
        mPopupMenu2.inflate(R.menu.menu_document_popup_more2);
        menuHelper2 = new MenuPopupHelper(this, (MenuBuilder) mPopupMenu2.getMenu(), btnMore2);
        menuHelper2.setForceShowIcon(true);
        mPopupMenu2.getMenu().findItem(R.id.nav_print2);
        mPopupMenu2.getMenu().findItem(R.id.nav_save_gallery2);
        mPopupMenu2.getMenu().findItem(R.id.nav_save_to_storage2);


        // Set callback listener
        mPopupMenu1.setOnMenuItemClickListener(this::onOptionsItemSelected);
        mPopupMenu2.setOnMenuItemClickListener(this::onOptionsItemSelected);

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerScrollY = 0;
        mRecyclerView.addOnScrollListener(mScrollListener);

        // Grid column count comes from a resource integer. setHeight reads the same resource to
        // make each cell square, so the two must stay in step.
        mLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.num_columns_albums), GridLayoutManager.VERTICAL, false);

        // drag & drop manager
        RecyclerViewDragDropManager mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3);
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(drawable);

        // Start dragging after long press
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);

        mRecyclerViewDragDropManager.setLongPressTimeout(750);

        // The model must be loaded before the adapter is created so the first layout already has
        // the pages. The adapter receives mainPageList itself.
        reloadModel();
        mAdapter = new DraggableGridExampleAdapter(mainPageList, mRecyclerView);
        // The drag-drop manager wraps the real adapter. The wrapped one is given to the
        // RecyclerView, and attachRecyclerView below must run after the adapter and layout manager
        // are set.
        RecyclerView.Adapter mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);
        final RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);
        mRecyclerView.setItemAnimator(animator);

        mRecyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_spacing)));

        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        recycleViewOnItemClick(view, position);
                    }

                    // A long press in view mode switches to edit mode and then selects the pressed
                    // page. setToMode clears the selection first, so the pressed page ends up as
                    // the only one selected. In edit mode the long press is ignored here and left
                    // to the drag manager.
                    @Override
                    public void onItemLongClick(View view, int position) {
                        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
                            return;
                        }

                        setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit, true);
                        recycleViewOnItemClick(view, position);
                    }
                })
        );

        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        // start the requested pick flow on first creation
        if (instanceState == null) {
            PSDocumentPickerControllerMode pickerMode = (PSDocumentPickerControllerMode) fromIntent.getSerializableExtra("picker_mode");
            if (pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromCamera
                    || pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromPhotoLibrary
                    || pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromImport
                    || pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromOtherApps) {

                if (pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromCamera) {
                    pickNewPageFromCamera();
                } else if (pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromPhotoLibrary) {
                    pickNewPageFromAlbums();
                } else if (pickerMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromImport) {
                    pickNewPageFromImport();
                } else {
                    // Shared content arrives as an "image_uris" list. An absent or empty list
                    // starts nothing.
                    ArrayList<Uri> uris = fromIntent.getParcelableArrayListExtra("image_uris");
                    if (uris != null && uris.size() > 0) {
                        pickNewPageFromOtherApps(uris);
                    }
                }
            }
        } else {
            // restore
            newPage = instanceState.getParcelable("newpage");
            // Restores the pending page, search hits and capture flag written in
            // onSaveInstanceState. newPage is null when none was pending, because it is only saved
            // when non-null.
            foundIndexList = instanceState.getIntegerArrayList("found_index_list");
            newCapture = instanceState.getBoolean("newCapture");
        }

        hideAds();
        // Ads are hidden first and only requested for non-pro users, so pro users never have an ad
        // container shown.
        if (!PSSettings.sharedInstance().isProVersion()) {
            requestAds();
        }

        updatePresentState(false);

        // Restores the scroll offset stored when the user last left with Back. The 150 ms delay
        // lets the grid lay out its items first, because scrollBy on an empty layout moves
        // nothing.
        int scrollY = this.document.documentScrollY;
        Log.i("xRecycler", "Loaded document scroll y = " + scrollY);
        if (scrollY > 0) {
            mRecyclerView.postDelayed(() -> {
                mRecyclerView.scrollBy(0, scrollY);
            }, 150);
        }
    }

    // Adds up dy into mRecyclerScrollY, because RecyclerView does not report an absolute offset.
    // For example, scrolls of +300 then -120 leave 180. Scrolls that happen while the adapter is
    // rebuilt also count.
    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            mRecyclerScrollY += dy;
            Log.i("xRecycler", "scrollY = " + mRecyclerScrollY);
        }
    };


    // Saves the state that must survive recreation while an external camera or picker is open: the
    // pending page, the search hits and the capture flag.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (newPage != null) {
            savedInstanceState.putParcelable("newpage", newPage);
        }
        savedInstanceState.putIntegerArrayList("found_index_list", foundIndexList);
        savedInstanceState.putBoolean("newCapture", newCapture);
        super.onSaveInstanceState(savedInstanceState);
    }


    //Camera
    private boolean haveNoCameraPermission() {
        return !EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA);
    }

    private void requestCameraPermission() {
        EasyPermissions.requestPermissions(this, PSGlobal.PSLocalizedString(R.string.permission_camera_rationale),
                RC_CAMERA_PERM, Manifest.permission.CAMERA);
    }

    // Runs after the camera permission is granted. The pick is posted to the main-thread queue
    // rather than run inside the permission callback, and the weak reference skips it if the
    // activity has been destroyed in the meantime.
    @AfterPermissionGranted(RC_CAMERA_PERM)
    private void afterCameraPermissionGranted() {
        final WeakReference<DocumentActivity> mActivity = new WeakReference<>(this);
        Handler h = new Handler();
        h.postDelayed(() -> {
            DocumentActivity activity = mActivity.get();
            if (activity != null) {
                activity.pickNewPageFromCamera();
            }
        }, 0);
    }

    //Read Image
    private boolean hasReadMediaImagePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.READ_MEDIA_IMAGES);
    }

    private void requestReadMediaImagePermission() {
        EasyPermissions.requestPermissions(this, PSGlobal.PSLocalizedString(R.string.permission_read_media_image_rationale),
                RC_READ_MEDIA_IMAGES_PERM, Manifest.permission.READ_MEDIA_IMAGES);
    }

    // Same posting pattern as the camera case, reopening the album picker after read-media
    // permission is granted.
    @AfterPermissionGranted(RC_READ_MEDIA_IMAGES_PERM)
    private void afterReadMediaImagePermissionGranted() {
        final WeakReference<DocumentActivity> mActivity = new WeakReference<>(this);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                DocumentActivity activity = mActivity.get();
                if (activity != null) {
                    activity.pickNewPageFromAlbums();
                }
            }
        }, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    // A plain denial, where EasyPermissions would still show a rationale, triggers another request
    // with the rationale. Only a permanent denial opens the app-settings dialog. Its request code
    // brings control back to onActivityResult, which checks the permission again.
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        if (EasyPermissions.somePermissionDenied(this, Manifest.permission.CAMERA)) {
            requestCameraPermission();
        } else if (EasyPermissions.somePermissionDenied(this, Manifest.permission.READ_MEDIA_IMAGES)) {
            requestReadMediaImagePermission();
        } else {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                if (perms.contains(Manifest.permission.CAMERA)) {
                    new AppSettingsDialog.Builder(this)
                            .setRequestCode(REQUEST_CAMERA_APP_SETTING)
                            .setTitle(R.string.permission_camera_rationale_title)
                            .setRationale(R.string.permission_rationale_ask_again)
                            .build()
                            .show();
                } else if (perms.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
                    new AppSettingsDialog.Builder(this)
                            .setRequestCode(REQUEST_READ_MEDIA_IMAGE_APP_SETTING)
                            .setTitle(R.string.permission_read_media_image_rationale)
                            .setRationale(R.string.permission_rationale_ask_again)
                            .build()
                            .show();
                }
            }
        }
    }

    /**
     * Callback when "Education before Permission" dialog is accepted.
     *
     * @param requestCode requestCode argument to permission result callback.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    /**
     * Callback when "Education before Permission" dialog is canceled.
     *
     * @param requestCode requestCode argument to permission result callback.
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied:" + requestCode);
    }


    // Full refresh in the order it needs: reload the list from the database, rebind the grid, then
    // update the toolbar title and button states, which read the new list sizes.
    private void refresh() {
        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);
    }

    // activity callback
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // External camera: the image was written straight into newPage's original file through
        // EXTRA_OUTPUT. Success confirms the pending page and opens processing. Cancel drops it
        // and closes the activity if the document is left with no pages.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                FirebaseAppEvent.logDoScan(mFirebaseAnalytics);
                try {
                    PSPersistenceService.sharedInstance().confirmedToPersistPage(newPage);
                    ArrayList<PSPage> pageList = new ArrayList<>();
                    pageList.add(newPage);
                    startImageProcessingActivity(pageList);

                } catch (PSException e) {
                    PSGlobal.PSExceptionDialog(this, e);
                }
            } else {
                try {
                    PSPersistenceService.sharedInstance().canceledToPersistPage(newPage);
                    newPage = null;
                    checkToDeleteCurrentDocument();
                } catch (PSException e) {
                    PSGlobal.PSExceptionDialog(this, e);
                }
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE_INAPP) {
            if (resultCode == RESULT_OK) {
                ArrayList<PSPage> newPageList = resultData.getParcelableArrayListExtra("newPageList");
                if (newPageList.size() > 0) {
                    // newCapture is true only while startImageProcessingActivity copies it into
                    // the intent. If the processing screen is cancelled it sends the flag back,
                    // and onActivityResult reopens the camera. The flag is then reset, so later
                    // launches from elsewhere do not carry it.
                    newCapture = true;

                    if (newPageList.size() == 1) {
                        FirebaseAppEvent.logDoScan(mFirebaseAnalytics);
                        startImageProcessingActivity(newPageList);
                        newCapture = false;
                    } else {
                        FirebaseAppEvent.logDoBatchScan(mFirebaseAnalytics, newPageList.size());

                        // Set before the dialog shows, so cells rebound behind it already hide
                        // warning icons for pages that have not been processed yet.
                        batchInProgress = true;
                        reloadRecyclerView();
                        confirmBatchScan(new PSDialogListener() {
                            @Override
                            public void onPositive() {
                                // The crop setting has just been saved by the dialog. When crop is
                                // on, the user crops each page in the processing screen; otherwise
                                // the whole list is processed automatically with the saved filter
                                // and colour.
                                if (PSSettings.sharedInstance().defaultBatchCrop) {
                                    startImageProcessingActivity(newPageList);
                                } else {
                                    doBatchProcess(newPageList);
                                }

                                newCapture = false;
                            }

                            @Override
                            public void onNegative() {
                                // Declining leaves the captured pages unprocessed. The grid is
                                // refreshed so they appear, and the activity closes only if the
                                // document has no pages.
                                refresh();
                                checkToDeleteCurrentDocument();
                                newCapture = false;
                            }
                        }, false);
                    }
                }
            } else {
                checkToDeleteCurrentDocument();
            }

        } else if (requestCode == REQUEST_IMAGE_ALBUMS) {
            if (resultCode == RESULT_OK) {
                FirebaseAppEvent.logDoImportFromGallery(mFirebaseAnalytics, "Album");

                // The gallery picker returns its selection as ImageEntry objects. One image skips
                // the batch dialog, and several ask for batch settings in a dialog that can be
                // cancelled.
                ArrayList<ImageEntry> imageEntryList = resultData.getParcelableArrayListExtra("imageEntryList");
                if (imageEntryList.size() == 1) {
                    doProcessImageFromGallery(imageEntryList);

                } else {
                    confirmBatchScan(new PSDialogListener() {
                        @Override
                        public void onPositive() {
                            doProcessImageFromGallery(imageEntryList);
                        }

                        @Override
                        public void onNegative() {
                            checkToDeleteCurrentDocument();
                        }
                    }, true);
                }

            } else {
                checkToDeleteCurrentDocument();
            }

        } else if (requestCode == REQUEST_IMAGE_OR_PDF_IMPORT) {

            /* 'newPage' was prepared before the picker was opened;
            an imported image is loaded into it, a pdf is converted page by page */

            if (resultCode == RESULT_OK && resultData != null){
                FirebaseAppEvent.logDoImportFromGallery(mFirebaseAnalytics, "Import");

                showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");

                Uri uri = resultData.getData();
                if (uri == null) {
                    dismissProgress();
                    return;
                }

                String type = getContentResolver().getType(uri);
                PSGlobal.PSLog(type);
                // MIME type comes from the content resolver. A PDF does not use the pending
                // newPage, because every PDF page gets its own record in onPdfConvertStart, so
                // newPage is cancelled before the spy worker counts the pages.
                if ("application/pdf".equalsIgnoreCase(type)) { //if pdf
                    try {
                        PSPersistenceService.sharedInstance().canceledToPersistPage(newPage); // the pdf's pages get their own folders
                    } catch (PSException e) {
                        e.printStackTrace();
                    }
                    onPdfSpyStart(uri);

                } else { //if image
                    ArrayList<Uri> uris = new ArrayList<>();
                    uris.add(uri);

                    ArrayList<File> files = new ArrayList<>();
                    // The single imported image is streamed into the pending page's original file.
                    // On success the page is confirmed and processed, and on any failure its
                    // record is deleted.
                    files.add(newPage.absoluteOriginalImagePath()); //load the image into the original file of newPage

                    new PSStreamLoadingTask(uris, files, new PSStreamLoadingTask.PSStreamLoadingTaskListenner() {
                        @Override
                        public void onSucceed() {
                            dismissProgress();

                            try {
                                PSPersistenceService.sharedInstance().confirmedToPersistPage(newPage);
                                ArrayList<PSPage> pageList = new ArrayList<>();
                                pageList.add(newPage);
                                startImageProcessingActivity(pageList);
                            } catch (Exception e) {
                                PSGlobal.PSToast(DocumentActivity.this, e.getMessage());

                                // delete page record and continue
                                try {
                                    PSPersistenceService.sharedInstance().deletePage(newPage);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onNext(int index) { }

                        @Override
                        public void onFailed(PSException exception) {
                            dismissProgress();
                            PSGlobal.PSToast(DocumentActivity.this, exception.getMessage());

                            try {
                                PSPersistenceService.sharedInstance().deletePage(newPage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).go();
                }

            } else if (resultCode == RESULT_CANCELED) {
                try {
                    PSPersistenceService.sharedInstance().canceledToPersistPage(newPage);
                    newPage = null;
                    checkToDeleteCurrentDocument();
                } catch (PSException e) {
                    PSGlobal.PSExceptionDialog(this, e);
                }
            }

        } else if (requestCode == REQUEST_IMAGE_PROCESSING) {
            // do refresh
            refresh();

            if (resultCode == RESULT_OK && resultData != null) {
                // A returned page is scrolled into view. The ad step runs only when the remote
                // config flag is on.
                PSPage page = resultData.getParcelableExtra("page");
                if (page != null) {
                    scrollToPage(page);

                    DevMark.log("SCAN SUCCESS - NORMAL");

                    if (PSRemoteConfig.sharedInstance().ads_display_on_filter_done){
                        PSAds.instance().onNormalScanSuccess();
                        tryToShowFirstInterstitialAds("BaseActivity.onActivityResult() - Normal Scan");
                    }
                }

            } else if (resultCode == RESULT_CANCELED) {
                // Cancel with newCapture set means the user backed out of processing a fresh
                // capture, so the camera opens again. Any other cancel only checks whether the
                // document is now empty.
                boolean isNewCapture = resultData != null && resultData.getBooleanExtra("newCapture", false);
                if (isNewCapture) {
                    pickNewPageFromCamera();
                } else {
                    checkToDeleteCurrentDocument();
                }
            }

            // batchprocess pending page
            List<PSPage> inCompletePageList = PSStorage.defaultStorage().dbService().selectAllIncompleteProcessPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
            if (inCompletePageList.size() > 0) {
                doBatchProcess(inCompletePageList);
            }
        } else if (requestCode == REQUEST_COPY_TO_DOCUMENT) {
            if (resultCode == RESULT_OK) {
                PSDocument selectedDocument = resultData.getParcelableExtra("selected_document");
                doCopyToDocument(selectedDocument, false);
            }

        } else if (requestCode == REQUEST_MOVE_TO_DOCUMENT) {
            if (resultCode == RESULT_OK) {
                PSDocument selectedDocument = resultData.getParcelableExtra("selected_document");
                doMoveToDocument(selectedDocument, false);
            }

        } else if (requestCode == REQUEST_PDF_SETTINGS) {
            if (resultCode == RESULT_OK) {
                // Settings screen returns the updated document, which replaces the one this
                // activity holds.
                document = resultData.getParcelableExtra("updated_document");
            }

        } else if (requestCode == REQUEST_CAMERA_APP_SETTING) {
            // Coming back from the system settings screen: if the user granted the permission
            // there, continue the flow that asked for it.
            if (!haveNoCameraPermission()) {
                afterCameraPermissionGranted();
            }

        } else if (requestCode == REQUEST_READ_MEDIA_IMAGE_APP_SETTING) {
            if (hasReadMediaImagePermission()) {
                afterReadMediaImagePermissionGranted();
            }
        }

        // Runs after every result so titles and button states match any change made by the
        // branches above.
        updatePresentState(true);
    }

    // Builds the batch-settings dialog, fills its controls from PSSettings, and on OK writes the
    // choices back and calls listener.onPositive. Without cancellable there is no Cancel button
    // and back or outside taps are ignored. With it, both the Cancel button and dismissal call
    // onNegative.
    private void confirmBatchScan(PSDialogListener listener, boolean cancellable) {
        String filters[] = new String[]{
                PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_ORIGINAL),
                PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_LIGHTEN),
                PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_DOCUMENT),
                PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_DOCUMENT_OR_BOARD),
        };

        String colors[] = new String[]{
                PSGlobal.PSLocalizedString(R.string.ENHANCE_COLOR_MODE_COLOR),
                PSGlobal.PSLocalizedString(R.string.ENHANCE_COLOR_MODE_BLACK_AND_WHITE),
        };

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.BATCH_PROCESSING)
                .customView(R.layout.fragment_batch_scan, true)
                .positiveText(android.R.string.ok)
                .onAny((dialog, which) -> {
                    // Any action other than OK, including the Cancel button, goes to onNegative.
                    if (which == DialogAction.POSITIVE) {
                        if (listener != null) {
                            PSSettings.sharedInstance().defaultBatchCrop = checkboxCrop.isChecked();

                            int selectedFilterPosition = spinnerFilter.getSelectedItemPosition();
                            // The filter spinner omits the first PSEnhanceType value, so spinner
                            // positions are one less than the enum ordinals. Position 0 maps to
                            // values()[1] and position 3 maps to values()[4]. setSelection below
                            // subtracts the same 1 when reading the saved value.
                            PSGlobal.PSEnhanceType type = PSGlobal.PSEnhanceType.values()[selectedFilterPosition + 1];
                            PSSettings.sharedInstance().defaultBatchFilter = type;

                            int selectedColorModePosition = spinnerColorMode.getSelectedItemPosition();
                            // Colour spinner positions match PSColorType ordinals directly, so
                            // position 1 maps to values()[1].
                            PSGlobal.PSColorType colorType = PSGlobal.PSColorType.values()[selectedColorModePosition];
                            PSSettings.sharedInstance().defaultColorMode = colorType;

                            // Settings are saved before the listener runs, because the listener's
                            // branches read defaultBatchCrop and doBatchProcess reads the saved
                            // filter and colour mode.
                            PSSettings.sharedInstance().save();

                            String filterName = PSGlobal.getFilterName(type);
                            String colorName = PSGlobal.getColorName(colorType);
                            FirebaseAppEvent.logDoScanFilter(mFirebaseAnalytics, filterName, colorName);

                            listener.onPositive();
                        }

                    } else {
                        if (listener != null) {
                            listener.onNegative();
                        }
                    }
                });

        if (cancellable) {
            builder.negativeText(android.R.string.cancel);
        }

        MaterialDialog dlg = builder.build();
        // Fires when the dialog is dismissed by back or an outside tap, which setCancelable allows
        // only in cancellable mode, so that path also counts as a decline.
        dlg.setOnCancelListener(dialog -> {
            if (listener != null) {
                listener.onNegative();
            }
        });

        dlg.setCancelable(cancellable);

        // The control views are stored in fields so the button callback above can read their
        // values when it runs.
        this.checkboxCrop = (CheckBox) dlg.getCustomView().findViewById(R.id.chkCrop);
        this.spinnerFilter = (Spinner) dlg.getCustomView().findViewById(R.id.spinFilter);
        this.spinnerColorMode = (Spinner) dlg.getCustomView().findViewById(R.id.spinColorMode);

        this.checkboxCrop.setChecked(PSSettings.sharedInstance().defaultBatchCrop);

        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, filters);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerFilter.setAdapter(filterAdapter);
        // A failed selection is only logged, and the spinner stays on its first entry.
        try {
            this.spinnerFilter.setSelection(PSSettings.sharedInstance().defaultBatchFilter.ordinal() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, colors);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerColorMode.setAdapter(colorAdapter);
        try {
            this.spinnerColorMode.setSelection(PSSettings.sharedInstance().defaultColorMode.ordinal());
        } catch (Exception e) {
            e.printStackTrace();
        }

        dlg.show();
    }


    // Creates page records from the chosen files with PSCreatePagesTask. An error from the task is
    // shown as a toast, but any pages it did create still go on to processing. A single page
    // always opens the processing screen, and several follow the saved batch-crop choice.
    private void doProcessImageFromGallery(ArrayList<ImageEntry> imageEntryList) {
        ArrayList<String> selectedImageFileList = new ArrayList<>();
        for (ImageEntry imageEntry : imageEntryList) {
            selectedImageFileList.add(imageEntry.path);
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");

        PSCreatePagesTask createPagesTask = new PSCreatePagesTask(document, selectedImageFileList, (pageList, exception) -> {
            dismissProgress();

            if (exception != null) {
                PSGlobal.PSToast(DocumentActivity.this, exception.getMessage());
            }

            if (pageList.size() > 0) {
                if (pageList.size() == 1) {
                    startImageProcessingActivity(pageList);
                } else {
                    if (PSSettings.sharedInstance().defaultBatchCrop) {
                        startImageProcessingActivity(pageList);
                    } else {
                        doBatchProcess(pageList);
                    }
                }
            }
        });

        createPagesTask.go();
    }

    // Prepares one pending page and one target file per shared URI, then streams each URI into its
    // file. Pages are confirmed one at a time as each file finishes in onNext. On failure every
    // prepared page is deleted, including ones already confirmed. Throws only if preparing a page
    // fails.
    private void doProcessFromOtherApps(ArrayList<Uri> uris) throws PSException {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");

        ArrayList<PSPage> pageList = new ArrayList<>(); //destination
        ArrayList<File> originalFiles = new ArrayList<>(); //source

        // prepare one page and one target file per shared uri
        for(int i=0; i<uris.size(); i++){
            PSPage page = PSPersistenceService.sharedInstance().prepareToPersistPage(document);
            // Adds the loop offset to the index prepareToPersistPage assigned, so the shared
            // images keep their order. A base index of 5 with three URIs gives 5, 6 and 7.
            page.pageIndex += i;
            pageList.add(page);

            originalFiles.add(page.absoluteOriginalImagePath());
        }

            new PSStreamLoadingTask(uris, originalFiles, new PSStreamLoadingTask.PSStreamLoadingTaskListenner() {
                @Override
                public void onSucceed() {
                    dismissProgress();

                    if (pageList.size() == 1) {
                        startImageProcessingActivity(pageList);
                    } else { //more than 1 page
                        PSSettings settings = PSSettings.sharedInstance();
                        if (settings.defaultBatchCrop) {
                            startImageProcessingActivity(pageList);
                        } else {
                            doBatchProcess(pageList);
                        }
                    }
                }

                @Override
                public void onNext(int index) {
                    // onNext receives a zero-based index, so the HUD shows index + 1. The second
                    // file of three reads "2 / 3".
                    showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "..." + (index + 1) + " / " + pageList.size());

                    try {
                        PSPersistenceService.sharedInstance().confirmedToPersistPage(pageList.get(index));

                    } catch (Exception e) {
                        PSGlobal.PSToast(DocumentActivity.this, e.getMessage());
                    }
                }

                @Override
                public void onFailed(PSException exception) {
                    dismissProgress();
                    PSGlobal.PSToast(DocumentActivity.this, exception.getMessage());

                    // delete page record and continue
                    try {
                        for (PSPage page : pageList) {
                            PSPersistenceService.sharedInstance().deletePage(page);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).go();
    }



    // Rebinds one cell. A page no longer in mainPageList (indexOf gives -1) is skipped, and notify
    // errors are logged rather than thrown.
    private void reloadPage(PSPage page) {
        int position = mainPageList.indexOf(page);
        if (position >= 0) {
            try {
                mAdapter.notifyItemChanged(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Scrolls to the page's current grid position. This relies on PSPage equality, and a page not
    // in the list is ignored.
    private void scrollToPage(PSPage page) {
        int position = mainPageList.indexOf(page);
        if (position >= 0) {
            try {
                mRecyclerView.scrollToPosition(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Runs BatchProcessTask over the given pages with the saved crop, filter and colour settings.
    // An empty list does nothing. batchInProgress hides warning icons until the task succeeds or
    // fails, and both outcomes refresh the grid and close the progress HUD.
    private void doBatchProcess(List<PSPage> inCompleteProcessPage) {
        if (inCompleteProcessPage.size() > 0) {
            BatchProcessTask task = new BatchProcessTask();
            task.setPages(inCompleteProcessPage);

            task.setCrop(PSSettings.sharedInstance().defaultBatchCrop);
            task.setFilterType(PSSettings.sharedInstance().defaultBatchFilter);
            task.setColorMode(PSSettings.sharedInstance().defaultColorMode);

            batchInProgress = true;
            reloadRecyclerView();

            task.setListener(new BatchProcessTask.BatchProcessTaskListener() {
                @Override
                public void onProgress(PSPage page) {
                    // Progress counts pages finished so far against the list size. The model is
                    // reloaded so the cell shows the new thumbnail, then the page is scrolled into
                    // view and rebound.
                    showProgress("Please wait", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...",
                            inCompleteProcessPage.indexOf(page) + 1, inCompleteProcessPage.size());
                    reloadModel();
                    scrollToPage(page);
                    reloadPage(page);
                }

                @Override
                public void onSucceed() {
                    refresh();
                    dismissProgress(300);
                    batchInProgress = false;

                    DevMark.log("SCAN SUCCESS - BATCH");

                    if (PSRemoteConfig.sharedInstance().ads_display_on_filter_done) {
                        tryToShowSecondInterstitialAds("DocumentActivity.doBatchProcess()");
                    }
                }

                @Override
                public void onFailed(PSException exception) {
                    refresh();
                    dismissProgress();
                    batchInProgress = false;
                }
            });

            showProgress("Please wait", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...", 0, inCompleteProcessPage.size());
            task.go();
        }
    }

    // In edit mode, Back only leaves edit mode. Otherwise the scroll offset is saved before the
    // activity finishes, so the next open restores it.
    @Override
    public void onBackPressed() {
        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
            setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
        } else {
            rememberLastScrolledPosition();
            super.onBackPressed();
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        }
    }

    // Writes the accumulated scroll offset to the document row. onCreate reads it back as
    // documentScrollY.
    private void rememberLastScrolledPosition() {
        boolean result = PSStorage.defaultStorage().dbService().updatePSDocumentLastScrollY(document.documentID, mRecyclerScrollY);
        Log.i("xRecycler", "Saving Document Scroll Y = " + mRecyclerScrollY + ", " + result);
    }

    // MARK: - IBAction
    @Override
    public void onClick(View v) {
        // Renaming by tapping the toolbar works only in view mode, where the toolbar shows the
        // document title.
        if (v == toolbar) {
            if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
                renameClicked();
            }
        } else if (v == btnCamera) {
            pickNewPageFromCamera();
        } else if (v == btnGallery) {
            pickNewPageFromAlbums();

        } else if (v == btnShare1) {
            shareClicked();

        } else if (v == btnMore1) {
            // The two "more" buttons open their own popups. Their item clicks come back through
            // onOptionsItemSelected.
            menuHelper1.show();

        } else if (v == btnDelete) {
            deleteClicked(v);

        } else if (v == btnCopy) {
            copyClicked(v);

        } else if (v == btnMove) {
            moveClicked(v);

        } else if (v == btnShare2) {
            shareClicked();

        } else if (v == btnMore2) {
            menuHelper2.show();
        }
    }

    // With no camera permission this only asks for it, and the granted callback comes back here.
    // The in-app camera receives the document and returns created pages. The system camera needs a
    // prepared pending page whose original file is given as EXTRA_OUTPUT. If no app can handle the
    // capture intent, nothing happens.
    private void pickNewPageFromCamera() {
        if (haveNoCameraPermission()) {
            requestCameraPermission();
        } else {
            if (PSSettings.sharedInstance().useInAppCamera) {
                Intent intent = new Intent(this, CameraActivity.class);
                intent.putExtra("document", document);
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE_INAPP);
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    newPage = PSPersistenceService.sharedInstance().prepareToPersistPage(document);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.toUri(newPage.absoluteOriginalImagePath()));
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    }

    private void pickNewPageFromAlbums() {
        // Read-media permission is checked only where VersionUtil reports it is supported.
        // Elsewhere the picker opens directly.
        if (VersionUtil.isSupportedReadMediaImagePermission() && !hasReadMediaImagePermission()) {
            requestReadMediaImagePermission();
        } else {
            Intent galleryIntent = new Intent(this, PickerActivity.class); //another activity to show Album and Photo
            startActivityForResult(galleryIntent, REQUEST_IMAGE_ALBUMS);
        }
    }


    // The pending page is prepared before the chooser opens, because the result may be an image
    // that is streamed straight into that page's original file.
    private void pickNewPageFromImport() {
        // select an image or a pdf from a document provider
        newPage = PSPersistenceService.sharedInstance().prepareToPersistPage(document);

        String[] mimeTypes = {"image/*", "application/pdf"}; //only Image and PDF allowed
        Intent documentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        documentIntent.addCategory(Intent.CATEGORY_OPENABLE); //ACTION_GET_CONTENT would return some kind of file data
        // A wildcard type together with EXTRA_MIME_TYPES lets the provider offer images and PDFs
        // in one chooser, which a single setType value cannot express.
        documentIntent.setType("*/*");
        documentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes); //restricts the generic type to these MIME types
        startActivityForResult(Intent.createChooser(documentIntent, "Select Image or PDF"), REQUEST_IMAGE_OR_PDF_IMPORT);
    }

    // One shared image is processed at once. Several ask for batch settings first, and declining
    // only checks whether the document is empty.
    private void pickNewPageFromOtherApps(ArrayList<Uri> uris) {
        if (uris.size() == 1) {
            try {
                doProcessFromOtherApps(uris);
            } catch (PSException e) {
                PSGlobal.PSExceptionDialog(this, e);
            }
        } else {
            confirmBatchScan(new PSDialogListener() {
                @Override
                public void onPositive() {
                    try {
                        doProcessFromOtherApps(uris);
                    } catch (PSException e) {
                        PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
                    }
                }

                @Override
                public void onNegative() {
                    checkToDeleteCurrentDocument();
                }
            }, true);
        }
    }

    // Sets the title (document title in view mode, "N selected" in edit mode) and enables buttons
    // from list sizes. View-mode share and more need at least one page; every edit-mode action
    // needs at least one selected page. Only the toolbar for the current mode is visible.
    private void updatePresentState(boolean animated) {
        ActionBar actionBar = getSupportActionBar();

        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            actionBar.setTitle(document.documentTitle);
        } else {
            actionBar.setTitle(selectedPageList.size() + " " + PSGlobal.PSLocalizedString(R.string.SELECTED));
        }

        boolean isDeleteEnabled = selectedPageList.size() > 0;
        boolean isCopyEnabled = selectedPageList.size() > 0;
        boolean isMoveEnabled = selectedPageList.size() > 0;
        boolean isShareEnabled1 = mainPageList.size() > 0;
        boolean isMoreEnabled1 = mainPageList.size() > 0;
        boolean isShareEnabled2 = selectedPageList.size() > 0;
        boolean isMoreEnabled2 = selectedPageList.size() > 0;

        UIUtil.setEnabled(btnDelete, isDeleteEnabled);
        UIUtil.setEnabled(btnCopy, isCopyEnabled);
        UIUtil.setEnabled(btnMove, isMoveEnabled);
        UIUtil.setEnabled(btnShare1, isShareEnabled1);
        UIUtil.setEnabled(btnMore1, isMoreEnabled1);
        UIUtil.setEnabled(btnShare2, isShareEnabled2);
        UIUtil.setEnabled(btnMore2, isMoreEnabled2);

        this.toolbarBottom.setVisibility(editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView ? View.VISIBLE : View.GONE);
        this.toolbarBottomEdit.setVisibility(editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit ? View.VISIBLE : View.GONE);
    }

    // Counts the document's normal-status pages in the database. When none are left, the grid is
    // refreshed, the modify date is stamped and the activity closes. A document with pages is left
    // as it is.
    private void checkToDeleteCurrentDocument() {
        DBService dbService = PSStorage.defaultStorage().dbService();

        // check if document is empty
        int totalPageInDocument = dbService.selectPageCountInDocument(document, PSGlobal.PSItemStatus.kStatusNormal);
        if (totalPageInDocument == 0) {
            refresh();

            dbService.updatePSDocumentDateModify(document.documentID, new Date());

            this.finish();
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        }
    }

    // Passes the page list and the current newCapture value, which the processing screen sends
    // back on cancel to reopen the camera.
    private void startImageProcessingActivity(ArrayList<PSPage> pageList) {
        Intent intent = new Intent(DocumentActivity.this, ImageProcessingActivity.class);
        intent.putParcelableArrayListExtra("pageList", pageList);
        intent.putExtra("newCapture", newCapture);

        startActivityForResult(intent, REQUEST_IMAGE_PROCESSING);

        this.overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    // Position is checked through the adapter's bounds-safe getItem first, so a stale position
    // after a reload does nothing.
    public void recycleViewOnItemClick(View ignoredView, int position) {
        PSPage page = ((DraggableGridExampleAdapter) mAdapter).getItem(position);
        if (page == null) {
            return;
        }

        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            PSPage pageAtPosition = mainPageList.get(position);
            // A processed page opens the pager at its grid position. Tapping an unprocessed page
            // sends every unprocessed page whose original image still exists to the processing
            // screen, not just the tapped one. If none qualify, a source-not-found message is
            // shown.
            if (pageAtPosition.isProcessCompleted) {
                Intent intent = new Intent(this, ViewPagerActivity.class);
                intent.putExtra("document", document);
                intent.putExtra("page_index", position);
                startActivityForResult(intent, REQUEST_VIEW_PAGER);

                this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            } else {
                ArrayList<PSPage> inCompletePageList = new ArrayList<>();
                for (PSPage tmpPage : mainPageList) {
                    // ignore process completed page or source image not exist
                    if (tmpPage.isProcessCompleted || !tmpPage.isOriginalImageExist()) {
                        continue;
                    }
                    inCompletePageList.add(tmpPage);
                }

                if (inCompletePageList.size() > 0) {
                    startImageProcessingActivity(inCompletePageList);
                } else {
                    messageDialog(android.R.drawable.ic_dialog_info, null, PSGlobal.PSLocalizedString(R.string.SOURCE_IMAGE_NOT_FOUND), android.R.string.ok, null);
                }
            }

        } else {
            // Edit mode toggles the page in or out of the selection, rebinds its checkbox, and
            // rebuilds the menu so the select/deselect toggle follows.
            if (this.selectedPageList.contains(page)) {
                this.selectedPageList.remove(page);
            } else {
                this.selectedPageList.add(page);
            }

            this.mAdapter.notifyItemChanged(position);
            this.invalidateOptionsMenu();
        }

        updatePresentState(true);
    }


    private void deleteClicked(View ignoredView) {
        confirmDialog(
                android.R.drawable.ic_dialog_info,
                PSGlobal.PSLocalizedString(R.string.remove_collection),
                PSGlobal.PSLocalizedString(R.string.ask_confirmation_for_document_deletion),
                R.string.button_confirm_remove,
                android.R.string.cancel,
                new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        doDelete();
                    }

                    @Override
                    public void onNegative() { }
                }
        );
    }

    // Trashes the selected pages. On success the list is reloaded, the selection cleared and view
    // mode restored, and the activity closes if the document is now empty. On failure the
    // exception dialog shows and the selection is kept.
    private void doDelete() {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_DELETE));

        PSTrashPagesTask trashPagesTask = new PSTrashPagesTask(selectedPageList, new PSTrashPagesTask.PSTrashPagesTaskListener() {
            @Override
            public void onSucceed() {
                dismissProgress();
                reloadModel();
                reloadRecyclerView();
                selectedPageList.clear();
                setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
                checkToDeleteCurrentDocument();
            }

            @Override
            public void onFailed(PSException exception) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(DocumentActivity.this, exception);
            }
        });

        trashPagesTask.go();
    }


    private void copyClicked(View ignoredView) {
        String title = PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_COPY_PAGE);
        String[] items = new String[]{
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_COPY_PAGE_TO_NEW_DOCUMENT),
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_COPY_PAGE_TO_EXIST_DOCUMENT),
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_COPY_PAGE_TO_CURRENT_DOCUMENT),
        };

        choiceDialog(title, items, 0, android.R.string.ok, new PSChoiceDialogListener() {
            @Override
            public void onPositive(int selectedIndex) {
                // Copy choices by index: 0 inserts a new document in the same directory and copies
                // into it, 1 opens the document picker with the current document passed as the
                // source, and 2 copies the pages into this same document.
                if (selectedIndex == 0) {
                    PSDocument newDocument = new PSDocument();
                    newDocument.directoryId = document.directoryId;

                    try {
                        PSStorage.defaultStorage().dbService().insertPSDocument(newDocument);
                    } catch (PSException e) {
                        PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
                        return;
                    }

                    doCopyToDocument(newDocument, true);

                } else if (selectedIndex == 1) {
                    Intent intent = new Intent(DocumentActivity.this, DocumentPickerActivity.class);
                    ArrayList<PSDocument> sourceDocumentList = new ArrayList<>();
                    sourceDocumentList.add(document);
                    intent.putParcelableArrayListExtra("source_documents", sourceDocumentList);
                    intent.putExtra("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
                    startActivityForResult(intent, REQUEST_COPY_TO_DOCUMENT);

                } else if (selectedIndex == 2) {
                    doCopyToDocument(document, true);
                }
            }

            @Override
            public void onNegative() { }
        });
    }

    // Returns the selected pages in grid order, not tap order, by sorting their mainPageList
    // positions. Selecting positions 4, 1 then 3 gives pages at 1, 3 and 4. Copy and move use this
    // so the pages keep their order in the target.
    private List<PSPage> sortSelectedPageListOrderByPageIndexAscending(boolean ascending) {
        List<PSPage> newSortPageList = new ArrayList<>();
        List<Integer> mainPageIndexList = new ArrayList<>();
        for (PSPage page : selectedPageList) {
            mainPageIndexList.add(mainPageList.indexOf(page));
        }

        Collections.sort(mainPageIndexList, (index1, index2) -> (index1 - index2));

        for (Integer sortedIndex : mainPageIndexList) {
            newSortPageList.add(mainPageList.get(sortedIndex));
        }

        return newSortPageList;
    }

    private void doCopyToDocument(PSDocument targetDocument, boolean isNewDocument) {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_COPY));

        List<PSPage> sortedPageList = sortSelectedPageListOrderByPageIndexAscending(true);
        PSCopyPageTask copyPageTask = new PSCopyPageTask(sortedPageList, targetDocument, new PSCopyPageTask.PSCopyPageTaskListenner() {
            @Override
            public void onSucceed() {
                dismissProgress();

                // Copying into this document changes its page list, so the grid is reloaded and
                // edit mode ends. Copying elsewhere only shows a toast and keeps the selection.
                if (targetDocument.equals(document)) {
                    reloadModel();
                    reloadRecyclerView();
                    selectedPageList.clear();
                    setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
                } else {
                    if (isNewDocument) {
                        PSGlobal.PSToast(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_CREATED));
                    } else {
                        PSGlobal.PSToast(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_COPIED));
                    }
                }
            }

            @Override
            public void onFailed(PSException exception) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(DocumentActivity.this, exception);
            }
        });

        copyPageTask.go();
    }

    private void moveClicked(View ignoredView) {
        String title;
        // For several pages the localized title is used as a format string with the selected
        // count.
        if (selectedPageList.size() == 1) {
            title = PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_MOVE_PAGE);
        } else {
            title = String.format(PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_MOVE_PAGE), selectedPageList.size());
        }

        String[] items = new String[]{
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_MOVE_PAGE_TO_NEW_DOCUMENT),
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_MOVE_PAGE_TO_EXIST_DOCUMENT),
        };

        choiceDialog(title, items, 0, android.R.string.ok, new PSChoiceDialogListener() {
            @Override
            public void onPositive(int selectedIndex) {
                if (selectedIndex == 0) {
                    PSDocument newDocument = new PSDocument();
                    newDocument.directoryId = document.directoryId;

                    try {
                        PSStorage.defaultStorage().dbService().insertPSDocument(newDocument);
                    } catch (PSException e) {
                        PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
                        return;
                    }

                    doMoveToDocument(newDocument, true);

                } else if (selectedIndex == 1) {
                    Intent intent = new Intent(DocumentActivity.this, DocumentPickerActivity.class);
                    ArrayList<PSDocument> sourceDocuments = new ArrayList<>();
                    sourceDocuments.add(document);
                    intent.putParcelableArrayListExtra("source_documents", sourceDocuments);
                    intent.putExtra("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
                    startActivityForResult(intent, REQUEST_MOVE_TO_DOCUMENT);
                }
            }

            @Override
            public void onNegative() { }
        });
    }

    // Moves the sorted selection to the target. On success the grid reloads, the selection clears
    // and view mode returns. checkToDeleteCurrentDocument then closes the activity if every page
    // was moved out. A toast follows, worded by whether the target was just created.
    private void doMoveToDocument(PSDocument targetDocument, boolean isNewDocument) {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_COPY));

        List<PSPage> sortedPageList = sortSelectedPageListOrderByPageIndexAscending(true);
        PSMovePageTask movePageTask = new PSMovePageTask(sortedPageList, targetDocument, new PSMovePageTask.PSMovePageTaskListenner() {
            @Override
            public void onSucceed() {
                dismissProgress();
                reloadModel();
                reloadRecyclerView();
                selectedPageList.clear();
                setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
                checkToDeleteCurrentDocument();

                if (isNewDocument) {
                    PSGlobal.PSToast(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_CREATED));
                } else {
                    PSGlobal.PSToast(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_MOVED));
                }
            }

            @Override
            public void onFailed(PSException exception) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(DocumentActivity.this, exception);
            }
        });
        movePageTask.go();
    }


    private void renameClicked() {
        renameDocument(document, new PSBaseListener() {
            @Override
            public void onSuccess(Object param) {
                // The new title comes from the rename dialog as an Object and is written to the
                // in-memory document and its database row before the action bar is updated.
                document.documentTitle = (String) param;
                PSStorage.defaultStorage().dbService().updatePSDocument(document);
                updatePresentState(false);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(PSException e) {

            }
        });
    }

    private void pdfSettingsClicked() {
        Intent intent = new Intent(DocumentActivity.this, PdfSettingsActivity.class);
        intent.putExtra("document", document);
        startActivityForResult(intent, REQUEST_PDF_SETTINGS);
    }


    // View mode shares every page and edit mode shares only the selection. Unprocessed pages are
    // dropped. If nothing is left, the share object has an empty bean list.
    @Override
    protected PSShareObject createShareObject() {
        PSShareObject shareObject = new PSShareObject();

        ArrayList<PSShareDocumentBean> shareDocumentBeanList = new ArrayList<>();
        PSShareDocumentBean documentBean = new PSShareDocumentBean();
        documentBean.document = document;

        List<PSPage> pageList = new ArrayList<>();
        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            // share all pages
            pageList.addAll(mainPageList);
        } else {
            // share selected pages
            pageList.addAll(selectedPageList);
        }

        documentBean.pageList = pageList;
        // Walks backwards so removing an entry never shifts entries not yet visited.
        for (int i=documentBean.pageList.size() - 1; i>=0; i--) {
            PSPage page = documentBean.pageList.get(i);
            if (!page.isProcessCompleted) {
                documentBean.pageList.remove(page);
            }
        }

        if (documentBean.pageList.size() > 0) {
            shareDocumentBeanList.add(documentBean);
        }
        shareObject.shareDocumentBeanList = shareDocumentBeanList;

        return shareObject;
    }

    // MARK: - Data
    private void reloadModel() {
        // Refills mainPageList in place from the database, so the adapter's reference stays valid.
        // It then rebuilds foundIndexList when a search is active.
        DBService dbService = PSStorage.defaultStorage().dbService();
        List<PSPage> pageList = dbService.selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);

        mainPageList.clear();
        mainPageList.addAll(pageList);

        foundIndexList.clear();
        if (!StringUtil.isEmpty(searchString)) {
            for (int i = 0; i < mainPageList.size(); i++) {
                PSPage page = mainPageList.get(i);
                // The else-if chain adds each position at most once, even when the title, note and
                // OCR text all match. With search "tax", a page whose note contains "Tax" is added
                // because the match ignores case.
                if (StringUtils.containsIgnoreCase(page.title, searchString)) {
                    foundIndexList.add(i);

                } else if (StringUtils.containsIgnoreCase(page.note, searchString)) {
                    foundIndexList.add(i);

                } else if (StringUtils.containsIgnoreCase(page.ocr, searchString)) {
                    foundIndexList.add(i);
                }
            }
        }
    }

    private void reloadRecyclerView() {
        mAdapter.notifyDataSetChanged();
    }

    // Does nothing if already in the requested mode. Switching either way clears the selection and
    // rebinds every cell so checkboxes appear or disappear, then refreshes the toolbars.
    private void setToMode(PSDocumentViewControllerMode mode, boolean animated) {
        if (editMode == mode) {
            return;
        }

        invalidateOptionsMenu(); //reload Action Bar
        editMode = mode;

        selectedPageList.clear();
        mAdapter.notifyDataSetChanged();

        updatePresentState(animated);
    }


    // Step one of a PDF import. PdfSpyWorker gets the source URI and reports a page count and an
    // "out-uri" that the conversion steps use. A count of zero or less, or a failed job, counts as
    // failure. The observer is tied to this activity's lifecycle.
    private void onPdfSpyStart(Uri pdfUri) {
        // input data
        Data workData = new Data.Builder()
                .putString("in-uri", pdfUri.toString())
                .build();

        OneTimeWorkRequest spyRequest = new OneTimeWorkRequest.Builder(PdfSpyWorker.class)
                .setInputData(workData)
                .build();

        final UUID requestId = spyRequest.getId();
        WorkManager.getInstance(this).enqueue(spyRequest);
        WorkManager.getInstance(this)
                .getWorkInfoByIdLiveData(requestId)
                .observe(this, workInfo -> {

                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        Data outputData = workInfo.getOutputData();
                        int pageCount = outputData.getInt("out-page-count", -1);
                        String outUri = outputData.getString("out-uri");
                        if (pageCount > 0) {
                            onPdfSpySuccess(pageCount, outUri);
                        } else {
                            onPdfSpyFailure();
                        }

                    } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                        onPdfSpyFailure();
                    }
                });
    }

    private void onPdfSpySuccess(int pageCount, String pdfUri) {
        dismissProgress();

        // For example, a 600-page PDF is refused here with a toast, and no page records are
        // created.
        if (pageCount > PDF_IMPORT_LIMIT_PAGE) { // the document is too large
            PSGlobal.PSLog("#PDF-Spy: Unsupported Page Count");
            PSGlobal.PSToast(this, "PDF Import is limited to 500 pages.");

        } else { // do import pdf to images
            PSGlobal.PSLog("#PDF-Spy: Success => " + pageCount);

            // Conversion starts at page 0 and continues one page per job until the last index.
            showProgress("Please wait", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...", 0, mainPageList.size());
            int startPageIndex = 0;
            onPdfConvertStart(startPageIndex, pageCount, pdfUri);
        }
    }

    private void onPdfSpyFailure() {
        dismissProgress();

        PSGlobal.PSLog("#PDF-Spy: Failure");
        PSGlobal.PSToast(this, "Failed to import PDF. Please try again.");
    }

    // Converts one PDF page per WorkManager job. A fresh page record is inserted first, and the
    // worker fills it using "in-page-id". When a job succeeds, the grid refreshes and the next
    // index is queued, until the completed index reaches pageCount - 1. For example, with 3 pages
    // the jobs run for 0, 1 and 2, and the HUD closes after 2. A failed insert or job stops the
    // chain.
    private void onPdfConvertStart(int gotoPageIndex, int pageCount, String pdfUri) {
        // create new page in db
        final PSPage page = PSPersistenceService.sharedInstance().prepareToPersistPage(document);

        try {
            PSStorage.defaultStorage().dbService().insertPSPage(page);
        } catch (Exception e) {
            e.printStackTrace();

            dismissProgress();
            onPdfConvertFailure(gotoPageIndex);
            return;
        }

        // make input data for convert task
        Data workData = new Data.Builder()
                .putString("in-uri", pdfUri)
                .putInt("in-page", gotoPageIndex)
                .putInt("in-page-id", page.pageID)
                .build();

        OneTimeWorkRequest pdfConvertRequest = new OneTimeWorkRequest.Builder(PdfConvertWorker.class)
                .setInputData(workData)
                .build();

        final UUID requestId = pdfConvertRequest.getId();
        WorkManager.getInstance(this).enqueue(pdfConvertRequest);
        WorkManager.getInstance(this)
                .getWorkInfoByIdLiveData(requestId)
                .observe(this, workInfo -> {
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        PSGlobal.PSLog("#PDF-Convert: success => " + gotoPageIndex);
                        Data outputData = workInfo.getOutputData();
                        int completedIndex = outputData.getInt("out-page", -1);
                        // A missing "out-page" (-1) or an index outside the PDF stops the chain
                        // without further action.
                        if (completedIndex != -1 && completedIndex < pageCount) {
                            String msg = PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...";
                            showProgress("Please wait", msg, completedIndex + 1, pageCount);

                            refresh();
                            scrollToPage(page);

                            if (completedIndex == pageCount - 1) { // success
                                dismissProgress();
                            } else { // continue for more page
                                onPdfConvertStart(completedIndex + 1, pageCount, pdfUri);
                            }
                        }
                    } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                        onPdfConvertFailure(gotoPageIndex);
                    }
                });
    }

    private void onPdfConvertFailure(int failedPageIndex) {
        dismissProgress();

        PSGlobal.PSLog("#PDF-Convert: failure => " + failedPageIndex);
    }

    // call after convert task completed
    private void onPdfConvertSuccess(int beginCropIndex, int totalPageCount) {
        PSGlobal.PSLog("#PDF-Convert: Completed: " + totalPageCount + " pages");

        PSGlobal.PSLog("#PDF-Convert: will be started crop at index: " + beginCropIndex);
        dismissProgress();

        showProgress("Please wait", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...", 0, mainPageList.size());
        onPdfCropStart(beginCropIndex, totalPageCount);
    }

    // Crops one page per job, taking the page at startingIndex in mainPageList. After each success
    // the list is reloaded and the next index is queued, until the processed index equals the last
    // position of the reloaded list. That list holds every page of the document, so the stop point
    // depends on the whole document, not just the PDF pages.
    private void onPdfCropStart(int startingIndex, int pageCount) {
        PSPage page = mainPageList.get(startingIndex);

        // make input data
        Data workData = new Data.Builder()
                .putInt("in-ps-page-document-id", page.documentID)
                .putInt("in-ps-page-id", page.pageID)
                .putInt("in-ps-page-index", startingIndex)
                .build();

        OneTimeWorkRequest pdfCropRequest = new OneTimeWorkRequest.Builder(PdfCropWorker.class)
                .setInputData(workData)
                .build();

        final UUID requestId = pdfCropRequest.getId();
        WorkManager.getInstance(this).enqueue(pdfCropRequest);
        WorkManager.getInstance(this)
                .getWorkInfoByIdLiveData(requestId)
                .observe(this, workInfo -> {
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        PSGlobal.PSLog("#PDF-Crop: success => " + startingIndex);
                        int processedIndex = workInfo.getOutputData().getInt("out-ps-page-index", -1);
                        reloadModel();
                        reloadRecyclerView();

                        int newPageCount = mainPageList.size();
                        showProgress("Please wait", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...", processedIndex + 1, newPageCount);
                        PSGlobal.PSLog("#PDF-Crop: new page count => " + newPageCount);

                        if (processedIndex != -1 && processedIndex < newPageCount) {
                            if (processedIndex == newPageCount - 1) {
                                onPdfCropSuccess(pageCount);
                            } else {
                                onPdfCropStart(processedIndex + 1, pageCount);
                            }
                        }
                    } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                        onPdfCropFailed(startingIndex);
                    }
                });
    }

    private void onPdfCropSuccess(int newPageCount) {
        PSGlobal.PSLog("#PDF-Crop: Completed: " + newPageCount);

        dismissProgress();
        reloadModel();
        reloadRecyclerView();

        updatePresentState(true);
    }

    private void onPdfCropFailed(int failedIndex) {
        PSGlobal.PSLog("#PDF-Crop: failure => " + failedIndex);
        PSGlobal.PSToast(this, "Failed to process PDF. Please try again.");

        dismissProgress();
        reloadModel();
        reloadRecyclerView();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // MARK: - BroadcastReceiver
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("message");
        }
    };

    // RecyclerView
    private class DraggableGridExampleAdapter extends RecyclerView.Adapter<MyViewHolder>
            implements DraggableItemAdapter<MyViewHolder> {

        /**
         * Same list instance as the activity's mainPageList, so reordering here changes that list
         * and reloadModel's refill is seen here.
         */
        private List<PSPage> mPageList;
        private RecyclerView mRecycler;

        public DraggableGridExampleAdapter(List<PSPage> pageList, RecyclerView mRecycler) {
            mPageList = pageList;
            this.mRecycler = mRecycler;

            // Stable ids (the page id) let the drag-drop wrapper and animator follow a page while
            // it moves.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return mPageList.get(position).pageID;
        }

        /**
         * Returns null for an empty list or an out-of-range position instead of throwing, so click
         * handlers can drop stale positions.
         */
        PSPage getItem(int position) {
            if (mPageList == null || mPageList.isEmpty()) {
                return null;
            }

            boolean exist = position >= 0 && position < mPageList.size();
            if (!exist) {
                return null;
            }

            return mPageList.get(position);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // inflate a layout from xml and return the holder
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.list_grid_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            PSPage page = mPageList.get(position);

            // Thumbnails are loaded from the page's thumbnail file through a file URI.
            Uri path = Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()); // load the thumbnail image

            ImageViewUtil.show(holder.imageViewThumbnail, path);

            setHeight(holder.itemView); // keep the cell square

            holder.topView.setVisibility(StringUtil.isEmpty(page.title) ? View.GONE : View.VISIBLE);
            holder.title.setText(page.title);
            holder.iconNOTE.setVisibility(page.isNoteDone() ? View.VISIBLE: View.GONE);
            holder.iconOCR.setVisibility(page.isOcrDone() ? View.VISIBLE: View.GONE);
            // The warning icon marks pages not yet processed, and is hidden for all pages while a
            // batch is running.
            holder.iconWarning.setVisibility((page.isProcessCompleted || batchInProgress) ? View.GONE: View.VISIBLE);

            // zero-pad the page number to the digit count of the total, at least 2 digits
            int totalPages = DocumentActivity.this.mainPageList.size();
            int numberOfDigits = ("" + totalPages).length();
            numberOfDigits = (numberOfDigits < 2 ? 2  : numberOfDigits);
            String pageName = String.format("%0" + numberOfDigits +"d", (position + 1));

            String desc = FormatUtil.formatDate(page.dateCreate) + ", " + FormatUtil.formatPageSize((int)page.resultFileSize);
            holder.textViewPageIndex.setText(pageName);
            holder.textViewDesc.setText(desc);

            // Search hits get padding on the item view, which shrinks its content inside and sets
            // the cell apart.
            if (!StringUtil.isEmpty(searchString) && foundIndexList.contains(position)) {
                int padding = DocumentActivity.this.mRecyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.image_checked_padding);
                holder.itemView.setPadding(padding, padding, padding, padding);
            } else {
                holder.itemView.setPadding(0, 0, 0, 0);
            }

            if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
                holder.checkbox.setVisibility(View.GONE);
            } else {
                holder.checkbox.setVisibility(View.VISIBLE);
                if (selectedPageList.contains(page)) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }
            }

            // Drag state flags come from the drag-drop library. The background changes only when
            // the update flag is set, and the active item also has its foreground state cleared.
            final int dragState = holder.getDragStateFlags();

            if ((dragState & Draggable.STATE_FLAG_IS_UPDATED) != 0) {
                @DrawableRes int bgResId;

                if ((dragState & Draggable.STATE_FLAG_IS_ACTIVE) != 0) {
                    bgResId = R.drawable.bg_item_dragging_active_state;

                    // need to clear drawable state here to get correct appearance of the dragging item.
                    DrawableUtils.clearState(holder.mContainer.getForeground());

                } else if ((dragState & Draggable.STATE_FLAG_DRAGGING) != 0) {
                    bgResId = R.drawable.bg_item_dragging_state;

                } else {
                    bgResId = R.drawable.bg_item_normal_state;
                }

                holder.mContainer.setBackgroundResource(bgResId);
            }
        }

        @Override
        public int getItemCount() {
            return mPageList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
            return true;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
            return null;
        }

        /**
         * Reorders the shared list, then writes every page index from mainPageList to the database
         * and stamps the document's modify date, so the new order persists at once. Moving a page
         * from 0 to 2 in A,B,C gives B,C,A.
         */
        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            PSGlobal.PSLog("onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

            if (fromPosition == toPosition) {
                return;
            }

            PSPage page = mPageList.get(fromPosition);
            mPageList.remove(fromPosition);
            mPageList.add(toPosition, page);

            notifyItemMoved(fromPosition, toPosition);

            PSStorage.defaultStorage().dbService().updatePSPagesIndex(mainPageList);

            // update date modify of current document
            PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(document.documentID, new Date());
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            return true;
        }

        /**
         * Rebinds every cell when a drag starts and ends, so the drag background flags are applied
         * and then cleared.
         */
        @Override
        public void onItemDragStarted(int position) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            notifyDataSetChanged();
        }

        /**
         * Makes each cell square: the grid's measured width divided by the column count. A 1080 px
         * grid with 3 columns gives 360 px. Before the first measure the width is 0.
         */
        public void setHeight(View view) {
            int widthPx = mRecycler.getMeasuredWidth();
            int numberColumns = mRecycler.getResources().getInteger(R.integer.num_columns_albums);
            int height = widthPx / numberColumns;
            view.getLayoutParams().height = height;
        }
    }

    private class MyViewHolder extends AbstractDraggableItemViewHolder {

        /**
         * Views of one grid cell. The NOTE and OCR icons get their drawables once here, and
         * binding only toggles their visibility.
         */
        public ImageView imageViewThumbnail, iconNOTE, iconOCR;
        public TextView textViewPageIndex, textViewDesc, title;
        public ImageView iconWarning;
        public AppCompatCheckBox checkbox;
        public FrameLayout mContainer;
        public ImageView imageViewCheckbox;
        public View topView;

        public MyViewHolder(View itemView) {
            super(itemView);
            mContainer = (FrameLayout) itemView.findViewById(R.id.container);
            imageViewThumbnail = (ImageView) itemView.findViewById(R.id.imageViewThumbnail);
            textViewPageIndex = (TextView) itemView.findViewById(R.id.textViewPageIndex);
            textViewDesc = (TextView) itemView.findViewById(R.id.textViewDesc);
            checkbox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox);
            topView = itemView.findViewById(R.id.top_view);
            title = (TextView) itemView.findViewById(R.id.title);
            iconNOTE = (ImageView) itemView.findViewById(R.id.iconNOTE);
            iconNOTE.setImageDrawable(PSGlobal.DRAWABLE_NOTE_DONE);

            iconOCR = (ImageView) itemView.findViewById(R.id.iconOCR);
            iconOCR.setImageDrawable(PSGlobal.DRAWABLE_OCR_DONE);

            iconWarning = (ImageView) itemView.findViewById(R.id.iconWarning);

            // Accent background on the item view. Content is laid out inside the view's padding,
            // so the padding added for search hits leaves this colour around the cell.
            itemView.setBackgroundColor(ContextCompat.getColor(PSApplication.getAppContext(), R.color.colorAccent));
        }
    }

    // Local alias that gives the STATE_FLAG_* drag constants a short prefix in onBindViewHolder.
    private interface Draggable extends DraggableItemConstants {
    }
}
