/*
 * Lets the user pick images from the device gallery and hands them back to the calling activity.
 * onCreate builds a toolbar above two RecyclerViews stacked in one FrameLayout, shows the album
 * grid and starts an Rx load: MediaStore is queried on the io scheduler and the albums arrive on
 * the main thread. Tapping an album hides the album grid and shows the image grid. Taps there
 * toggle images in pickedList, which the image cells, the toolbar and the result all read.
 * Thumbnails are decoded on a small thread pool, cached by path and posted back through a
 * main-thread Handler.
 */
package com.elvotia.app.imagepicker.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.databinding.ElementAlbumBinding;
import com.elvotia.app.databinding.ElementImageBinding;
import com.elvotia.app.databinding.FragmentAlbumBrowseBinding;
import com.elvotia.app.databinding.FragmentImageBrowseBinding;
import com.elvotia.app.imagepicker.model.AlbumEntry;
import com.elvotia.app.imagepicker.model.ImageEntry;
import com.elvotia.app.util.PSImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Gallery picker. Shows the device's albums (an "all photos" album first), then the images of the
 * tapped album with multi-select. Done returns RESULT_OK with "imageEntryList" (ArrayList of
 * ImageEntry, in selection order). Back from the images goes back to the albums; Back from the
 * albums cancels.
 */
public class PickerActivity extends AppCompatActivity {
    /**
     * Item id of the Done action; the toolbar's menu listener compares clicked items against it.
     */
    private static final int MENU_DONE = 1;
    private static final int ALBUM_COLUMNS = 2;
    private static final int IMAGE_COLUMNS = 3;
    /**
     * The synthetic album is kept outside albumMap, so a bucket that also maps to 0 (a null
     * BUCKET_ID) still gets its own entry.
     */
    private static final int ALL_PHOTOS_ALBUM_ID = 0;

    private Toolbar toolbar;
    private MenuItem doneItem;
    private FragmentAlbumBrowseBinding albumBinding;
    private FragmentImageBrowseBinding imageBinding;
    /**
     * Both adapters read the activity's fields directly (albumList, currentAlbum, pickedList), so
     * those fields are cleared or refilled in place and each change is followed by
     * notifyDataSetChanged.
     */
    private final AlbumAdapter albumAdapter = new AlbumAdapter();
    private final ImageAdapter imageAdapter = new ImageAdapter();

    private final ArrayList<AlbumEntry> albumList = new ArrayList<>();
    /** The picked images in the order they were tapped. */
    private ArrayList<ImageEntry> pickedList = new ArrayList<>();
    /** The album whose images are shown, or null while the album list is shown. */
    private AlbumEntry currentAlbum = null;
    /** After a re-creation: the position of the album that was open, or -1. */
    private int restoreAlbumIndex = -1;

    private Subscription loadSubscription;
    /**
     * Two worker threads decode thumbnails; onDestroy shuts the pool down.
     */
    private final ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(2);
    /**
     * No sizeOf override is given, so the 120 counts entries, not bytes: at most 120 bitmaps,
     * keyed by file path.
     */
    private final LruCache<String, Bitmap> thumbnailCache = new LruCache<>(120);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate before any cell is bound; used both as the decode target and as the height
     * of the square image cells.
     */
    private int thumbnailSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The dark overlay theme makes the title and icons draw in its light colours over the
        // colorPrimary background.
        toolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> goBack());
        // The support action bar is hidden, so Done goes straight into the toolbar's own menu;
        // updateToolbar keeps it hidden while nothing is picked.
        doneItem = toolbar.getMenu().add(0, MENU_DONE, 0, "Done");
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == MENU_DONE) {
                finishWithPickedImages();
                return true;
            }
            return false;
        });
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout container = new FrameLayout(this);
        // Height 0 with weight 1 lets the container take all the space below the toolbar.
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        // For example, a 1080 px wide screen gives 1080 / 3 = 360 px per thumbnail.
        thumbnailSize = getResources().getDisplayMetrics().widthPixels / IMAGE_COLUMNS;

        // Both grids are attached to the same container and overlap; only their visibility, set by
        // showAlbums and showImages, decides which one is seen.
        albumBinding = FragmentAlbumBrowseBinding.inflate(getLayoutInflater(), container, true);
        albumBinding.albumsList.setLayoutManager(new GridLayoutManager(this, ALBUM_COLUMNS));
        albumBinding.albumsList.addItemDecoration(new SpacesItemDecoration(spacing));
        albumBinding.albumsList.setAdapter(albumAdapter);

        imageBinding = FragmentImageBrowseBinding.inflate(getLayoutInflater(), container, true);
        imageBinding.imagesList.setLayoutManager(new GridLayoutManager(this, IMAGE_COLUMNS));
        imageBinding.imagesList.addItemDecoration(new SpacesItemDecoration(spacing));
        imageBinding.imagesList.setAdapter(imageAdapter);

        // The system Back button and the toolbar's navigation arrow both go through goBack, so
        // they behave the same way.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });

        if (savedInstanceState != null) {
            // The saved list replaces the empty one. The open album cannot be restored yet because
            // albumList is still empty, so only its index is kept until loadAlbums delivers.
            ArrayList<ImageEntry> saved = savedInstanceState.getParcelableArrayList("picked_images");
            if (saved != null) {
                pickedList = saved;
            }
            restoreAlbumIndex = savedInstanceState.getInt("album_index", -1);
        }

        // Must run after the toolbar, doneItem and both bindings exist, because updateToolbar and
        // the visibility changes use them.
        showAlbums();
        loadAlbums();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("picked_images", pickedList);
        // Stores -1 while the album list is shown; otherwise the album's position, which onNext
        // uses to reopen the album once the albums are reloaded.
        outState.putInt("album_index", currentAlbum == null ? -1 : albumList.indexOf(currentAlbum));
    }

    @Override
    protected void onDestroy() {
        // Stops a query still in flight, so its onNext never touches the adapters of a destroyed
        // activity.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        // Interrupts decodes still running; a bitmap posted afterwards is dropped by the
        // isDestroyed check in showThumbnail.
        thumbnailExecutor.shutdownNow();
        super.onDestroy();
    }

    // MARK: - Navigation

    private void goBack() {
        if (currentAlbum != null) {
            showAlbums();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void showAlbums() {
        // With currentAlbum null, ImageAdapter reports 0 items, so the hidden image grid binds
        // nothing.
        currentAlbum = null;
        albumBinding.albumsList.setVisibility(View.VISIBLE);
        imageBinding.imagesList.setVisibility(View.GONE);
        albumAdapter.notifyDataSetChanged();
        updateToolbar();
    }

    private void showImages(AlbumEntry album) {
        currentAlbum = album;
        albumBinding.albumsList.setVisibility(View.GONE);
        imageBinding.imagesList.setVisibility(View.VISIBLE);
        imageAdapter.notifyDataSetChanged();
        // The same RecyclerView serves every album, so without this a new album would open at the
        // previous album's scroll offset.
        imageBinding.imagesList.scrollToPosition(0);
        updateToolbar();
    }

    private void updateToolbar() {
        toolbar.setTitle(currentAlbum == null ? "Albums" : currentAlbum.name);
        // For example, with three images picked the subtitle reads "3 " followed by the localized
        // SELECTED string; with none it is cleared.
        toolbar.setSubtitle(pickedList.isEmpty() ? null : pickedList.size() + " " + PSGlobal.PSLocalizedString(R.string.SELECTED));
        // Done is offered only when something is picked, so the result never holds an empty list.
        doneItem.setVisible(!pickedList.isEmpty());
    }

    private void finishWithPickedImages() {
        // Done is hidden while the list is empty, but the guard also keeps an empty result from
        // ever being returned.
        if (pickedList.isEmpty()) {
            return;
        }
        Intent data = new Intent();
        // The extra gets a copy, so the result does not hold the activity's own list.
        data.putParcelableArrayListExtra("imageEntryList", new ArrayList<>(pickedList));
        setResult(RESULT_OK, data);
        finish();
    }

    private void togglePicked(ImageEntry image) {
        // The isPicked flag and membership in pickedList change together. Tapping A, B, C gives
        // the numbers 1, 2, 3; tapping A again removes it, and B and C become 1 and 2.
        if (pickedList.contains(image)) {
            pickedList.remove(image);
            image.isPicked = false;
        } else {
            image.isPicked = true;
            pickedList.add(image);
        }
        // Removing one image renumbers the later ones, so every visible cell is rebound.
        imageAdapter.notifyDataSetChanged();
        updateToolbar();
    }

    // MARK: - Data

    private void loadAlbums() {
        // The OnSubscribe runs queryAlbums on the io scheduler and turns any exception into
        // onError, so a failed query reaches the main thread as a toast instead of crashing the
        // worker.
        loadSubscription = Observable.create(new Observable.OnSubscribe<List<AlbumEntry>>() {
            @Override
            public void call(Subscriber<? super List<AlbumEntry>> subscriber) {
                try {
                    subscriber.onNext(queryAlbums());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<AlbumEntry>>() {
            @Override
            public void onNext(List<AlbumEntry> albums) {
                // The list is refilled in place because AlbumAdapter reads this very field.
                albumList.clear();
                albumList.addAll(albums);
                albumAdapter.notifyDataSetChanged();
                // Reopens the album that was shown before re-creation, but only when the index
                // still falls inside the freshly loaded list. The index is cleared either way, so
                // it is applied at most once.
                if (restoreAlbumIndex >= 0 && restoreAlbumIndex < albumList.size()) {
                    showImages(albumList.get(restoreAlbumIndex));
                }
                restoreAlbumIndex = -1;
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // The message shown is the exception's own message.
                PSGlobal.PSToast(PickerActivity.this, e.getMessage());
            }
        });
    }

    /**
     * Reads every image from MediaStore, newest first, and groups them by bucket. Rows without an
     * existing file are skipped, because pages are created from the file path.
     */
    private List<AlbumEntry> queryAlbums() {
        // The cursor is read by position, so this order fixes the indices used below: 0 id, 1
        // path, 2 bucket id, 3 bucket name, 4 modified time.
        String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED};
        AlbumEntry allPhotos = new AlbumEntry(ALL_PHOTOS_ALBUM_ID, "All Photos");
        allPhotos.isAllPhotosAlbum = true;
        LinkedHashMap<Integer, AlbumEntry> albumMap = new LinkedHashMap<>();

        // Sorted newest first by DATE_MODIFIED, so albumMap's insertion order puts the bucket with
        // the newest image first. A null cursor is treated as a device with no images.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    // The null test comes first so that startsWith is never called on null;
                    // relative paths and paths that are not existing regular files are skipped.
                    if (path == null || !path.startsWith("/") || !new File(path).isFile()) {
                        continue;
                    }
                    // A null bucket id falls into bucket 0 and a null bucket name into "", so
                    // every row still lands in some album.
                    int albumId = cursor.isNull(2) ? 0 : (int) cursor.getLong(2);
                    String albumName = cursor.isNull(3) ? "" : cursor.getString(3);
                    ImageEntry image = new ImageEntry((int) cursor.getLong(0), path, albumId, albumName, cursor.getLong(4));

                    AlbumEntry album = albumMap.get(albumId);
                    if (album == null) {
                        album = new AlbumEntry(albumId, albumName);
                        // The camera bucket is recognised only by its display name, compared
                        // case-insensitively.
                        album.isCameraAlbum = "Camera".equalsIgnoreCase(albumName);
                        albumMap.put(albumId, album);
                    }
                    album.addPhoto(image);
                    allPhotos.addPhoto(image);
                }
            } finally {
                cursor.close();
            }
        }

        ArrayList<AlbumEntry> result = new ArrayList<>();
        if (allPhotos.imageList.isEmpty()) {
            // With no usable image, not even the "All Photos" album is returned, so the grid stays
            // empty.
            return result;
        }
        allPhotos.sortImagesByTimeDesc();
        result.add(allPhotos);
        // The camera album follows "all photos"; the others keep the newest-first order.
        for (AlbumEntry album : albumMap.values()) {
            album.sortImagesByTimeDesc();
            if (album.isCameraAlbum) {
                // For example, if the map yields [A, Camera, B], the result grows [All] → [All, A]
                // → [All, Camera, A] → [All, Camera, A, B]. A second bucket named Camera would
                // also be inserted at 1, ahead of the first.
                result.add(1, album);
            } else {
                result.add(album);
            }
        }
        return result;
    }

    private void showThumbnail(final ImageView imageView, final String path) {
        // The tag is set before the cache lookup, so a decode still pending for this view's
        // previous path sees a mismatch and does not overwrite it.
        imageView.setTag(path);
        Bitmap cached = thumbnailCache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Clears the bitmap left over from the cell's previous use while the new one decodes.
        imageView.setImageDrawable(null);
        thumbnailExecutor.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = PSImageUtil.decodeBitmapFile(path, thumbnailSize);
            } catch (Exception e) {
                PSGlobal.PSLog("PickerActivity thumbnail failed: " + e.getMessage());
            }
            final Bitmap thumbnail = bitmap;
            mainHandler.post(() -> {
                // A null bitmap, from a decode error or an exception, leaves the cell blank and
                // caches nothing, so the next bind tries again.
                if (thumbnail == null || isDestroyed()) {
                    return;
                }
                // Cached even when the view has moved on, so scrolling back shows it at once.
                thumbnailCache.put(path, thumbnail);
                // The view may have been recycled for another image meanwhile.
                if (path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(thumbnail);
                }
            });
        });
    }

    // MARK: - Adapters

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.Holder> {
        class Holder extends RecyclerView.ViewHolder {
            final ElementAlbumBinding binding;

            Holder(ElementAlbumBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(ElementAlbumBinding.inflate(getLayoutInflater(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final AlbumEntry album = albumList.get(position);
            holder.binding.albumName.setText(album.name);
            holder.binding.albumCount.setText(String.valueOf(album.imageList.size()));
            // Each album cell shows the image at album.coverImage.path as its thumbnail, through
            // the same cache as the image grid.
            showThumbnail(holder.binding.albumThumbnail, album.coverImage.path);
            // The listener captures this album, so a recycled holder always opens the album it was
            // last bound to.
            holder.itemView.setOnClickListener(v -> showImages(album));
        }

        @Override
        public int getItemCount() {
            return albumList.size();
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {
        class Holder extends RecyclerView.ViewHolder {
            final ElementImageBinding binding;

            Holder(ElementImageBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ElementImageBinding binding = ElementImageBinding.inflate(getLayoutInflater(), parent, false);
            // Square cells: the height follows the column width.
            binding.getRoot().getLayoutParams().height = thumbnailSize;
            return new Holder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // This is only reached with currentAlbum set, because getItemCount returns 0 while it
            // is null.
            final ImageEntry image = currentAlbum.imageList.get(position);
            // A position in pickedList, or -1; order + 1 is the 1-based number shown on a picked
            // cell. The picked cell's thumbnail is also dimmed to 0.6 alpha.
            int order = pickedList.indexOf(image);
            holder.binding.imageName.setVisibility(View.GONE);
            holder.binding.imageVideoIcon.setVisibility(View.GONE);
            holder.binding.imageOrder.setVisibility(order >= 0 ? View.VISIBLE : View.GONE);
            holder.binding.imageOrder.setText(String.valueOf(order + 1));
            holder.binding.imageThumbnail.setAlpha(order >= 0 ? 0.6f : 1f);
            showThumbnail(holder.binding.imageThumbnail, image.path);
            holder.itemView.setOnClickListener(v -> togglePicked(image));
        }

        @Override
        public int getItemCount() {
            return currentAlbum == null ? 0 : currentAlbum.imageList.size();
        }
    }
}
