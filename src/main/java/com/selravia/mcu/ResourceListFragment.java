/*
 * Shows one level of the device tree as a list and routes clicks by a byte type taken from the
 * arguments. LoadDataTask fills the list when the activity is created or reload is called, and
 * onDestroy cancels the latest one. A click on a video channel opens a live stream for types 0 and
 * 1, or a storage unit and date range for types 2 to 5; a click on any other enabled target saves
 * the scroll spot and opens that node through MainActivity. Below SDK 11 the fragment inflates its
 * own layout and handles the empty view, progress bar and search bar by hand.
 */
package com.selravia.mcu;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import app.device.CrClient;
import app.device.ChannelGroup;
import app.device.Domain;
import app.device.Target;
import app.device.SgTarget;
import app.device.VideoChannel;

import java.util.List;

public class ResourceListFragment extends ListFragment {
    /**
     * The running load, kept so onDestroy can cancel it.
     */
    private AsyncTask loadTask;
    private AdapterView.OnItemLongClickListener longClickListener;
    /**
     * Built in onViewCreated only for types 0 and 1; DeviceLongClickListener sets the handler's
     * target on a long press on a video channel and then shows this dialog.
     */
    AlertDialog streamTypeDialog;
    BaseClickListener streamTypeHandler;
    private ViewGroup searchBar;
    private EditText searchInput;
    TextView searchResultView;
    CrClient manager = CrClient.getInstance();
    /**
     * 0 and 1 open live streams, 2 to 5 open storage; read from the key_type argument in onCreate.
     */
    byte type;
    /**
     * Cleared by reload on a domain for type 1 and dropped in onDestroy.
     */
    List items = null;
    // first visible list position, saved before drilling down
    int scrollPosition = 0;
    // top offset of the first visible row, saved before drilling down
    int scrollTop = 0;

    /**
     * The node this list shows; onCreate falls back to the Domain singleton when the arguments
     * carry none.
     */
    protected Target node = null;

    private void openNode(Target item) {
        ((MainActivity) getActivity()).openNodeFragment(item, this.type);
    }
    final void openNodeWithStorage(Target node, SgTarget storage,
            boolean forRecording) {
        ((MainActivity) getActivity()).pickDateRange(node, storage,
                forRecording);
    }
    /**
     * node must be set here, as its key is passed along with the channel.
     */
    final void openStream(VideoChannel chn, int resIndex) {
        ((MainActivity) getActivity()).startVideo(chn,
                node.getKey(), resIndex);
    }
    @Override
    public void onListItemClick(ListView av, View v, int position, long id) {
        // Null items and disabled targets ignore the click.
        Object elem = ((BaseAdapter) getListAdapter()).getItem(position);
        if (elem == null || !((Target) elem).isEnabled()) {
            return;
        }
        if (elem instanceof VideoChannel) {
            switch (this.type) {
                case 0:
                case 1:
                    // A plain click opens resource index 0; other values come from the long-press
                    // stream type dialog, which calls openStream with its own value.
                    openStream((VideoChannel) elem, 0);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:

                    List usableSu = null;
                    VideoChannel channel = (VideoChannel) elem;
                    // Types 2 and 3 take the channel's sub-channels, 4 and 5 its sibling targets
                    // of type SG; each entry is then cast to SgTarget.
                    switch (this.type) {
                        case 2:
                        case 3:
                            usableSu = channel.getSubChannels();
                            break;

                        case 4:
                        case 5:
                            usableSu = channel.findSiblingsByType("SG");
                            break;
                    }
                    if (usableSu != null && !usableSu.isEmpty()) {
                        // With exactly one unit the picker is skipped; the unit must be enabled
                        // and visible, and types 2 and 4 pass true for forRecording while 3 and 5
                        // pass false.
                        if (usableSu.size() == 1) {
                            SgTarget cell = (SgTarget) usableSu.get(0);
                            if (cell.isEnabled() && cell.isVisible()) {
                                openNodeWithStorage(
                                        (Target) elem,
                                        cell,
                                        this.type == 2
                                                || this.type == 4);
                            } else {
                                Toast.makeText(getActivity(),
                                        R.string._no_usable_storage_unit,
                                        Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        // let the user pick one of the storage units
                        final List data = usableSu;
                        // With several units each row reads name(online) or name(offline), a null
                        // name shown as null; ResourceItemClickListener gets the same list and the
                        // clicked channel to act on the chosen row.
                        String[] items = new String[usableSu
                                .size()];
                        for (int i = 0; i < items.length; ++i) {
                            SgTarget cell = (SgTarget) usableSu
                                    .get(i);
                            items[i] = String.format(
                                    "%s(%s)",
                                    cell.getName() == null ? "null"
                                            : cell.getName(),
                                    cell.isVisible() ? getString(R.string._online)
                                            : getString(R.string._offline));
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                getActivity())
                                .setItems(
                                        items,
                                        new ResourceItemClickListener(
                                                this, data,
                                                (Target) elem));
                        builder.setTitle(R.string._select_storage_cell);
                        builder.show();
                    } else {
                        Toast.makeText(getActivity(),
                                R.string._no_usable_storage_unit,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } else { // drill down the tree
            // Records where the list was scrolled before opening the child node: the first visible
            // position and its row's top offset, or 0 when no row is laid out.
            scrollPosition = av.getFirstVisiblePosition();
            View first = av.getChildAt(0);
            scrollTop = first == null ? 0 : first.getTop();
            openNode((Target) elem);
        }
    }
    @Override
    public void setEmptyText(CharSequence text) {
        // Below SDK 11 the fragment's own layout is in use, so the empty TextView is found by id
        // instead of through ListFragment.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            TextView emptyView = (TextView) getView().findViewById(
                    android.R.id.empty);
            emptyView.setText(text);
        } else {
            super.setEmptyText(text);
        }
    }
    /**
     * Assumes the adapter is a ResourceListAdapter; notifyDataSetChanged redraws the rows after
     * the adapter filters.
     */
    public void filter(String keyword) {
        ResourceListAdapter adapter = (ResourceListAdapter) getListAdapter();
        adapter.filterItems(keyword);
        adapter.notifyDataSetChanged();
    }
    @Override
    public void setListShown(boolean v) {
        // Below SDK 11 the views are switched by hand: shown makes the list visible and hides the
        // progress bar, with the empty text and form_empty visible only when the adapter is null
        // or empty; not shown makes the progress bar and form_empty visible and hides the list and
        // empty text.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            if (v) {
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                boolean empty = adapter == null || adapter.isEmpty();
                getView()
                        .findViewById(android.R.id.empty)
                        .setVisibility(empty ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.form_empty).setVisibility(
                        empty ? View.VISIBLE : View.GONE);

                getView().findViewById(R.id.progress_bar).setVisibility(
                        View.GONE);
                getView().findViewById(android.R.id.list).setVisibility(
                        View.VISIBLE);
            } else {
                getView().findViewById(R.id.form_empty).setVisibility(
                        View.VISIBLE);

                getView().findViewById(R.id.progress_bar).setVisibility(
                        View.VISIBLE);
                getView().findViewById(android.R.id.empty).setVisibility(
                        View.GONE);
                getView().findViewById(android.R.id.list).setVisibility(
                        View.GONE);
            }
        } else {
            super.setListShown(v);
        }
    }
    public void setLoadingState(boolean loading) {
        ((MainActivity) getActivity()).setLoading(loading);
    }
    /**
     * Does nothing until an adapter is set. An empty name on a domain with children is replaced by
     * its first child's name.
     */
    public void updateTitle() {
        ResourceListAdapter adapter = (ResourceListAdapter) getListAdapter();
        if (adapter != null) {
            String title = node.getName();
            if (TextUtils.isEmpty(title) && node instanceof Domain
                    && !node.getChildren().isEmpty()) {
                title = ((Target) node.getChildren().get(0)).getName();
            }
            // Counts go on a second line, e.g. "Group\n(3/10)". Type 0 adds them for domains and
            // channel groups. Type 1 adds them only for channel group nodes, never for a
            // domain.
            if (node instanceof Domain || node instanceof ChannelGroup) {
                if (type == 1) {
                    if (!(node instanceof ChannelGroup)
                            || ((ChannelGroup) node).isNode()) {
                        if (!(node instanceof Domain)) {
                            title = String.format("%s\n(%d/%d)", title,
                                    adapter.onlineCount, adapter.totalCount);
                        }
                    }
                } else if (type == 0) {
                    title = String.format("%s\n(%d/%d)", title,
                            adapter.onlineCount, adapter.totalCount);
                }
            }
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads on activity creation without setShowProgress, unlike reload.
        loadTask = new LoadDataTask(this).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        type = bundle.getByte("key_type");
        node = (Target) bundle
                .getSerializable("key_node");
        if (node == null) {
            node = Domain.getInstance();
        }
    }

    /**
     * For a domain with type 1 only the items list is cleared, and any non-domain node is reset.
     * The task started here asks to show progress, unlike the one in onActivityCreated.
     */
    public void reload() {
        if (node instanceof Domain) {
            if (type == 1) {
                if (items != null) {
                    items.clear();
                }
            } else {
                // For types other than 1, the domain's SELF children are dropped and its register state reset
                // before the reload.
                node.removeChildrenOfType("SELF");
                ((Domain) node).setRegisterState(Domain.NONE);
            }
        } else {
            node.reset();
        }
        loadTask = new LoadDataTask(this).setShowProgress(true).execute(new Void[1]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Below SDK 11 the list, empty view, progress bar and search bar come from
        // R.layout.resourcelist, which the other SDK-guarded methods look up by id.
        if (android.os.Build.VERSION.SDK_INT < 11)
            return inflater
                    .inflate(R.layout.resourcelist, container, false);
        else
            return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public void onDestroy() {
        // Cancelling with interrupt keeps a load still running from working on a destroyed
        // fragment.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        searchBar = null;
        searchInput = null;
        searchResultView = null;
        items = null;
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        // The long-click listener, dialog and handler all hold this fragment, so they are released
        // along with the view.
        getListView().setOnItemLongClickListener(null);
        longClickListener = null;
        streamTypeDialog = null;
        streamTypeHandler = null;
        super.onDestroyView();
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The title is refreshed when the fragment is shown again and only while it is attached,
        // since updateTitle uses the activity.
        if (!hidden && isAdded())
            updateTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The search bar exists only in the pre-11 layout; it starts hidden and a
        // SearchTextWatcher follows the input. On newer SDKs searchBar stays null, so
        // showSearchBar and dismissSearchBar do nothing.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            searchBar = (ViewGroup) getView()
                    .findViewById(R.id.rltv_serach);
            searchInput = (EditText) getView().findViewById(R.id.searchDevice);
            searchResultView = (TextView) getView().findViewById(
                    R.id.searchResult);
            SearchTextWatcher searchTextListener = new SearchTextWatcher(
                    this);
            searchInput.addTextChangedListener(searchTextListener);

            searchBar.setVisibility(View.GONE);
        }

        setEmptyText(getResources().getString(
                R.string._no_usable_resource));
        // The four stream names are in the order StreamTypeDialogListener maps by position 0 to 3.
        if (type == 0 || type == 1) {
            CharSequence[] types = {
                    getResources().getString(R.string._realtime),
                    getResources().getString(R.string._transcode),
                    getResources().getString(R.string._hd_stream),
                    getResources().getString(R.string._mobile_stream) };
            // The handler starts with no target; DeviceLongClickListener fills it in before
            // showing the dialog.
            streamTypeHandler = new StreamTypeDialogListener(this, null);
            streamTypeDialog = new AlertDialog.Builder(getActivity())
                    .setItems(types, streamTypeHandler)
                    .setTitle(R.string._streamType).create();

            longClickListener = new DeviceLongClickListener(this);
            getListView().setOnItemLongClickListener(longClickListener);
        }
    }

    public void showSearchBar() {
        if (searchBar != null) {
            searchBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when it actually hid a visible bar, so callers can tell whether anything
     * changed.
     */
    public boolean dismissSearchBar() {
        if (searchBar != null && searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE);

            return true;
        }
        return false;
    }
}
