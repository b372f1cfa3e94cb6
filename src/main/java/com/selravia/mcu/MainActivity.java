/*
 * Hosts a bar of up to four checkable tabs and shows one fragment at a time in main_content. Each
 * tab view keeps, as its tag, a stack of the tags of the fragments it has opened. onCreate builds
 * only the tabs enabled in the saved configuration, adds each tab's root fragment hidden, and
 * shows the tab whose bar index onPause saved. openNodeFragment pushes a new fragment onto the
 * current tab's stack, back pops it, and a tab switch hides the old tab's top fragment and shows
 * the new tab's. busyState, set by list refreshes and map loading, blocks tab switches while that
 * work runs.
 */
package com.selravia.mcu;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.StateSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SearchView;
import android.widget.Toast;

import app.device.CrClient;
import app.device.Domain;
import app.device.Target;
import app.device.SgTarget;
import app.device.VideoChannel;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.lib.map.DeviceMapFragment;
import com.selravia.lib.map.MapListener;
import com.selravia.mcu.settings.DeviceUtils;
import com.selravia.mcu.settings.TabConfig;
import com.selravia.mcu.settings.TabType;

import java.util.Calendar;
import java.util.Stack;

import junit.framework.Assert;

@TargetApi(11)
public class MainActivity extends FragmentActivity implements
        View.OnClickListener, MapListener {
    // ////////////////////////////////////////////////////////////////////////////////
    // Fields
    // ////////////////////////////////////////////////////////////////////////////////
    private static final String KEY_MAIN = "tag_main";
    /**
     * Fixed tags of each tab's root fragment. They sit at the bottom of each tab stack and are
     * never popped, because onBackPressed stops once a stack holds a single entry.
     */
    private static final String KEY_EMAP = "tag_emap";
    private static final String KEY_LG = "tag_lg";
    private static final String KEY_STORAGE = "tag_storage";
    /**
     * Preferences key for the bar index of the last shown tab, written in onPause and read back in
     * onCreate.
     */
    private static final String KEY_LAST_IDX = "LAST_IDX";
    /**
     * Values of busyState. Only one is held at a time, so the latest of setLoading,
     * onLoadingChanged or a refresh decides which tab switches onClick refuses.
     */
    private static final int NO_BUSY = 0;
    private static final int REFRESHING_LIST = 1;
    private static final int PROGRESS_MAP = 2;
    /**
     * A tab field stays null when its tab is disabled in the configuration, which is why
     * uncheckOthers skips null entries.
     */
    CheckedTextView emapTab;
    CheckedTextView videoTab;
    CheckedTextView logicGroupTab;
    CheckedTextView storageTab;
    /**
     * The fragment now visible in the content area. Every transaction that changes visibility
     * updates it, so later hide and remove calls act on the right fragment.
     */
    Fragment currentFragment;
    private SearchView.OnQueryTextListener searchQueryListener;
    private CheckedTextView currentTab;
    private SearchView searchView;
    /**
     * Enabled tab configurations in saved order; onCreate adds bar views, and fills its index
     * arrays, in this same order.
     */
    private TabConfig[] tabs;
    private int busyState;

    // ////////////////////////////////////////////////////////////////////////////////
    // Static functions
    // ////////////////////////////////////////////////////////////////////////////////
    public static TabConfig[] filterVisibleTabs(TabConfig[] tabs) {
        // Counts the enabled entries first so the result is sized exactly, then copies them in
        // their original order. For example, enabled flags {true, false, true} give a two-element
        // array holding the first and third configs, and an input with none enabled gives an empty
        // array.
        int cnt = 0;
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].enabled) {
                cnt++;
            }
        }
        TabConfig[] nts = new TabConfig[cnt];
        int n = 0;
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].enabled) {
                nts[n] = tabs[i];
                n++;
            }
        }
        return nts;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // Private utility
    // ////////////////////////////////////////////////////////////////////////////////
    private byte getTabType(View tab) {
        // A null tab means the current tab. The results 0 for the video tab and 1 for the
        // logic-group tab are the same key_type values onCreate gives those tabs' root list
        // fragments.
        if (tab == null) {
            tab = currentTab;
        }
        byte type = 0;
        if (tab == videoTab) {
            type = 0;
        } else if (tab == logicGroupTab) {
            type = 1;
        } else {
            Assert.assertTrue(false);
        }
        return type;
    }

    /**
     * Unchecks and returns the first checked tab other than reference, or returns null when none
     * was checked. onClick uses the returned tab to find which fragment to hide, which relies on
     * only one tab being checked at a time.
     */
    private CheckedTextView uncheckOthers(CheckedTextView reference) {
        // uncheck others
        CheckedTextView[] cts = { videoTab, logicGroupTab, emapTab, storageTab };
        for (CheckedTextView another : cts) {
            if (another == null || reference == another) {
                continue;
            }

            if (another.isChecked()) {
                another.setChecked(false);
                return another;
            }
        }
        return null;
    }

    /**
     * Stacks a new fragment of the named class on top of the current tab rather than replacing
     * anything. The current fragment is only hidden, so onBackPressed can show it again. The new
     * tag is the current time in milliseconds, pushed onto the current tab's stack so the fragment
     * can later be found by tag.
     */
    void replaceFragment(Bundle args, String clsName) {
        Fragment dynFragment = Fragment.instantiate(this, clsName, args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        // The stack belongs to currentTab, which stays the owner of the new fragment, so the
        // pushed tag lands in the tab that is on screen.
        Stack tasks = getTabStack(null);
        fragmentTransaction.hide(currentFragment);
        // generate tag for the fragment
        String tag = String.valueOf(System.currentTimeMillis());
        fragmentTransaction.add(R.id.main_content, dynFragment, tag);
        tasks.push(tag);
        fragmentTransaction.commit();
        currentFragment = dynFragment;
    }

    @TargetApi(11)
    private void setupSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Without a search item, searchView becomes null. handleBackInFragment and
        // onOptionsItemSelected then fall back to the fragment's own search panel or search bar.
        if (searchItem == null) {
            searchView = null;
            return;
        }
        searchView = (SearchView) searchItem.getActionView();
        // Uses the listener built in onCreate. onClick detaches both listeners before invalidating
        // the menu, and they are attached again here when the new menu is prepared.
        searchView.setOnQueryTextListener(searchQueryListener);
        searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(
                this));
    }

    // the tag of each tab view holds the stack of its fragment tags
    private Stack getTabStack(View vg) {
        // A null view means currentTab. The cast works because onCreate stores a Stack as the tag
        // of every tab it adds to the bar.
        if (vg == null) {
            vg = currentTab;
        }
        return (Stack) vg.getTag();
    }

    private String getTopTag(View vg) {
        // Tag of the fragment at the top of the tab's stack, which is the one visible while that
        // tab is selected.
        return (String) getTabStack(vg).lastElement();
    }

    @TargetApi(14)
    final boolean handleBackInFragment() {
        // Returns true only when it closed some search UI, so the caller treats the back press as
        // used up. With no action-bar search view, the current map or list fragment closes its own
        // panel or bar and reports whether it did.
        if (searchView == null) {
            if (currentFragment instanceof DeviceMapFragment) {
                return ((DeviceMapFragment) currentFragment)
                        .hideSearchPanel();
            } else if (currentFragment instanceof ResourceListFragment) {
                return ((ResourceListFragment) currentFragment).dismissSearchBar();
            }
            return false;
        }
        // An expanded search view is collapsed and the event consumed; a collapsed one returns
        // false and leaves back handling to the caller.
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
            return true;
        }
        return false;
    }

    public void openNodeFragment(Target n, byte type) {
        // Every navigation entry point first collapses any open search UI before moving away from
        // the current view.
        handleBackInFragment();
        // A type of -1 means the type of the current tab, as worked out by getTabType.
        if (type == -1) {
            type = getTabType(null);
        }

        // prepare parameters to newly created fragment
        Bundle args = new Bundle();
        args.putByte("key_type", type);
        args.putSerializable("key_node", n);
        replaceFragment(args, ResourceListFragment.class.getName());
    }

    public void pickDateRange(Target n, SgTarget target, boolean misc) {
        handleBackInFragment();
        // Both calendars are cleared so no field starts set. They are handed to the picker
        // together with a TimeRangeCallback that holds target, n and misc.
        Calendar from = Calendar.getInstance();
        from.clear();
        Calendar to = Calendar.getInstance();
        to.clear();
        DeviceUtils.showDateTimePicker(this, from, to,
                new TimeRangeCallback(this, target, n, misc));
    }

    public void startVideo(VideoChannel vc, String key, int type) {
        handleBackInFragment();
        Intent playVideo = new Intent();
        // VARender gets the channel key as IV, the caller's stream type and the caller's parent
        // key.
        playVideo.setClass(MainActivity.this, VARender.class);
        playVideo.putExtra("IV", vc.getKey());
        playVideo.putExtra("stream_type", type);
        playVideo.putExtra("parent_id", key);
        startActivity(playVideo);
    }

    /////////////////////////
    // Implements MapListener
    /////////////////////////
    @Override
    public void onResult(DeviceMapFragment emapFragment, VideoChannel vc) {
        handleBackInFragment();
        // A channel without a parent opens nothing. Unlike startVideo, no stream_type extra is
        // sent here.
        Target nod = vc.getParent();
        if (nod != null) {
            Intent in = new Intent(MainActivity.this, VARender.class);
            in.putExtra("parent_id", nod.getKey());
            in.putExtra("IV", vc.getKey());
            startActivity(in);
        }
    }

    @Override
    public void onLoadingChanged(DeviceMapFragment emapFragment,
            boolean loading) {
        // PROGRESS_MAP makes onClick refuse to leave the map tab until loading reports false.
        busyState = loading ? PROGRESS_MAP : NO_BUSY;
    }

    /**
     * Set only when onCreate builds the map tab and null otherwise, so setLoading checks it before
     * use.
     */
    private DeviceMapFragment emapFragment;

    /**
     * While a list reload runs, busyState is REFRESHING_LIST and the map fragment is reset; when
     * the reload ends, the map is started again. The menu is then invalidated, and the rebuild
     * drops the progress view that onOptionsItemSelected put on the refresh item.
     */
    public void setLoading(boolean loading) {
        busyState = loading ? REFRESHING_LIST : NO_BUSY;
        if (emapFragment != null) {
            if (loading) {
                emapFragment.reset();
            } else {
                emapFragment.start();
            }
        }
        if (!loading) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Reads the tab configuration from the default shared preferences and keeps only enabled tabs.
     * onCreate calls this before it builds the bar.
     */
    protected void loadTabs() {
        tabs = filterVisibleTabs(TabEditActivity.loadTabs(this,
                PreferenceManager.getDefaultSharedPreferences(this)));
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // Activity overrides
    // ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // Back first closes search UI, then pops the current tab's stack, and falls to the default
        // behaviour only at a tab's root. For example, the stack [tag_main, t1] loses t1, the t1
        // fragment is removed, and the tag_main fragment is shown again.
        if (handleBackInFragment()) {
            return;
        }
        // can pop?
        Stack tasks = getTabStack(null);
        // A size of one means only the root fragment is left, and it is never removed here.
        if (tasks.size() > 1) {
            tasks.pop();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.remove(currentFragment);
            Fragment top = fragmentManager.findFragmentByTag(
                    (String) tasks.lastElement());
            fragmentTransaction.show(top);
            currentFragment = top;
            fragmentTransaction.commit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    @TargetApi(11)
    public void onClick(View v) {
        if (!(v instanceof CheckedTextView)) {
            return;
        }
        // A running list refresh blocks switching away from any tab but the map, and map loading
        // blocks switching away from the map tab. Each case shows a toast and keeps the current
        // tab.
        if (busyState == REFRESHING_LIST
                && currentTab != emapTab) {
            Toast.makeText(this, R.string.refreshing_please_wait,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (busyState == PROGRESS_MAP && currentTab == emapTab) {
            Toast.makeText(this, R.string.adding_markers_please_wait,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Tapping the tab that is already selected does nothing.
        if (((CheckedTextView) v).isChecked()) {
            return;
        }
        currentTab = (CheckedTextView) v;
        // last is the previously checked tab. Its top fragment is hidden and the new tab's top
        // fragment shown in one transaction, so each tab comes back at the depth where it was
        // left.
        CheckedTextView last = uncheckOthers(currentTab);
        currentTab.setChecked(true);
        String hid = getTopTag(last);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        Fragment top = fragmentManager.findFragmentByTag(hid);
        fragmentTransaction.hide(top);

        top = fragmentManager
                .findFragmentByTag(getTopTag(currentTab));
        fragmentTransaction.show(top);
        currentFragment = top;
        fragmentTransaction.commit();
        // Only the map tab sets a title here; the other tabs keep whatever title is already shown.
        if (currentTab == emapTab) {
            setTitle(R.string._emap);
        }
        // The old search view's listeners are removed before the menu is rebuilt.
        // onPrepareOptionsMenu then sets up a search view for the new tab.
        if (Build.VERSION.SDK_INT >= 11) {
            if (searchView != null) {
                searchView.setOnQueryTextListener(null);
                searchView.setOnQueryTextFocusChangeListener(null);
            }
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // load configuration for which tabs displayed
        loadTabs();
        ViewGroup vg = (ViewGroup) findViewById(R.id.main_bar);
        CheckedTextView tabPreview = (CheckedTextView) findViewById(R.id.main_item_preview);
        CheckedTextView tabLogicGroup = (CheckedTextView) findViewById(R.id.main_item_logic_group);
        CheckedTextView tabEmap = (CheckedTextView) findViewById(R.id.main_item_emap);
        CheckedTextView tabStorage = (CheckedTextView) findViewById(R.id.main_storager);
        // remove all views
        vg.removeAllViews();
        // used for getting the init tabs
        CheckedTextView[] cts = new CheckedTextView[tabs.length];
        int[] titles = new int[tabs.length];
        Fragment[] fragments = new Fragment[tabs.length];
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        // Each enabled tab gets a background that draws main_bar_item_select only while checked,
        // its root fragment added hidden under a fixed tag, and a new stack holding that tag as
        // its view tag. The arrays record each tab's view, root fragment and title by index, for
        // choosing the first tab to show.
        for (int i = 0; i < tabs.length; i++) {
            TabConfig tab = tabs[i];
            Fragment dynFragment;
            Bundle args;
            Stack<String> tasks;
            if (tab.type == TabType.VIDEO_PREVIEW) {
                vg.addView(tabPreview);
                videoTab = tabPreview;
                final StateListDrawable bg = new StateListDrawable();
                bg.addState(new int[] { android.R.attr.state_checked },
                        getResources().getDrawable(
                                R.drawable.main_bar_item_select));
                bg.addState(StateSet.WILD_CARD, null);
                videoTab.setBackgroundDrawable(bg);
                videoTab.setOnClickListener(this);
                args = new Bundle();
                // Type 0 matches what getTabType returns for the video tab.
                args.putByte("key_type", (byte) 0);
                dynFragment = Fragment.instantiate(this, ResourceListFragment.class
                        .getName(), args);
                fragmentTransaction.add(R.id.main_content, dynFragment, KEY_MAIN);
                fragmentTransaction.hide(dynFragment);
                tasks = new Stack<String>();
                tasks.push(KEY_MAIN);
                videoTab.setTag(tasks);
                fragments[i] = dynFragment;
                cts[i] = tabPreview;
                titles[i] = R.string.app_name;
            } else if (tab.type == TabType.LOGIC_GROUP) {
                vg.addView(tabLogicGroup);
                logicGroupTab = tabLogicGroup;
                final StateListDrawable bg = new StateListDrawable();
                bg.addState(new int[] { android.R.attr.state_checked },
                        getResources().getDrawable(
                                R.drawable.main_bar_item_select));
                bg.addState(StateSet.WILD_CARD, null);
                logicGroupTab.setBackgroundDrawable(bg);
                logicGroupTab.setOnClickListener(this);
                args = new Bundle();
                // Type 1 matches what getTabType returns for the logic-group tab.
                args.putByte("key_type", (byte) 1);
                dynFragment = Fragment.instantiate(this, ResourceListFragment.class
                        .getName(), args);
                fragmentTransaction.add(R.id.main_content, dynFragment, KEY_LG);
                fragmentTransaction.hide(dynFragment);
                tasks = new Stack<String>();
                tasks.push(KEY_LG);
                logicGroupTab.setTag(tasks);
                fragments[i] = dynFragment;
                cts[i] = tabLogicGroup;
                titles[i] = R.string._logic_group;
            } else if (tab.type == TabType.EMAP) {
                vg.addView(tabEmap);
                emapTab = tabEmap;
                final StateListDrawable bg = new StateListDrawable();
                bg.addState(new int[] { android.R.attr.state_checked },
                        getResources().getDrawable(
                                R.drawable.main_bar_item_select));
                bg.addState(StateSet.WILD_CARD, null);
                emapTab.setBackgroundDrawable(bg);
                emapTab.setOnClickListener(this);
                // The map fragment is kept in emapFragment so setLoading can reset and restart it.
                // Through setListener it reports loading changes and channel picks back to this
                // activity as its MapListener.
                emapFragment = new DeviceSearchFragment();
                fragmentTransaction.add(R.id.main_content, emapFragment, KEY_EMAP);
                fragmentTransaction.hide(emapFragment);
                emapFragment.setListener(this);
                tasks = new Stack<String>();
                tasks.push(KEY_EMAP);
                emapTab.setTag(tasks);
                fragments[i] = emapFragment;
                cts[i] = tabEmap;
                titles[i] = R.string._emap;
            } else if (tab.type == TabType.STORAGE) {
                vg.addView(tabStorage);
                storageTab = tabStorage;
                final StateListDrawable bg = new StateListDrawable();
                bg.addState(new int[] { android.R.attr.state_checked },
                        getResources().getDrawable(
                                R.drawable.main_bar_item_select));
                bg.addState(StateSet.WILD_CARD, null);
                storageTab.setBackgroundDrawable(bg);
                storageTab.setOnClickListener(this);
                StorageTypeFragment stgType = new StorageTypeFragment();
                fragmentTransaction.add(R.id.main_content, stgType,
                        KEY_STORAGE);
                fragmentTransaction.hide(stgType);
                tasks = new Stack<String>();
                tasks.push(KEY_STORAGE);
                storageTab.setTag(tasks);
                fragments[i] = stgType;
                cts[i] = tabStorage;
                titles[i] = R.string._storage_management;
            }
        }
        // hide the bar if it holds fewer than two tabs
        if (vg.getChildCount() < 2) {
            vg.setVisibility(View.GONE);
        }
        int index;
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        // A saved index out of range falls back to 0. For example, index 3 saved when four tabs
        // were enabled, read back with two now enabled, opens the first tab.
        index = pref.getInt(KEY_LAST_IDX, 0);
        if (index > cts.length - 1 || index < 0) {
            index = 0;
        }
        // check current
        final CheckedTextView current = cts[index];
        current.setChecked(true);
        currentTab = current;
        // Only the selected tab's root fragment is shown; every other root fragment stays hidden
        // from the same transaction.
        fragmentTransaction.show(fragments[index]);
        currentFragment = fragments[index];
        fragmentTransaction.commit();
        setTitle(titles[index]);

        if (Build.VERSION.SDK_INT >= 11) {
            // The query listener is created once here and attached each time setupSearchView runs.
            searchQueryListener = new SearchQueryListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the shared client and resets the shared domain instance when this activity goes
        // away.
        CrClient.getInstance().close();
        Domain.getInstance().reset();
        searchQueryListener = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh treats the current fragment as a list: it reloads the list, sets
        // REFRESHING_LIST, and shows a progress view on the item until setLoading(false) rebuilds
        // the menu.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_refresh) {
            // start refresh and display progressbar
            ResourceListFragment lf = (ResourceListFragment) currentFragment;
            if (lf != null) {
                lf.reload();
                busyState = REFRESHING_LIST;
                item.setActionView(getLayoutInflater().inflate(
                        R.layout.action_view_progress, null));
            }
        } else if (item.getItemId() == R.id.action_search
                && searchView == null) {
            if (currentFragment instanceof DeviceMapFragment) {
                ((DeviceMapFragment) currentFragment).showSearchPanel();
            } else {
                ((ResourceListFragment) currentFragment).showSearchBar();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the current tab's position in the bar, which onCreate uses to reopen the same tab.
        ViewGroup vg = (ViewGroup) currentTab.getParent();
        if (vg != null) {
            getPreferences(MODE_PRIVATE).edit()
                    .putInt(KEY_LAST_IDX, vg.indexOfChild(currentTab))
                    .commit();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt every time. List tabs get the full main menu, the map
        // tab gets it without refresh, and the storage tab returns false so no menu is shown.
        menu.clear();
        if (currentTab == logicGroupTab || currentTab == videoTab) {
            getMenuInflater().inflate(R.menu.main, menu);
        } else if (currentTab == emapTab) {
            getMenuInflater().inflate(R.menu.main, menu);
            menu.removeItem(R.id.action_refresh);
        } else if (currentTab == storageTab) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 11) {
            setupSearchView(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
