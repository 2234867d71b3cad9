/*
 * Drives the timeline's section picker panel. It lists every LIST-type section, meaning top-level
 * sections with no subsections plus the LIST subsections of the others, and lets the user toggle
 * them. The chosen ids are stored in UserPrefs as one space-separated string. The constructor
 * finds the views in the Activity, builds sectionList once and loads the saved selection into
 * userSectionList; show reloads that selection each time the panel opens. Save writes the
 * preference and notifies the context with true, and cancel restores the saved selection and
 * notifies it with false.
 */
package com.calvabex.timeline;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.activity.MFActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;

import java.util.List;
import java.util.Vector;

public class SectionFilter implements View.OnClickListener,
		OnItemClickListener {

	private List<NewsSection> sectionList;
	/**
	 * Holds the working, unsaved selection. Toggling order sets its order, and that order becomes
	 * the order of ids in the saved string.
	 */
	private final List<NewsSection> userSectionList = new Vector<NewsSection>();
	private Context mContext = null;
	private ViewGroup mViewParent = null;
	private ListView sectionListView;
	private SectionAdapter sectionAdapter;
	private TextView selectionCount = null;

	/**
	 * Implemented by the context passed to the constructor, which
	 * notifyTimelineSettingsChangeListener casts to this type.
	 */
	public interface TimelineSettingsChangeListener {
		/**
		 * we are using this to notify if something has changed for timeline.
		 */
		public void onTimelineSettingsChanged(boolean isChanged);
	}

	public SectionFilter(Context activityContext) {
		mContext = activityContext;
		createViews();
	}

	/**
	 * If the context does not implement the listener, the cast throws, the error is only printed,
	 * and no one is notified.
	 */
	private void notifyTimelineSettingsChangeListener(boolean isChanged) {
		try {
			((TimelineSettingsChangeListener) mContext)
					.onTimelineSettingsChanged(isChanged);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createViews() {
		Activity activity = (Activity) mContext;
		mViewParent = (ViewGroup) activity.findViewById(R.id.section_filter);
		// findViewById of save and cancel button
		mViewParent.findViewById(R.id.btn_save).setOnClickListener(this);
		mViewParent.findViewById(R.id.btn_cancel).setOnClickListener(this);
		View bgFrame = activity.findViewById(R.id.bg_frame);
		// The background frame is kept as the panel's tag so that show can switch it along with
		// the panel.
		mViewParent.setTag(bgFrame);
		setupList();
	}

	/**
	 * Examples: an empty list shows "No sections selected", one entry shows "1 section selected",
	 * and three show "3 sections selected".
	 */
	private void updateSelectedCount() {
		if (userSectionList == null || userSectionList.size() == 0) {
			selectionCount.setText("No sections selected");
		} else if (userSectionList.size() == 1){
			selectionCount.setText(userSectionList.size()+" section selected");
		}else {
			selectionCount.setText(userSectionList.size()+" sections selected");
		}
	}

	/**
	 * Does nothing when the panel is already in the requested state. Opening rebuilds the working
	 * list from preferences, so toggles left unsaved from an earlier opening are dropped. The
	 * panel, its parent and the background frame all get the same visibility after a 100 ms slide.
	 */
	public void show(boolean show) {
		try {
			int visibility = show ? View.VISIBLE : View.GONE;
			int prevVisibility = mViewParent.getVisibility();
			if (prevVisibility != visibility) {
				Animation animation = null;
				if (show) {
					userSectionList.clear();
					createTimelineSectionList();
					updateSelectedCount();
					sectionAdapter.notifyDataSetChanged();
					sectionListView.setSelection(0);
					animation = AnimationUtils.makeInAnimation(mContext, true);
				} else {
					animation = AnimationUtils.makeOutAnimation(mContext, false);
				}
				animation.setDuration(100);
				mViewParent.startAnimation(animation);
				mViewParent.setVisibility(visibility);
				ViewGroup parent = (ViewGroup) mViewParent.getParent();
				parent.setVisibility(visibility);
				View bgFrame = (View) mViewParent.getTag();
				bgFrame.setVisibility(visibility);
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * createSectionList must run before createTimelineSectionList, because the latter walks
	 * sectionList. selectionCount is set last, so updateSelectedCount can only work after this
	 * method returns.
	 */
	public void setupList() {
		createSectionList();
		createTimelineSectionList();
		sectionListView = (ListView) ((Activity) mContext)
				.findViewById(android.R.id.list);
		sectionAdapter = new SectionAdapter();
		sectionListView.setAdapter(sectionAdapter);
		sectionListView.setOnItemClickListener(this);
		selectionCount = (TextView) ((Activity) mContext)
				.findViewById(R.id.hint_text2);
	}

	/**
	 * A stored value of "3 7 " becomes [3, 7], because split drops trailing empty strings. An
	 * empty preference yields the table's default favorite ids. A value made only of spaces splits
	 * to nothing and returns null. Two spaces in a row leave an empty token, which makes parseInt
	 * throw.
	 */
	public static List<Integer> getUserSectionList(Context context) {
		UserPrefs userPrefs = new UserPrefs(context);
		String selection = userPrefs.getUserSections();
		if (!TextUtils.isEmpty(selection)) {
			String[] sectionIds = selection.split(" ");
			if (sectionIds != null && sectionIds.length > 0) {
				List<Integer> ids = new Vector<Integer>();
				for (String sectionId : sectionIds) {
					int id = Integer.parseInt(sectionId);
					ids.add(Integer.valueOf(id));
				}
				return ids;
			}
		} else {
			SectionTable sectionTable = new SectionTable();
			return sectionTable.getDefaultFavoriteSectionIds();
		}
		return null;
	}

	/**
	 * Flattens one level only: a section with subsections contributes just those of LIST type,
	 * never itself.
	 */
	private void createSectionList() {
		sectionList = new Vector<NewsSection>();
		List<NewsSection> sections = SectionHandler.getSectionList();
		int count = sections.size();
		for (int i = 0; i < count; i++) {
			NewsSection section = sections.get(i);
			if (section.mSubSectionList == null
					|| section.mSubSectionList.size() == 0) {
				if (section.mSectionType == SectionType.LIST) {
					sectionList.add(section);
				}
				continue;
			}
			for (int n = 0; n < section.mSubSectionList.size(); n++) {
				NewsSection subSection = section.mSubSectionList.get(n);
				if (subSection.mSectionType == SectionType.LIST) {
					sectionList.add(subSection);
				}
			}
		}
	}

	/**
	 * Adds to userSectionList without clearing it, so callers clear it first to avoid duplicates.
	 * When no ids are available, the list is left as it was.
	 */
	private void createTimelineSectionList() {
		List<Integer> userSectionIds = getUserSectionList(mContext);
		if (userSectionIds == null) {
			return;
		}
		int count = sectionList.size();
		for (int i = 0; i < count; i++) {
			NewsSection section = sectionList.get(i);
			if (userSectionIds.contains(section.mSectionId)) {
				userSectionList.add(section);
			}
		}
	}

	/**
	 * Builds the saved string with a space after each id, for example "3 7 ". With nothing
	 * selected, the context, cast to MFActivity, shows a toast, and nothing is saved or notified.
	 */
	private void saveSelection() {
		String selection = "";
		int count = userSectionList.size();
		if (count != 0) {
			for (int i = 0; i < count; i++) {
				NewsSection section = userSectionList.get(i);
				selection += section.mSectionId + " ";
			}
		} else {
			((MFActivity) mContext)
					.showToast("Please select at least one section for timeline");
			return;
		}
		UserPrefs userPrefs = new UserPrefs(mContext);
		userPrefs.setUserSections(selection);
		notifyTimelineSettingsChangeListener(true);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Cancel discards the toggles by reloading the saved selection, then notifies with false.
		if (id == R.id.btn_cancel) {
			userSectionList.clear();
			// restore back saved selection
			createTimelineSectionList();
			notifyTimelineSettingsChangeListener(false);
		} else if (id == R.id.btn_save) {
			saveSelection();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The position indexes sectionList directly, the same list the adapter reads. Only the
		// tapped row's check mark is changed, without redrawing the whole list.
		NewsSection section = sectionList.get(position);
		if (userSectionList.contains(section)) {
			view.findViewById(R.id.checked).setVisibility(View.GONE);
			userSectionList.remove(section);
			updateSelectedCount();
		} else {
			view.findViewById(R.id.checked).setVisibility(View.VISIBLE);
			userSectionList.add(section);
			updateSelectedCount();
		}
	}

	private class SectionAdapter extends ArrayAdapter<NewsSection> {

		public SectionAdapter() {
			// No resource layout is given, because getView inflates its own rows and getCount
			// reads sectionList instead of the adapter's internal list.
			super(mContext, View.NO_ID);
		}

		@Override
		public int getCount() {
			return sectionList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View v = convertView;
			// retrieve our holder
			if (convertView != null) {
				holder = (ViewHolder) v.getTag();
				// getView only sets the grey background on odd rows and only ever hides
				// parentName. A view is reused only when it last showed this same position, so a
				// recycled view never carries another row's styling.
				if (holder == null || holder.position != position) {
					v = null;
				}
			}
			// populate view
			if (v == null) {
				v = View.inflate(mContext, R.layout.section_filter_row, null);
				holder = new ViewHolder();
				holder.sectionName = (TextView) v
						.findViewById(android.R.id.text1);
				holder.parentName = (TextView) v
						.findViewById(android.R.id.text2);
				holder.checkedIcon = (ImageView) v.findViewById(R.id.checked);
				v.setTag(holder);
			}

			try {
				NewsSection section = sectionList.get(position);
				holder.sectionName.setText(section.mLabel);
				if (TextUtils.isEmpty(section.mParentLabel)) {
					holder.parentName.setVisibility(View.GONE);
				} else {
					holder.parentName.setText(section.mParentLabel);
				}

				// Odd positions (1, 3, 5, ...) get an opaque light grey; even rows keep the
				// layout's background.
				if (position % 2 == 1) {
					v.setBackgroundColor(0xffcccccc);
				}

				if (userSectionList.contains(section)) {
					holder.checkedIcon.setVisibility(View.VISIBLE);
				} else {
					holder.checkedIcon.setVisibility(View.GONE);
				}

				holder.position = position;
				v.setTag(holder);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;
		}

		private class ViewHolder {
			public TextView sectionName;
			public TextView parentName;
			public ImageView checkedIcon;
			/**
			 * A value of -1 means the holder has not yet been bound, so a fresh holder never
			 * matches a position.
			 */
			public int position = -1;
		}

	}

}
