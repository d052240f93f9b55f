/*
 * Lets the user choose how to share or save a set of scanned documents: the file type, a size
 * level, a file name and a target app. onCreateView reads the share object from ShareActivity's
 * static field and builds the controls. reloadSupportIntent then builds an Intent from the share
 * type and file type, asks the PackageManager for matching activities, drops this app, puts
 * recently used apps first and fills the list. updatePresentState shows or hides controls to suit
 * the current choice. Changing the file type reruns both. Tapping an app, or the save button,
 * writes the choices into the shared object and settings and passes it to the host activity, which
 * must implement the listener.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.helper.RecyclerItemClickListener;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSLauncher;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareActivityFragment extends Fragment {

	/**
	 * Callback the host activity implements. It receives the filled share object, the intent
	 * (given an explicit target class when an app row is tapped) and either the app's label or
	 * "Storage" for the save-to-disk button.
	 */
	public static interface ShareActivityFragmentListener {
		public void onShareActivityFragmentSelected(PSShareObject shareObject, Intent shareIntent, String appName);
	}
	
	/**
	 * Assigned in onAttach, which throws if the host does not implement the interface, so the
	 * click handlers can call it without a null check.
	 */
	private ShareActivityFragmentListener listener;
	
	// view
	private RecyclerView mRecyclerView;
	
	private View containerFilename;
	private EditText txtFilename;		// 文件名
	private View containerFileSize;	//分享尺寸
	private Spinner spinFileSize;
	private TextView textFileSize;	//预计尺寸Text
	private View containerStorageFolder;	//storage时显示,保存目录
	private TextView txtStorageFolder;
	private CheckBox chkOverwrite;	
	/**
	 * Visible only for the save-to-disk share type; its click sends the choices to the host with
	 * the app name "Storage".
	 */
	private View buttonConfirmSaveToStorage;

	/**
	 * Rebuilt by reloadSupportIntent for the intent and email-to-myself share types; for other
	 * share types that method does not assign it.
	 */
	private Intent shareIntent;
	/**
	 * The object referenced by ShareActivity.shareObject. Every spinner, checkbox and click
	 * handler here changes its fields in place, so the host sees those changes.
	 */
	private PSShareObject shareObject;
	
	public ShareActivityFragment() {
		// Required empty public constructor
	}
		
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Must be read before initView, because the listeners, the type list and isShowFilename
		// all dereference shareObject.
		shareObject = ShareActivity.shareObject;
		
		View view = inflater.inflate(R.layout.fragment_share, container, false);
		initView(view);
		
		// initView must run first: reloadSupportIntent installs its adapter on mRecyclerView, and
		// updatePresentState toggles the containers that initView looks up.
		reloadSupportIntent();
		updatePresentState();
		
		return view;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof ShareActivityFragmentListener) {
			listener = (ShareActivityFragmentListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must ShareActivityFragmentListener");
		}
	}
	
	/**
	 * Nothing extra is stored; when the view is recreated, onCreateView reads shareObject from the
	 * static field again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private void initView(@NonNull View view) {
		Context context = getContext();
		// When the fragment is not attached to a context, the method returns before any view is
		// wired.
		if (context == null) return;
		
		TextView textTitle;
		
		containerFilename = view.findViewById(R.id.containerFileName);
		textTitle = view.findViewById(R.id.txtFilenameTitle);
		txtFilename = view.findViewById(R.id.txtFilename);
		
		view.findViewById(R.id.containerFileType);
		TextView textShareTitle = view.findViewById(R.id.txtShareAsTitle);
		
		TextView textFileSizeTitle = view.findViewById(R.id.txtFileSizeTitle);
		Spinner spinFileType = view.findViewById(R.id.spinFileType);
		spinFileSize = view.findViewById(R.id.spinFileSize);
		textFileSize = view.findViewById(R.id.textFileSize);	//预计尺寸
		containerFileSize = view.findViewById(R.id.containerFileSize);
		containerStorageFolder = view.findViewById(R.id.containerStorageFolder);
		txtStorageFolder = view.findViewById(R.id.txtStorageFolder);
		chkOverwrite = view.findViewById(R.id.chkOverwrite);
		// Kept as it is ticked, so a change of file type (updatePresentState) does not reset it.
		chkOverwrite.setOnCheckedChangeListener((box, checked) -> shareObject.overwriteExistingFile = checked);
		
		textTitle.setText(PSGlobal.PSLocalizedString(R.string.FILE_NAME) + ":");
		textShareTitle.setText(PSGlobal.PSLocalizedString(R.string.SHARE_AS) + ":");
		textFileSizeTitle.setText(PSGlobal.PSLocalizedString(R.string.FILE_SIZE) + ":");
		
		// The name field is used only when exactly one document is shared and the type is not the
		// "text" option; the first bean's title is the default.
		if (isShowFilename()) {
			String name = shareObject.shareDocumentBeanList.get(0).document.documentTitle;
			
			txtFilename.setText(name);
			
			// restore the original title when the field is left empty
			txtFilename.setOnFocusChangeListener((v, hasFocus) -> {
				if (!hasFocus) {
					if (StringUtil.isEmpty(txtFilename.getText().toString())) {
						txtFilename.setText(name);
					}
				}
			});
		}
		
		// A spinner position is used directly as a PSShareFileType ordinal in onItemSelected, and
		// the ordinal is used as the position when the default is selected, so these entries must
		// follow that enum's order: pdf, jpg, txt, text.
		String[] typeItems = new String[] {".pdf", ".jpg"};		//可选择的格式
		// 如果存在OCR文档，显示选择项
		if (shareObject.allOCRDocument() > 0) {
			if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk) {
				typeItems = new String[] {".pdf", ".jpg", ".txt"};
			} else {
				typeItems = new String[] {".pdf", ".jpg", ".txt", "text"};
			}
		}
		
		ArrayAdapter fileTypeAdapter = new ArrayAdapter<>(context,
				android.R.layout.simple_spinner_dropdown_item,
				typeItems);
		fileTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Page sizes are summed into two totals by whether the page has jpgQuality 100, because
		// the size estimates shrink those pages by larger factors.
		long nonJpg100Size = 0;
		long jpg100Size = 0;

		for (PSShareDocumentBean shareDocumentBean : shareObject.shareDocumentBeanList) {
			for (PSPage page : shareDocumentBean.pageList) {
				if (page.jpgQuality == 100) {
					jpg100Size += page.resultFileSize;
				} else {
					nonJpg100Size += page.resultFileSize;
				}
			}
		}
		
		// Large is the plain total; the others scale each total by a fixed percent, using integer
		// division. For example, with 1,000,000 bytes at other qualities and 2,000,000 at quality
		// 100: Medium 750,000+520,000=1,270,000, Small 580,000+400,000=980,000, Smallest
		// 460,000+300,000=760,000. The order of the entries matches the PSShareFileSize ordinals.
		String[] sizeItems = new String[4];
		//Large
		sizeItems[0] = PSGlobal.PSLocalizedString(R.string.LARGE) + " (" + FormatUtil.formatPageSize(nonJpg100Size + jpg100Size) + ")";
		//Medium
		sizeItems[1] = PSGlobal.PSLocalizedString(R.string.MEDIUM) + " (~" + FormatUtil.formatPageSize(nonJpg100Size * 75 / 100 + jpg100Size * 26 / 100) + ")";
		//Small
		sizeItems[2] = PSGlobal.PSLocalizedString(R.string.SMALL) + " (~" + FormatUtil.formatPageSize(nonJpg100Size * 58 / 100 + jpg100Size * 20 / 100) + ")";
		//最小
		sizeItems[3] = PSGlobal.PSLocalizedString(R.string.SMALLEST) + " (~" + FormatUtil.formatPageSize(nonJpg100Size * 46 / 100 + jpg100Size * 15 / 100) + ")";
		
		ArrayAdapter fileSizeAdapter = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_spinner_dropdown_item,
				sizeItems);
		fileSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinFileType.setAdapter(fileTypeAdapter);
		spinFileSize.setAdapter(fileSizeAdapter);
		
		//分享尺寸
		textFileSize.setText(" " + FormatUtil.formatPageSize(shareObject.shareDocumentOcrSize));
		
		// set default option
		try {
			// The saved type is selected only if the current list contains it. For example, a
			// "text" choice (ordinal 3) with only .pdf and .jpg listed leaves the spinner on its
			// first entry.
			int shareFileTypeValue = shareObject.shareFileType.ordinal();
			if (shareFileTypeValue >= 0 && shareFileTypeValue < typeItems.length)
				spinFileType.setSelection(shareFileTypeValue);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Assumes the saved size ordinal is below 4, the number of size entries.
		spinFileSize.setSelection(shareObject.shareFileSize.ordinal());
		
		buttonConfirmSaveToStorage = view.findViewById(R.id.buttonConfirmSaveToStorage);
		
		mRecyclerView = view.findViewById(R.id.my_recycler_view);

		mRecyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(llm);
		
		mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
		
		// Touching the list hides the keyboard and clears focus. That ends filename editing, and
		// the focus listener then puts back the title if the field was emptied.
		mRecyclerView.setOnTouchListener((v, event) -> {
			hideSoftKeyboard();
			return false;
		});
		
		// The MIME type and action depend on the file type, so choosing one rebuilds the intent
		// and the app list, then updates which controls are visible.
		spinFileType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				shareObject.shareFileType = PSGlobal.PSShareFileType.values()[position];
				
				reloadSupportIntent();
				updatePresentState();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			
			}
		});
		spinFileType.setOnTouchListener((v, event) -> {
			hideSoftKeyboard();
			return false;
		});
		
		spinFileSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Stores the size at once. Both confirm paths read the spinner again anyway.
				shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[position];
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		spinFileSize.setOnTouchListener((v, event) -> {
			hideSoftKeyboard();
			return false;
		});
		
		containerStorageFolder.setOnClickListener(v -> {
		});
		
		// Reads the size spinner and overwrite checkbox again rather than relying on their
		// listeners. It also saves the overwrite flag into PSSettings as the default for later
		// shares.
		buttonConfirmSaveToStorage.setOnClickListener(v -> {
			shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[spinFileSize.getSelectedItemPosition()];
			
			shareObject.overwriteExistingFile = chkOverwrite.isChecked();
			
			// An empty name is ignored, so the document keeps its original title.
			if (isShowFilename()) {
				String filename = txtFilename.getText().toString();
				
				if (!StringUtil.isEmpty(filename))
					setPreferDocname(shareObject.shareDocumentBeanList.get(0), filename);
			}
			
			PSSettings.sharedInstance().overwriteExistingFile = shareObject.overwriteExistingFile;
			PSSettings.sharedInstance().save();
			
			listener.onShareActivityFragmentSelected(shareObject, shareIntent, "Storage");
		});
		
		mRecyclerView.addOnItemTouchListener(
				new RecyclerItemClickListener(getContext(), mRecyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
					@Override public void onItemClick(View view, int position) {
						// Guards against a tap arriving before reloadSupportIntent has set an
						// adapter.
						MyAdapter myAdapter = (MyAdapter) mRecyclerView.getAdapter();
						
						if (myAdapter == null)
							return;
						
						ResolveInfo info = myAdapter.getItem(position);
						
						final String packageName = info.activityInfo.applicationInfo.packageName;
						final String className = info.activityInfo.name;

						// Makes the shared Intent explicit for the tapped activity. The same
						// Intent object is changed in place and passed to the host.
						shareIntent.setClassName(packageName, className);
						
						shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[spinFileSize.getSelectedItemPosition()];
						
						// move the chosen app to the end of the recent list
						PSLauncher launchable = new PSLauncher();
						launchable.packageName = packageName;
						launchable.className = className;
						
						// Removing before adding puts this launcher at the end of recentShareApps,
						// and sortLaunchablesByRecentShare treats a higher index as more recent.
						PSSettings.sharedInstance().recentShareApps.remove(launchable);
						PSSettings.sharedInstance().recentShareApps.add(launchable);
						PSSettings.sharedInstance().save();
						
						if (isShowFilename()) {
							String filename = txtFilename.getText().toString();
							
							if (!StringUtil.isEmpty(filename))
								setPreferDocname(shareObject.shareDocumentBeanList.get(0), filename);
						}
						
						// The label is loaded from the PackageManager and handed to the host as
						// the app name.
						String appName = info.loadLabel(context.getPackageManager()).toString();
						listener.onShareActivityFragmentSelected(shareObject, shareIntent, appName);
					}

					@Override public void onItemLongClick(View view, int position) {
					}
				})
		);
	}
	
	/**
	 * Gives the bean a clone of its document with the new title, instead of setting the title on
	 * the existing document reference.
	 */
	private void setPreferDocname(PSShareDocumentBean shareDocumentBean, String docName) {
		PSDocument document = shareDocumentBean.document.clone();
		document.documentTitle = docName;
		shareDocumentBean.document = document;
	}
	
	/**
	 * Builds shareIntent and lists the activities that accept it. Other share types get an empty
	 * list, so no app rows appear.
	 */
	private void reloadSupportIntent() {
		Context context = getContext();
		if (context == null) return;
		
		List<ResolveInfo> launchables;
		PackageManager pm;
		
		if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent ||
				shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
			shareIntent = new Intent();
			
			// app 可接受分享的条件
			if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
				if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF) {
					if (shareObject.shareDocumentBeanList.size() == 1) {
						shareIntent.setAction(Intent.ACTION_SENDTO);
						shareIntent.setData(Uri.parse("mailto:"));
					} else {
						shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
						shareIntent.setType("application/pdf");
					}
				} else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {
					if (shareObject.allPageCount() == 1) {
						shareIntent.setAction(Intent.ACTION_SENDTO);
						shareIntent.setData(Uri.parse("mailto:"));
					} else {
						shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
						shareIntent.setType("image/jpeg");
					}
				} else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
					if (shareObject.allOCRDocument() == 1) {
						shareIntent.setAction(Intent.ACTION_SENDTO);
						shareIntent.setData(Uri.parse("mailto:"));
					} else {
						shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
						shareIntent.setType("text/plain");
					}
				} else {
					// Other file types, such as the "text" option, always use mailto.
					shareIntent.setAction(Intent.ACTION_SENDTO);
					shareIntent.setData(Uri.parse("mailto:"));
				}
			} else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent) {
				if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF) {
					shareIntent.setType("application/pdf");
					
					if (shareObject.shareDocumentBeanList.size() == 1) {
						shareIntent.setAction(Intent.ACTION_SEND);
					} else {
						shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					}
				} else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {
					shareIntent.setType("image/jpeg");
					
					if (shareObject.allPageCount() == 1) {
						shareIntent.setAction(Intent.ACTION_SEND);
					} else {
						shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					}
				} else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
					shareIntent.setType("text/plain");
					
					if (shareObject.allOCRDocument() == 1) {
						shareIntent.setAction(Intent.ACTION_SEND);
					} else {
						shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					}
				} else {
					shareIntent.setType("text/plain");
					shareIntent.setAction(Intent.ACTION_SEND);
				}
			}
			
			// Lets the receiving app read any content URIs that are later attached to this intent.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			pm = context.getPackageManager();
			// MATCH_DEFAULT_ONLY returns only activities that declare the default category, which
			// implicit startActivity calls require.
			launchables = pm.queryIntentActivities(shareIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
			
			//先去除本App
			String currAppPackageName = PSApplication.getAppContext().getPackageName();
			
			// Iterating backwards lets items be removed without shifting the indices still to be
			// visited.
			for (int i=launchables.size()-1;i>=0;--i) {
				String packageName = launchables.get(i).activityInfo.applicationInfo.packageName;
				
				if (currAppPackageName.equals(packageName)) {
					launchables.remove(i);
				}
			}
			
			// Sort the list by display name
			Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
		} else {
			launchables = new ArrayList<>();
		}
		
		// Also called on the empty list, where it leaves nothing to reorder.
		sortLaunchablesByRecentShare(launchables);
			
		MyAdapter myAdapter = new MyAdapter(launchables);
		mRecyclerView.setAdapter(myAdapter);
	}
	
	/**
	 * Splits the list into apps found in recentShareApps and the rest. Recent apps are ordered
	 * newest first and placed ahead of the others, which keep their incoming order. The list is
	 * rewritten in place.
	 */
	private void sortLaunchablesByRecentShare(List<ResolveInfo> allList) {
		List<PSLauncher> recentShareAppList = PSSettings.sharedInstance().recentShareApps;
		
		List<ResolveInfo> recentShareList = new ArrayList<>();
		List<ResolveInfo> otherList = new ArrayList<>();
		
		// A single PSLauncher serves as the lookup key; its fields are overwritten before each
		// contains or indexOf call, including inside the comparator.
		PSLauncher launchable = new PSLauncher();
		for (ResolveInfo info : allList) {
			launchable.packageName = info.activityInfo.applicationInfo.packageName;
			launchable.className = info.activityInfo.name;
			
			if (recentShareAppList.contains(launchable))
				recentShareList.add(info);
			else
				otherList.add(info);
		}
		
		// most recently used apps first
		Collections.sort(recentShareList, (info1, info2) -> {
			launchable.packageName = info1.activityInfo.applicationInfo.packageName;
			launchable.className = info1.activityInfo.name;
			
			int index1 = recentShareAppList.indexOf(launchable);
			
			launchable.packageName = info2.activityInfo.applicationInfo.packageName;
			launchable.className = info2.activityInfo.name;
			
			int index2 = recentShareAppList.indexOf(launchable);
			
			// Higher index first. For example, with recent list [A, B, C], C (index 2) sorts
			// before A (index 0).
			return index2 - index1;
		});
		
		allList.clear();
		allList.addAll(recentShareList);
		allList.addAll(otherList);
	}
	
	/**
	 * Clearing focus before hiding the keyboard fires the filename field's focus listener, which
	 * restores an emptied title.
	 */
	private void hideSoftKeyboard() {
		Activity activity = getActivity();
		if (activity == null)
			return;
		
		View focusedView = activity.getCurrentFocus();
		
		if (focusedView != null) {
			focusedView.clearFocus();
			
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}
	
	/**
	 * Called when the view is created and on every file type change, so every toggle is derived
	 * from the current shareObject.
	 */
	public void updatePresentState() {
		boolean isShowFilename = isShowFilename();
		containerFilename.setVisibility((isShowFilename) ? View.VISIBLE : View.GONE);

		//在保存为OCR文字后，不显示分享大小
		boolean isShowFileSize = shareObject.shareFileType != PSGlobal.PSShareFileType.kPSShareTypeTEXT;
		containerFileSize.setVisibility((isShowFileSize) ? View.VISIBLE : View.GONE);

		//在保存文字后，应显示预计分享大小
		boolean isShownFileSizeSpinner = shareObject.shareFileType != PSGlobal.PSShareFileType.kPSShareFileTypeTXT;
		spinFileSize.setVisibility((isShownFileSizeSpinner) ? View.VISIBLE : View.GONE);
		textFileSize.setVisibility((!isShownFileSizeSpinner) ? View.VISIBLE : View.GONE);

		//显示保存路径和选择覆盖控件
		boolean isShowSaveToFolder = shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk;
		containerStorageFolder.setVisibility(isShowSaveToFolder?View.VISIBLE:View.GONE);
		chkOverwrite.setVisibility(isShowSaveToFolder?View.VISIBLE:View.GONE);
		buttonConfirmSaveToStorage.setVisibility(isShowSaveToFolder?View.VISIBLE:View.GONE);

		// The folder path is set on every call, though it shows only when saving to disk.
		txtStorageFolder.setText(PSStorage.getSaveToStorageDirectory().getAbsolutePath());

		// The checkbox listener keeps shareObject in step with the box, so reapplying the value
		// here does not undo the user's choice.
		chkOverwrite.setChecked(shareObject.overwriteExistingFile);
	}
	
	/**
	 * True only when exactly one document is shared and the "text" option is not chosen.
	 */
	private boolean isShowFilename() {
		return shareObject.shareDocumentBeanList.size() == 1
				&& shareObject.shareFileType != PSGlobal.PSShareFileType.kPSShareTypeTEXT;
	}
	
	/**
	 * Binds the resolved activities to rows showing an icon, a label and a history mark.
	 */
	private class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
		private List<ResolveInfo> launchables;
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			ImageView imageView;
			public TextView title;
			
			ImageView imageHistory;
			
			ViewHolder(View view) {
				super(view);
				imageView = view.findViewById(R.id.imageViewAppIcon);
				title = view.findViewById(R.id.textViewAppTitle);
				imageHistory = view.findViewById(R.id.imageHistory);
			}
		}
		
		MyAdapter(List<ResolveInfo> launchables) {
			this.launchables = launchables;
		}
		
		@Override public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.listitem_share, parent, false);
			return new ViewHolder(row);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			Context context = getContext();
			// Binding is skipped when the fragment is detached, because icons and labels need a
			// PackageManager.
			if (context == null) return;
			
			ResolveInfo resolveInfo = launchables.get(position);
			
			holder.imageView.setImageDrawable(resolveInfo.loadIcon(context.getPackageManager()));
			holder.title.setText(resolveInfo.loadLabel(context.getPackageManager()));
			// The history icon marks apps that are found in recentShareApps.
			holder.imageHistory.setVisibility(isRecentShareApp(resolveInfo) ? View.VISIBLE : View.GONE);
		}
		
		private boolean isRecentShareApp(ResolveInfo resolveInfo) {
			String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
			String className = resolveInfo.activityInfo.name;
			PSLauncher launchable = new PSLauncher();
			launchable.packageName = packageName;
			launchable.className = className;
			
			return PSSettings.sharedInstance().recentShareApps.contains(launchable);
		}

		
		@Override
		public int getItemCount() {
			return launchables.size();
		}
		
		/**
		 * Used by the click handler to get the ResolveInfo for the tapped row.
		 */
		ResolveInfo getItem(int i) {
			return launchables.get(i);
		}
	}
}
