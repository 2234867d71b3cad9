package com.calvabex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calvabex.activity.MFActivity;
import com.calvabex.activity.Settings;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.offline.Offline;
import com.calvabex.offline.OfflineOptions;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import java.util.List;

/**
 * Drives the section picker: a ViewSwitcher whose first child lists parent sections and whose
 * second lists the children of the parent last opened. The parent list's tag holds that parent's
 * index as an Integer, or null when the selection is a parent with no children.
 */
public class SectionSelector extends SectionHandler implements TextView.OnEditorActionListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private Context 		mContext = null;
    private ViewGroup 		mViewParent = null;
    private ViewSwitcher 	mSectionSelector = null;
    private ListView		mParentListView;
    private ListView 		mChildListView;
    private ParentSectionAdapter mParentAdapter;
    private ChildSectionAdapter 	mChildAdapter;
    private Dialog			mSearchInputDialog = null;

    // Currently selected parent and child section index 
    private static int mParentIndex = 0;
    /**
     * Static, so the last loaded position outlives this object and is shared by every instance. A
     * child index of -1 means the parent itself is the loaded section.
     */
    private static int mChildIndex 	= -1;

    public SectionSelector(Context c) {
        mContext = c;
        createSelectorDialog();
    }

    /**
     * Precondition: mContext is an Activity whose layout holds section_selector, sectionSelector
     * and bg_frame, and mMainSectionList has at least one entry. Any failure is only printed,
     * which can leave later fields null.
     */
    private void createSelectorDialog() {
        try {
            Activity a = (Activity)mContext;
            mViewParent = (ViewGroup)a.findViewById(R.id.section_selector);
            // Child layout
            mSectionSelector = (ViewSwitcher)a.findViewById(R.id.sectionSelector);

            // View back button
            mSectionSelector.findViewById(R.id.back).setOnClickListener(this);

            // View settings button
            mViewParent.findViewById(R.id.settings).setOnClickListener(this);

            mViewParent.postInvalidate();

            // Keep a tag to the background frame view
            View bgFrame = a.findViewById(R.id.bg_frame);
            // show() reads this tag back to hide or reveal the background together with the
            // selector.
            mViewParent.setTag(bgFrame);

            // Hook listener to search text
            if (!MFApp.isPhone()) {
                ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(mContext);
                String url = appPrefs.getSearchUrl();
                // An empty or missing search URL hides the inline search box, so the search
                // section and its listeners are never set up.
                if (url == null || url.length() <= 0) {
                    // Hide the search box and divider
                    mViewParent.findViewById(R.id.divider2).setVisibility(View.GONE);
                    mViewParent.findViewById(R.id.searchText).setVisibility(View.GONE);
                }
                else {
                    EditText searchText = (EditText)mViewParent.findViewById(R.id.searchText);
                    searchText.setOnEditorActionListener(this);
                    // Display the last used search term in the text box
                    ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(mContext);
                    String lastSearchString = userPrefs.getLastSearchText();
                    if (lastSearchString != null) {
                        searchText.setText(lastSearchString);
                        searchText.setSelection(lastSearchString.length());
                    }
                    // Tapping the right drawable of the text box starts the search
                    searchText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            boolean bHandled = false;
                            final int DRAWABLE_RIGHT = 2;

                            Drawable right = ((EditText)v).getCompoundDrawables()[DRAWABLE_RIGHT];
                            if (right != null) {
                                // The right drawable counts as tapped only past this x. For
                                // example, a width of 400 with right padding 10 and a 48px icon
                                // gives 342, so only x > 342 starts a search.
                                int btnX = v.getMeasuredWidth() - v.getPaddingRight() - right.getIntrinsicWidth();
                                if (event.getX() > btnX) {
                                    // One tap sends down, move and up events: only the up starts
                                    // the search.
                                    if (event.getAction() == MotionEvent.ACTION_UP)
                                        doSearch();
                                    bHandled = true;
                                }
                            }

                            return bHandled;
                        }
                    });

                    // Create a news section object to represent search. The search term is set on it
                    // from the text control tag at the time the search is run
                    NewsSection searchSection = new NewsSection();
                    searchSection.mSectionId = NewsSection.SEARCH_SECTION_ID;
                    searchSection.mLabel = mContext.getString(R.string.search_results);
                    searchSection.mParentLabel = null;
                    searchSection.mAType = "";
                    searchSection.mUrl = "";
                    // doSearch fills mSearchTerm on this same object when it runs, so repeated
                    // searches overwrite one shared section.
                    searchSection.mProductCode = appPrefs.getSearchProductCode();
                    searchSection.mUseFeatureStory = false;
                    searchSection.mInlineAdFrequency = 0;
                    searchSection.mSectionType = SectionType.SEARCH_RESULTS;
                    searchText.setTag(searchSection);
                }
            }

            // Refer to the Top level dialog layout buttons
            mViewParent.findViewById(R.id.settings).setOnClickListener(this);
            mViewParent.findViewById(R.id.offline).setOnClickListener(this);
            
            // Handle main list item clicks
            mParentListView = (ListView)mViewParent.findViewById(android.R.id.list);
            mParentAdapter = new ParentSectionAdapter(mContext);
            mParentAdapter.addAll(mMainSectionList);
            mParentListView.setAdapter(mParentAdapter);
            mParentListView.setOnItemClickListener(this);

            // Child section list
            mChildListView = (ListView)mViewParent.findViewById(R.id.childList);
            mChildAdapter = new ChildSectionAdapter(mContext);
            mChildListView.setAdapter(mChildAdapter);
            mChildListView.setOnItemClickListener(this);

            // Custom pressed-state selector for both lists
            DrawableUtils.DrawableStateList listSelector = new DrawableUtils.DrawableStateList();
            listSelector.addState(android.R.attr.state_pressed);
            mParentListView.setSelector(listSelector);
            mChildListView.setSelector(listSelector);

            // The default selected section is the first parent or its first child if it
            // has one. Store this in the tag of the parent list
            NewsSection parentSection = mMainSectionList.get(0); 
            List<NewsSection> childSectionList = parentSection.mSubSectionList; 
            if (childSectionList != null && childSectionList.size() > 0) {
                // Index 0 makes the child list belong to the first parent, which lets
                // ChildSectionAdapter highlight the loaded child.
                mParentListView.setTag(Integer.valueOf(0));
            }
            else {
                mParentListView.setTag(null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------------------------------
    // Shows or hides the section selector frame 
    //---------------------------------------------------------------------------------------
    //
    public void show (boolean bShow) {

        try {
            int visMode = (bShow == true ? View.VISIBLE : View.GONE);
            // Returns early when already in the requested state, so repeated calls do not restart
            // the animation.
            if (mViewParent.getVisibility() != visMode) {
                Animation slideAnim = null;

                // Init the selector dialog and its animation
                if (bShow == true) {
                    // View offline mode link
                    final ConfigPrefs.AppPrefs prefs = new ConfigPrefs.AppPrefs(mContext);
                    if (prefs.enableOfflineMode() == true) {
                        View btnOffline = mViewParent.findViewById(R.id.offline);
                        // Hide the view offline option if the device is not connected to the
                        // network, otherwise make it visible and hook it to its handler
                        if (NetworkHelper.isNetworkConnected(mContext, false) == false) {
                            btnOffline.setVisibility(View.GONE);
                        }
                        else {
                            btnOffline.setVisibility(View.VISIBLE);
                            btnOffline.setOnClickListener(this);
                        }
                    }
                    // Clear the switcher animations to avoid any animation 
                    // while the dialog is shown
                    mSectionSelector.setInAnimation(null);
                    mSectionSelector.setOutAnimation(null);
                    // Reset view to first child
                    mSectionSelector.bringToFront();
                    mSectionSelector.setDisplayedChild(0);
                    // Force the adapter to update itself to reflect the current section selection
                    mParentAdapter.notifyDataSetChanged();
                    // Restore the main list scrolled selector to the last chosen position
                    mParentListView.setSelectionFromTop(mParentIndex, -1);
                    slideAnim = AnimationUtils.makeInAnimation(mContext, true);
                }
                else {
                    // Make the list view pop-up framed disappear
                    slideAnim = AnimationUtils.makeOutAnimation(mContext, false);

                    // Hide any visible keyboard on non-phone devices
                    if (!MFApp.isPhone()) {
                        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // Throws if the search box is missing, and the catch below then skips
                            // the visibility changes that follow.
                            imm.hideSoftInputFromWindow(mViewParent.findViewById(R.id.searchText).getWindowToken(), 0);
                        }
                    }
                }
                slideAnim.setDuration(100);
                mViewParent.startAnimation(slideAnim);

                // Finally show/hide this entire framed section
                mViewParent.setVisibility(visMode);

                // Show/hide the background frame
                ViewGroup parent = (ViewGroup)mViewParent.getParent();
                // Hides the containing frame as well, so it does not keep space or intercept
                // touches.
                parent.setVisibility(visMode);            
                View bgFrame = (View)mViewParent.getTag();
                bgFrame.setVisibility(visMode);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.offline) {
            if (NetworkHelper.isNetworkConnected(mContext, false) == false) {
                String msg = mContext.getString(R.string.no_network);
                ((MFActivity) mContext).showToast(msg);
            }
            else if (Offline.isDownloading) {
                String msg = mContext.getString(R.string.download_in_progress);
                ((MFActivity)mContext).showToast(msg);
            }
            else {
                mContext.startActivity(new Intent(mContext, OfflineOptions.class));
                ((Activity)mContext).overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
            }
            
            // The selector closes whichever branch ran, including the two that only show a toast.
            this.show(false);
        }
        else if (v.getId() == R.id.settings) {
            this.show(false);
            mContext.startActivity(new Intent(mContext, Settings.class));
            ((Activity)mContext).overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
        }
        else if (v.getId() == R.id.searchGo) {
            doSearch();
        }
        else if (v.getId() == R.id.cancel) {
            this.show(false);
            // mSearchInputDialog exists only after inputSearchText has run. A cancel before that
            // throws.
            mSearchInputDialog.dismiss();
        }
        else if (v.getId() == R.id.back) {
            mSectionSelector.setInAnimation(mContext, R.anim.slide_left_middle);
            mSectionSelector.setOutAnimation(mContext, R.anim.slide_middle_to_right);
            mSectionSelector.showPrevious();
        }
        
    }
    
    /**
     * Returns true only when a non-empty term was found and the search thread started. The phone
     * path reads from the popup dialog, the other path from the inline box.
     */
    private boolean doSearch() {
        
        try {
            // Do search with the input text
            EditText searchText;
            if (MFApp.isPhone()) {
                searchText = (EditText)mSearchInputDialog.findViewById(R.id.searchText);
            }
            else {
                searchText = (EditText)mViewParent.findViewById(R.id.searchText);
            }
            // getText() does not return null here, so the later null check never matters and only
            // the empty case is rejected.
            final String searchTerm = searchText.getText().toString();
            
            if (searchTerm != null && searchTerm.length() > 0) {
                
                // Show last-used search term during next time
                ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(mContext);
                userPrefs.setLastSearchText(searchTerm);

                // Hide any visible keyboard
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                }

                // Close the box and execute search
                if (MFApp.isPhone()) {
                    mSearchInputDialog.dismiss();
                }
                else {
                    // Hiding the selector also hides the keyboard through show(false).
                    show(false);
                }

                // Load search results on a background thread
                ((MFActivity)mContext).showToast("Searching: " + searchTerm);
                final EditText text = searchText;
                // The tag read here must hold the search NewsSection set by createSelectorDialog
                // or inputSearchText. Otherwise the cast or the field write throws inside the
                // thread.
                new Thread ("Search") {
                    public void run() {
                        NewsSection searchSection = (NewsSection)text.getTag();
                        searchSection.mSearchTerm = searchTerm;
                        loadSearchResults(mContext, searchSection);
                    }
                }.start();
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL also accepts a hardware Enter key, not only the soft keyboard's search action.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
            try {
                return doSearch();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs the load off the UI thread. childIndex -1 selects the parent itself. The stored indexes
     * change only when the load reports success.
     */
    private void loadSection(final int parentIndex, final int childIndex, final boolean forceRefresh) {
        Log.w("", "SectionSelector::loadSection()");
        
        // Load this new section
        new Thread ("loadSection()") {
            public void run() {
                try {
                    Log.w("", "SectionSelector::loadSection()::thread");
                    NewsSection ns;
                    if (childIndex >= 0) {
                        NewsSection parentSection = mMainSectionList.get(parentIndex);
                        ns = parentSection.mSubSectionList.get(childIndex);
                    }
                    else {
                        ns = mMainSectionList.get(parentIndex);
                    }

                    // A search section opens the input dialog instead of loading, so the stored
                    // selection stays on the previous section.
                    if (ns.mSectionType == SectionType.SEARCH_RESULTS) {
                        final NewsSection section = ns;
                        
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                inputSearchText(section);
                            }
                        });
                    }
                    else {
                        // Load the section through the top level handler
                        if (loadSection(mContext, ns, forceRefresh) == true) {
                            // Keep this reference, and display the selected child item appropriately the
                            // next time around
                            mParentIndex 	= parentIndex;
                            mChildIndex 	= childIndex;
                            
                            // This is to keep track of the subsection view in the main parent layout's list view tag
                            if (mChildIndex == -1) {
                                // This tag is written from the worker thread, not the UI thread.
                                mParentListView.setTag(null);
                            }
                            else {
                                mParentListView.setTag(Integer.valueOf(mParentIndex));
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void inputSearchText(NewsSection newsSection) {
        try {
            mSearchInputDialog = new Dialog(mContext);
            mSearchInputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSearchInputDialog.setContentView(R.layout.search_box);

            // Make the dialog background transparent
            Window window = mSearchInputDialog.getWindow();
            Drawable d = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(d);

            // Hook buttons
            mSearchInputDialog.findViewById(R.id.cancel).setOnClickListener(this);
            mSearchInputDialog.findViewById(R.id.searchGo).setOnClickListener(this);
            EditText searchText = (EditText)mSearchInputDialog.findViewById(R.id.searchText);

            // Show last-used search term during next time
            ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(mContext);
            String lastSearchString = userPrefs.getLastSearchText();
            if (lastSearchString != null) {
                searchText.setText(lastSearchString);
            }

            // Handle input
            searchText.setOnEditorActionListener(this);
            UIUtils.setEditTextClearButtonListener(searchText);
            // Keep the soft keyboard visible while the text box has focus
            searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        mSearchInputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            // Focus is requested before the listener can fire, so the keyboard opens with the
            // dialog.
            searchText.requestFocus();
            searchText.setTag(newsSection);
            mSearchInputDialog.setCancelable(true);
            mSearchInputDialog.setCanceledOnTouchOutside(true);
            mSearchInputDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    //---------------------------------------------------------------------------------------
    // Loads the first section, or its first child if it has sub-sections 
    //---------------------------------------------------------------------------------------
    //
    public void loadDefaultSection (boolean forceRefresh) {

        try {
            NewsSection parentSection = mMainSectionList.get(0);
            boolean bHasSubSection = (parentSection.mSubSectionList != null && 
                    parentSection.mSubSectionList.size() > 0);

            // Matches the default that createSelectorDialog records in the parent list's tag.
            if (bHasSubSection == true) {
                loadSection(0, 0, forceRefresh);
            }
            else {
                loadSection(0, -1, forceRefresh);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------------------------------
    // Reloads the currently selected section
    //---------------------------------------------------------------------------------------
    //
    public void reloadCurrentSection (boolean forceRefresh) {
        loadSection(mParentIndex, mChildIndex, forceRefresh);
    }   

    //---------------------------------------------------------------------------------------
    // Returns the currently loaded section object
    //---------------------------------------------------------------------------------------
    //
    public NewsSection getCurrentSection () {

        NewsSection ns = null;
        try {
            // Returns null when the stored indexes no longer fit the list. The exception is caught
            // and printed.
            if (mChildIndex >= 0) {
                // Load the either the child
                NewsSection parentSection = mMainSectionList.get(mParentIndex);
                ns = parentSection.mSubSectionList.get(mChildIndex);
            }
            else {
                // The selected item is the parent
                ns = mMainSectionList.get(mParentIndex);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ns;
    }   

    //---------------------------------------------------------------------------------------
    // Set the new section to be set as current
    //---------------------------------------------------------------------------------------
    //
    public void setCurrentSection (long id) {

        try {            
            final int parentCount = mMainSectionList.size();
            // Parents are tested before their own children, and the first id match wins. An
            // unknown id changes nothing.
            for (int parentIndex=0; parentIndex < parentCount; ++parentIndex) {
                // Check if this parent should be set as the current
                if (mMainSectionList.get(parentIndex).mSectionId == id) {
                    // The indexes are set before loading, so they change even if the load later
                    // fails.
                    mParentIndex = parentIndex;
                    mChildIndex = -1;
                    
                    // Load the new section into the parent this section
                    loadSection(mParentIndex, mChildIndex, false);
                    
                    return;
                }
                else {
                    // Check the child to see if this should be the current selected array position
                    final List<NewsSection> subSections = mMainSectionList.get(parentIndex).mSubSectionList;
                    if (subSections != null) {
                        final int childCount = subSections.size();
                        for (int childIndex=0; childIndex < childCount; ++childIndex) {
                            if (subSections.get(childIndex).mSectionId == id) {
                                mParentIndex = parentIndex;
                                mChildIndex = childIndex;

                                // Load the new section into the parent this section
                                loadSection(mParentIndex, mChildIndex, false);
                                
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void setupChildSectionList(List<NewsSection> childSections) {
        try {
            // Throws when the tag is null. The caller always sets it just before calling.
            int parentIndex = ((Integer)mParentListView.getTag()).intValue();

            // Refer to the section button on top of the child list, and update its text
            // to represent the currently selected parent section
            Button button = (Button)mSectionSelector.findViewById(R.id.back);
            button.setText(mMainSectionList.get(parentIndex).mLabel);

            // And show the new children of this parent in child list view
            mChildAdapter.clear();
            mChildAdapter.addAll(childSections);
            mChildAdapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleParentSectionClick(int parentIndex) {

        // Setup the child list
        List<NewsSection> subSectionList = mMainSectionList.get(parentIndex).mSubSectionList;
        boolean isLeafNode = (subSectionList == null || subSectionList.size() == 0); 

        if (!isLeafNode) {
            // Keep track of the currently displayed child section id in the 
            // parent list view tab. Then setup the child list
            mParentListView.setTag(Integer.valueOf(parentIndex));
            setupChildSectionList(subSectionList);

            // Make the child list frame appear
            mSectionSelector.setInAnimation(mContext, R.anim.slide_right_to_middle);
            mSectionSelector.setOutAnimation(mContext, R.anim.slide_middle_to_left);
            mSectionSelector.showNext();
        }
        else {
            // There are no children, so the current selection itself should be launched. Set the
            // tag to NULL, to disconnect the child section list from currently selected parent, and
            // load the parent item
            mParentListView.setTag(null);
            loadSection(parentIndex, -1, false);
            show(false);
        }
    }

    private void handleChildSectionClick(int position) {
        // The tag is set when the child list is opened, so it still names the parent these rows
        // belong to.
        int parentIndex = ((Integer)mParentListView.getTag()).intValue();
        loadSection(parentIndex, position, false);
        show(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View row, int position, long id) {

        if (parent == mParentListView) {
            handleParentSectionClick(position);
        }
        else if (parent == mChildListView) {
            handleChildSectionClick(position);
        }
    }

    private class ParentSectionAdapter extends ArrayAdapter<NewsSection> {
        public ParentSectionAdapter (Context context) {
            // A resource id of -1 is never used because getView inflates its own layout.
            super(context, -1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a new row each time and ignores convertView, so no old highlight carries
            // over to another row.
            View v = View.inflate(mContext, R.layout.section_selector_group_item, null);
            try {
                NewsSection ns = getItem(position);

                TextView label = (TextView)v.findViewById(R.id.label);
                label.setBackgroundColor(0);
                label.setText(ns.mLabel);

                List<NewsSection> subSectionList = ns.mSubSectionList;
                if (subSectionList == null || subSectionList.size() == 0) {
                    ImageView arrowImage = (ImageView)v.findViewById(R.id.hasChildren);
                    arrowImage.setVisibility(View.INVISIBLE);
                }
                else {
                    // This parent has sub-sections so show an arrow signifying that
                    ImageView arrowImage = (ImageView)v.findViewById(R.id.hasChildren);
                    arrowImage.setImageResource(R.drawable.morearrow);
                }

                // Highlight the selected parent section
                if (position == mParentIndex) {
                    v.setBackgroundResource(R.drawable.bg_selected_section);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return v;
        }
    }

    private class ChildSectionAdapter extends ArrayAdapter<NewsSection> {
        public ChildSectionAdapter (Context context) {
            super (context, -1);
        }

        /**
         * When the tag is null or missing, falls back to the loaded parent so the highlight still
         * has a parent to compare with.
         */
        private int getParentIndex () {
            int parentIndex;
            try {
                parentIndex = ((Integer)mParentListView.getTag()).intValue();
            }
            catch (Exception e) {
                parentIndex = mParentIndex;
            }

            return parentIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = View.inflate(mContext, R.layout.section_selector_group_item, null);
            try {
                TextView label = (TextView)v.findViewById(R.id.label);
                label.setBackgroundColor(0);

                NewsSection ns = getItem(position);
                label.setText(ns.mLabel);

                v.findViewById(R.id.hasChildren).setVisibility(View.INVISIBLE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Highlight the selected child if this list shows the selected parent's sub-sections
            int parentIndex = getParentIndex();
            if (parentIndex == mParentIndex) {
                if (position == mChildIndex) {
                    v.setBackgroundResource(R.drawable.bg_selected_section);
                }
            }

            return v;
        }
    }
}
