/*
 * Shows devices on an AMap map. SelfTarget devices passed to addDevice get a marker, a floating
 * text label and a reverse-geocoded address right away, while GPS devices passed to addTrack get a
 * marker only once streamed samples arrive. A GpsThread runs the RequestQueue, GpsStreamReceiver
 * parses each packet and posts a VehicleUpdater to the UI thread, and all of these share the
 * devices list of DeviceNode entries and the map fields. Tapping a marker toggles one reused info
 * window that bindInfoView fills, and the window's buttons go to InfoClickListener. A search box
 * filters nodes by marker title, and the camera target is saved on pause and restored on creation.
 */
package com.selravia.lib.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.device.CrClient;
import app.device.Domain;
import app.device.GpsDevice;
import app.device.Target;
import app.device.RequestQueue;
import app.device.SelfTarget;

import gps.Sample;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceMapFragment extends Fragment implements TextWatcher,
        AdapterView.OnItemClickListener, AMap.InfoWindowAdapter,
        AMap.OnCameraChangeListener, AMap.OnMapClickListener,
        AMap.OnMarkerClickListener, OnGeocodeSearchListener {

    /**
     * Hosts both the map and the floating name labels, which updateLabelPosition adds as child
     * views.
     */
    private MapView mapView;
    /**
     * Set in onActivityCreated and nulled in onDestroy; GpsStreamReceiver and VehicleUpdater test
     * it for null so they stop touching the map after teardown.
     */
    AMap aMap;
    GeocodeSearch geocoder;
    MapListener listener;

    private Domain rootDomain;
    /**
     * Set by the first addDevice call or the first streamed GPS sample, so the camera auto-centres
     * only once; applying a restored pendingCamera does not set it.
     */
    protected boolean cameraMoved;
    /**
     * Stops loadDevices from starting a second query; only cancelLoad clears it.
     */
    private boolean searching;
    /**
     * Last query started, kept so cancelLoad can cancel it.
     */
    QueryTask searchTask;
    /**
     * Non-null while a GpsThread is running the queue; stopGpsThread clears it first.
     */
    private Thread gpsThread;
    private RequestQueue gpsFetcher;

    private View.OnClickListener buttonClickListener;
    private AbstractFeatureListener gpsReceiver;
    /**
     * Holds a DeviceNode for every added device; created in onActivityCreated, nulled in
     * onDestroy, and searched by VehicleUpdater through findDevice.
     */
    private List devices;
    /**
     * Built in onCreate before the map exists and applied once in onActivityCreated.
     */
    private CameraUpdate pendingCamera;
    /**
     * Last clicked marker; InfoClickListener reads its node and onMapClick hides its window.
     */
    Marker selectedMarker;
    /**
     * Inflated once and reused for every marker's info window.
     */
    View infoWindowView;
    /**
     * Zoom used when auto-centring on a first device or sample, and the default zoom for a camera
     * restore.
     */
    protected float zoomLevel = 12.0f;
    /**
     * Converts between map coordinates and screen pixels for label placement.
     */
    private Projection projection;
    protected ViewGroup searchGroup;
    /**
     * Backs the SimpleAdapter directly, so filterDevices edits it in place and then notifies the
     * adapter.
     */
    private ArrayList searchResults;
    protected ListView searchList;

    /**
     * Measures the label up front so updateLabelPosition can centre it using getMeasuredWidth; the
     * label is attached to mapView only once its point is on screen.
     */
    TextView createLabel(String text, LatLng latlng) {
        TextView label = new TextView(getActivity());
        label.setSingleLine();
        label.setText(text);
        label.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateLabelPosition(latlng, label);
        return label;
    }

    /**
     * Returns null when fewer than two distinct points exist, because a polyline needs two;
     * InfoClickListener then leaves the track off. Example: samples at A, A, B give the two-point
     * track A, B.
     */
    Polyline drawTrack(GpsDevice vt) {
        // Keeps sample order while dropping duplicate points
        Set<LatLng> track = new LinkedHashSet<>();
        // Locks the device as GpsStreamReceiver does while parsing, so the sample list does not
        // change during the walk.
        synchronized (vt) {
            for (Sample r : vt.getSamples()) {
                LngLatPoint p = new LngLatPoint(r.lng, r.lat);
                MapUtils.applyOffset(p);
                LatLng ll = new LatLng(p.lat, p.lng);
                track.add(ll);
            }
        }

        Polyline poly = null;
        if (track.size() > 1) {
            int color = Color.BLUE;
            poly = aMap.addPolyline(new PolylineOptions().
                    width(5).geodesic(true).
                    color(color).addAll(track));
        }
        return poly;
    }

    /**
     * The centre anchor puts the middle of the icon on the coordinate, so the icon turns about
     * that point; the heading is negated before setRotateAngle.
     */
    protected Marker addMarker(String title, LatLng latlng, float rotation, int icon) {
        Marker mark = aMap.addMarker(new MarkerOptions()
                .position(latlng)
                .title(title)
                .icon(BitmapDescriptorFactory.fromResource(icon))
                .perspective(true));
        mark.setAnchor(.5f, .5f);
        mark.setRotateAngle(-rotation);
        return mark;
    }

    /**
     * Adds the node to devices before creating the marker, attaches the node to the marker so
     * clicks and geocode replies can reach it, and starts an address lookup whose query is
     * remembered so onRegeocodeSearched applies only this latest one.
     */
    void addDevice(SelfTarget vt) {
        LngLatPoint coord = new LngLatPoint(vt.getLongitude(), vt.getLatitude());
        MapUtils.applyOffset(coord);
        LatLng latlng = new LatLng(coord.lat, coord.lng);
        DeviceNode node = new DeviceNode();
        node.device = vt;
        devices.add(node);
        node.marker = addMarker(vt.getName(), latlng, 0, R.drawable.fix_point);
        node.marker.setObject(node);
        node.label = createLabel(vt.getName(), latlng);
        LatLonPoint llp = new LatLonPoint(latlng.latitude, latlng.longitude);
        ReverseGeocodeQuery query = new ReverseGeocodeQuery(node, llp, 30, GeocodeSearch.AMAP);
        geocoder.getFromLocationAsyn(query);
        node.geocodeQuery = query;
        // Only the first device placed moves the camera; later ones leave the view alone.
        if (!cameraMoved) {
            cameraMoved = true;
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoomLevel));
        }
    }

    /**
     * Walks DOMAIN children depth first, appending all of a node's children before descending into
     * them. Example: with a null root R, children A and B, and C under A, the list becomes R, A,
     * B, C. A non-null root is not added itself.
     */
    private void collectDomains(List target, Domain root) {
        if (root == null) {
            root = Domain.getInstance();
            target.add(root);
        }

        List<Domain> list = root.getChildrenByType("DOMAIN");
        target.addAll(list);
        for (Domain child : list) {
            collectDomains(target, child);
        }
    }

    /**
     * No marker is made here; VehicleUpdater creates it when the first sample for this device
     * arrives.
     */
    final void addTrack(GpsDevice vt) {
        DeviceNode node = new DeviceNode();
        node.device = vt;
        devices.add(node);

        // Subscribe to GPS update
        gpsFetcher.addRequest(vt);
    }

    /**
     * Does nothing while hidden or while the searching flag is set. Extended clients query every
     * domain in the tree. Other clients query only the first SELF child.
     */
    private void loadDevices() {
        // A hidden fragment skips the load; onHiddenChanged calls this again when the fragment is
        // shown.
        if (!isHidden() && !searching) {
            searching = true;
            QueryTask task = new QueryTask(this);
            if (CrClient.getInstance().isExtended()) {
                List<Domain> list = new ArrayList<>();
                collectDomains(list, null);
                Target[] arr = new Target[list.size()];
                task.execute(list.toArray(arr));
            } else {
                ArrayList list = Domain.getInstance().getChildrenByType("SELF");
                if (!list.isEmpty()) {
                    task.execute(new Target[]{(SelfTarget) list.get(0)});
                }
            }
            searchTask = task;
        }
    }

    /**
     * Clearing searching lets the next loadDevices start a fresh query even if the old task never
     * finished.
     */
    private void cancelLoad() {
        QueryTask task = searchTask;
        if (task != null) {
            task.cancel(true);
        }
        searching = false;
    }

    /**
     * The RequestQueue is the thread's Runnable, so the thread lives as long as the queue's run
     * method does.
     */
    private void startGpsThread() {
        Thread th = new GpsThread(this, gpsFetcher, "GPSStreamFetcher");
        th.start();
        gpsThread = th;
    }

    /**
     * Interrupts the thread, stops the queue, then joins, so the caller waits until the run loop
     * returns; a second call finds the field null and does nothing. An interrupted join prints the
     * trace and stops waiting.
     */
    private void stopGpsThread() {
        Thread th = gpsThread;
        if (th != null) {
            // XXX Synchronize gpsThread & gpsFetcher
            gpsThread = null;
            th.interrupt();
            gpsFetcher.stop();
            try {
                th.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Screen positions shift whenever the camera moves, so each label is re-placed from its
     * marker; nodes still without a marker are skipped.
     */
    private void refreshMarkers() {
        for (Iterator it = devices.iterator(); it.hasNext(); ) {
            DeviceNode node = (DeviceNode) it.next();
            Marker marker = node.marker;
            if (marker != null) {
                updateLabelPosition(marker.getPosition(), node.label);
            }
        }
    }

    /**
     * Matches by identity, not equals, and returns the first match or null.
     */
    protected DeviceNode findDevice(Object device) {
        DeviceNode rv = null;
        for (Iterator it = devices.iterator(); it.hasNext(); ) {
            DeviceNode node = (DeviceNode) it.next();
            if (node.device == device) {
                rv = node;
                break;
            }
        }
        return rv;
    }

    /**
     * Stops loading and the GPS thread first, then clears the map. aMap.clear removes markers and
     * polylines, but labels are plain views on mapView, so each is removed separately. Nothing is
     * restarted here; start does that.
     */
    public void reset() {
        cancelLoad();
        stopGpsThread();
        if (aMap != null) {
            aMap.clear();
        }
        for (Iterator it = devices.iterator(); it.hasNext(); ) {
            DeviceNode node = (DeviceNode) it.next();
            node.geocodeQuery = null;
            TextView label = node.label;
            if (label != null) {
                node.label = null;
                mapView.removeView(label);
            }
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // devices.
            it.remove();
        }
    }

    /**
     * Clears earlier buttons because the same info view is reused across markers, then adds one
     * row per IV child of vt, tagged with that child for InfoClickListener.
     */
    protected void populateButtons(SelfTarget vt, View view) {
        ViewGroup parent = (ViewGroup)
                view.findViewById(R.id.video_buttons);

        parent.removeAllViews();
        ArrayList list = vt.getChildrenByType("IV");
        for (int i = 0; i < list.size(); i++) {
            TextView button = new TextView(getActivity());
            // Id 0 marks video channel buttons for the click listener
            button.setId(0);
            button.setPadding(0, 0, 5, 0);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setTextAppearance(getActivity(), R.style.button_text);
            button.setText(((Target) list.get(i)).getName());
            button.setTag(list.get(i));
            button.setOnClickListener(buttonClickListener);
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iv_online, 0, 0, 0);
            button.setGravity(Gravity.CENTER_VERTICAL);
            parent.addView(button,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Centres the label horizontally on the point with its top at the point's y. Example: a point
     * at screen (300, 400) and a measured width of 80 give a left margin of 260 and a top margin
     * of 400. Off-screen points remove the label from its parent; on-screen ones add it to mapView
     * the first time and relayout it after that.
     */
    protected void updateLabelPosition(LatLng latlng, View label) {
        LatLngBounds region = this.projection.getVisibleRegion().latLngBounds;
        ViewParent pane = label.getParent();
        if (region.contains(latlng)) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
                    label.getLayoutParams();
            Point pt = this.projection.toScreenLocation(latlng);
            lp.leftMargin = pt.x - label.getMeasuredWidth() / 2;
            lp.topMargin = pt.y;
            if (pane == null) {
                mapView.addView(label);
            } else {
                label.requestLayout();
            }
        } else {
            if (pane != null) {
                ((ViewGroup) pane).removeView(label);
            }
        }
    }

    /**
     * Rebinds the shared info view for the marker's node. SelfTarget nodes show only the marker's
     * coordinates, address and video buttons; GPS nodes show the fields of their last sample plus
     * the track and lock toggles.
     */
    protected void bindInfoView(Marker marker, View view) {
        final DeviceNode node = (DeviceNode) marker.getObject();
        Target vt = (Target) node.device;
        // The address field is emptied before anything else, so a previous marker's address does
        // not linger while this node has no result yet.
        ReverseGeocodeQuery query = node.geocodeQuery;
        ((TextView) view.findViewById(R.id.vehicle_position)).setText("");
        if (vt instanceof SelfTarget) {
            LatLng latlng = marker.getPosition();
            view.findViewById(R.id.row_1).setVisibility(View.GONE);
            view.findViewById(R.id.row_2).setVisibility(View.GONE);
            view.findViewById(R.id.locus_lock).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.vehicle_lon)).
                    setText(String.format("%.4f", latlng.longitude));
            ((TextView) view.findViewById(R.id.vehicle_lat)).
                    setText(String.format("%.4f", latlng.latitude));
            if (query != null) {
                RegeocodeResult geo = query.regeocodeResult;
                if (geo != null) {
                    TextView addr = (TextView)
                            view.findViewById(R.id.vehicle_position);
                    addr.setMaxEms(15);
                    addr.setText(geo.getRegeocodeAddress().
                            getFormatAddress());
                }
            }
            populateButtons((SelfTarget) vt, view);
        } else {
            view.findViewById(R.id.row_1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.row_2).setVisibility(View.VISIBLE);
            view.findViewById(R.id.locus_lock).setVisibility(View.VISIBLE);
            GpsDevice dev = (GpsDevice) vt;
            TextView txt = (TextView) view.findViewById(R.id.vehicle_speed);
            Sample record;
            // Reads the last sample under the device lock; the list must hold at least one sample,
            // or get throws IndexOutOfBoundsException.
            synchronized (dev) {
                List<Sample> p = dev.getSamples();
                record = p.get(p.size() - 1);
            }
            txt.setText(String.format("%.2fkm/h", record.speed));
            txt = (TextView) view.findViewById(R.id.vehicle_direction);
            txt.setText(MapUtils.getDirectionText(getActivity(),
                    (int) record.direction));
            txt = (TextView) view.findViewById(R.id.vehicle_time);
            // record.time is in seconds and is scaled to the milliseconds that %tR expects, giving
            // a 24-hour HH:MM in the default time zone.
            txt.setText(String.format("%tR", record.time * 1000L));
            txt = (TextView) view.findViewById(R.id.vehicle_status);
            txt.setText(MapUtils.getStatusText(getActivity(), record.status));
            txt = (TextView) view.findViewById(R.id.vehicle_lon);
            // Shows the sample's own coordinates, not the offset marker position that SelfTarget
            // nodes show.
            txt.setText(String.format("%.4f", record.lng));
            txt = (TextView) view.findViewById(R.id.vehicle_lat);
            txt.setText(String.format("%.4f", record.lat));
            txt = (TextView) view.findViewById(R.id.vehicle_show_locus);
            // Button texts mirror node.track and node.locked, which InfoClickListener flips.
            txt.setText(node.track != null ? R.string._stopTrack :
                    R.string._startTrack);
            txt.setOnClickListener(buttonClickListener);
            txt = (TextView) view.findViewById(R.id.vehicle_lock);
            txt.setText(node.locked ? R.string._stopLock :
                    R.string._startLock);
            txt.setOnClickListener(buttonClickListener);
            if (query != null) {
                RegeocodeResult geo = query.regeocodeResult;
                if (geo != null) {
                    TextView addr = (TextView)
                            view.findViewById(R.id.vehicle_position);
                    addr.setMaxEms(15);
                    addr.setText(geo.getRegeocodeAddress().
                            getFormatAddress());
                }
            }
            // The video buttons come from the GPS device's parent, which is cast to SelfTarget.
            populateButtons((SelfTarget) dev.getParent(), view);
        }
    }

    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    /**
     * Case-insensitive substring match on marker titles, so nodes without a marker cannot match.
     * Example: typing "bus" matches the title "City Bus 3". Each hit stores the title for the list
     * row and the node for onItemClick. Empty text clears the results and hides the empty view.
     */
    public void filterDevices(CharSequence nameStr) {
        searchResults.clear();
        if (!nameStr.toString().equals("")) {
            for (Object device : devices) {
                DeviceNode node = (DeviceNode) device;
                Marker marker = node.marker;
                if (marker != null) {
                    String name = marker.getTitle();
                    if (name.toLowerCase().contains(nameStr.toString().toLowerCase())) {
                        Map m = new HashMap();
                        m.put("device_name", name);
                        m.put("node", node);
                        searchResults.add(m);
                    }
                }
            }
            searchGroup.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else {
            searchGroup.findViewById(android.R.id.empty).setVisibility(View.GONE);
        }

        ((BaseAdapter) searchList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Builds a fresh queue with no sink, so streamed data reaches gpsReceiver only after setSink
     * attaches it, as onHiddenChanged does when the fragment is shown.
     */
    public void start() {
        gpsFetcher = new RequestQueue(null);
        startGpsThread();
        loadDevices();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count,
                                  int after) {
    }

    /**
     * Registers the text watcher last, after the result list and adapter that filterDevices uses
     * exist.
     */
    protected void initSearchView() {
        searchGroup = (ViewGroup) getView().findViewById(R.id.map_search_group);
        searchGroup.findViewById(android.R.id.empty).setVisibility(View.GONE);
        EditText searchBox = (EditText) getView().findViewById(R.id.searchDevice);
        searchList = (ListView) searchGroup.findViewById(R.id.searchList);
        searchResults = new ArrayList();
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), searchResults,
                R.layout.search_item, new String[]{"device_name"},
                new int[]{R.id.device_name});
        searchList.setOnItemClickListener(this);
        searchList.setAdapter(adapter);
        searchBox.setVisibility(View.VISIBLE);
        searchBox.addTextChangedListener(this);
    }

    /**
     * Returns true only when it actually hid a visible panel, so the caller can tell whether
     * anything changed.
     */
    public boolean hideSearchPanel() {
        if (searchGroup != null &&
                searchGroup.getVisibility() == ViewGroup.VISIBLE) {
            searchGroup.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public void showSearchPanel() {
        if (searchGroup != null) {
            searchGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Not used for content, because getInfoWindow always returns a view and AMap then takes that
     * view as the whole window.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Binds first. For GPS nodes it then sends a reverse-geocode request only when the node has no
     * query or the query's point differs from the marker's, so reopening at the same spot reuses
     * the stored address. SelfTarget nodes keep the query made in addDevice.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        if (infoWindowView == null) {
            infoWindowView = getActivity().getLayoutInflater().inflate(
                    R.layout.infowindow, mapView, false);
        }
        bindInfoView(marker, infoWindowView);
        DeviceNode node = (DeviceNode) marker.getObject();
        if (!(node.device instanceof SelfTarget)) {
            LatLng latlng = marker.getPosition();
            LatLonPoint llp = new LatLonPoint(latlng.latitude, latlng.longitude);
            ReverseGeocodeQuery query = node.geocodeQuery;
            if (query == null || !query.getPoint().equals(llp)) {
                query = new ReverseGeocodeQuery(node, llp, 30,
                        GeocodeSearch.AMAP);
                geocoder.getFromLocationAsyn(query);
                node.geocodeQuery = query;
            }
        }
        return infoWindowView;
    }


    /**
     * The map, projection, geocoder and devices list are ready before loadDevices and the GPS
     * thread start; addDevice, addTrack and the receiver all rely on them.
     */
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        mapView = (MapView) getView().findViewById(R.id.atmapsView);
        mapView.onCreate(state);
        aMap = mapView.getMap();

        aMap.setInfoWindowAdapter(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMapClickListener(this);
        projection = aMap.getProjection();

        geocoder = new GeocodeSearch(getActivity());
        geocoder.setOnGeocodeSearchListener(this);

        devices = new ArrayList();
        buttonClickListener = new InfoClickListener(this);
        gpsReceiver = new GpsStreamReceiver(this);

        // A camera chosen in onCreate is applied now that the map exists, then dropped so it runs
        // only once.
        if (pendingCamera != null) {
            aMap.moveCamera(pendingCamera);
            pendingCamera = null;
        }

        initSearchView();
        gpsFetcher = new RequestQueue(gpsReceiver);
        startGpsThread();
        loadDevices();
    }

    /**
     * Labels are plain views, so they are re-placed on every camera step to follow the map.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        refreshMarkers();
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
    	/*
         * draw marker label.
		 */
        refreshMarkers();
    }

    /**
     * A centre passed in the arguments wins. Otherwise the LAT and LNG saved in onPause are
     * restored, and both being 0 (their default) is taken to mean nothing was saved. The zoom
     * comes from the arguments when they are present, else from zoomLevel.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Bundle args = getArguments();
        LatLng center = null;
        float zoom = zoomLevel;

        if (args != null) {
            rootDomain = (Domain)
                    args.getSerializable("key_root_domain");
            center = (LatLng) args.getParcelable("key_center");
            zoom = args.getFloat("key_zoom");
        }
        if (rootDomain == null) {
            rootDomain = Domain.getInstance();
        }
        if (center != null) {
            pendingCamera = CameraUpdateFactory.newLatLngZoom(center,
                    zoom);
        } else {
            // Restore camera position, if available
            SharedPreferences prefs =
                    getActivity().getPreferences(Activity.MODE_PRIVATE);
            float lat = prefs.getFloat("LAT", 0), lng = prefs.getFloat("LNG", 0);
            if (lat != 0 || lng != 0) {
                pendingCamera = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(lat, lng),
                        zoom);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle state) {
        return inflater.inflate(R.layout.mapabc, container, false);
    }

    /**
     * stopGpsThread runs before gpsFetcher is nulled because it calls gpsFetcher.stop. Nulling
     * aMap makes GpsStreamReceiver and VehicleUpdater skip map work for any late data.
     */
    @Override
    public void onDestroy() {
        stopGpsThread();
        gpsFetcher = null;
        cancelLoad();
        gpsReceiver = null;
        buttonClickListener = null;
        devices = null;
        geocoder = null;
        projection = null;
        if (aMap != null) {
            aMap.clear();
            aMap = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroy();
    }

    /**
     * Forward geocoding is not used; only reverse results matter.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rcode) {
    }

    /**
     * When shown again it reloads devices and reattaches gpsReceiver as the queue's sink; when
     * hidden it detaches the sink. Nothing happens before the queue exists.
     */
    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        if (gpsFetcher != null) {
            if (!isHidden) {
                loadDevices();
                gpsFetcher.setSink(gpsReceiver);
            } else {
                gpsFetcher.setSink(null);
            }
        }
    }

    /**
     * Centres on the chosen node's marker at the current zoom and hides the soft keyboard. It then
     * clears the search text, which empties the results through onTextChanged, and closes the
     * panel.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        DeviceNode node = (DeviceNode) ((Map) ((SimpleAdapter)
                parent.getAdapter()).getItem(position)).get("node");
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(
                node.marker.getPosition()));
        ((InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(getActivity().
                        getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        ((EditText) getView().findViewById(R.id.searchDevice)).
                setText(null);
        hideSearchPanel();
    }

    @Override
    public void onMapClick(LatLng latlng) {
        // Only the last clicked marker is tracked, so only its window is closed.
        Marker marker = selectedMarker;
        if (marker != null && marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click so AMap's default handling does not run; the window
        // toggles instead.
        selectedMarker = marker;
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
        }
        return true;
    }

    @Override
    public void onPause() {
        mapView.onPause();
        // Saves the camera target and zoom; onCreate reads LAT and LNG back when no centre is
        // passed in.
        CameraPosition pos = aMap.getCameraPosition();
        getActivity().getPreferences(Activity.MODE_PRIVATE).
                edit().
                putFloat("LAT",
                        (float) pos.target.latitude).
                putFloat("LNG",
                        (float) pos.target.longitude).
                putFloat("ZOOM", pos.zoom).commit();
        super.onPause();
    }

    /**
     * Results with any rcode other than 0 are dropped. The result is kept on the query so later
     * binds can show the address; the info window shows it only while it is the query's marker's.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rcode) {
        if (rcode == 0) {
            ReverseGeocodeQuery query = (ReverseGeocodeQuery)
                    result.getRegeocodeQuery();
            // Only the latest query of a node is applied
            if (query == query.getOwner().geocodeQuery) {
                View infoWindow = infoWindowView;
                if (infoWindow != null && query.getOwner().marker.isInfoWindowShown()) {
                    TextView addr = (TextView)
                            infoWindow.findViewById(R.id.vehicle_position);
                    addr.setMaxEms(15);
                    addr.setText(result.getRegeocodeAddress().
                            getFormatAddress());
                }
                query.regeocodeResult = result;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs its lifecycle calls forwarded from the host.
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (mapView != null) {
            mapView.onSaveInstanceState(savedState);
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Every edit refilters, including the clearing done in onItemClick.
        filterDevices(text);
    }
}
