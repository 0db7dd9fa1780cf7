/*
 * Lists bus route rows passed in as a JSON string extra and, when Google Play services is
 * available, places a map marker for each row. Rows whose latitude or longitude is zero but which
 * have an address are geocoded in the background through the Google Geocoding web service, then
 * added as markers before the camera is fitted to them. Selecting a list row moves the map to its
 * marker, opening a marker's callout scrolls the list to its row, and clicking the callout hands
 * the address to PLUtil.viewAddress. Without Play services the map is hidden and selecting a row
 * opens the address directly. The marker collections exist only when Play services is present, and
 * they are filled by the map-ready callback and by the geocoding task's onPostExecute.
 */
package net.dorrilin.common;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnInfoWindowClickListener so that callout clicks reach onInfoWindowClick;
 * initializeMap registers this activity with the map.
 */
public class AccountBusRoutes extends PLActivity implements GoogleMap.OnInfoWindowClickListener
{
    private ListRecyclerView                listView;
    private BusRouteListAdapter             listAdapter;
    /**
     * Last status passed to setPlayServicesStatus. Its default of 0 equals
     * ConnectionResult.SUCCESS, so the first onResume that sees SUCCESS does not set up the map a
     * second time.
     */
    private int                             playServicesStatus;
    /**
     * Computed once in onCreate; it decides between using the map and opening addresses directly.
     */
    private boolean                         hasGooglePlayServices;
    private GoogleMap                       map;
    private SupportMapFragment              supportMapFragment;
    /**
     * Markers in the order they were added; it feeds the fit-to-markers zoom.
     */
    private List<Marker>                    markers;
    /**
     * Links each marker to its row. Selection looks rows up through it, and so do the callout and
     * callout clicks.
     */
    private Map<Marker,Map<String,String>>  markerBusRouteMap;
    /**
     * Rows that have an address but a zero coordinate; GeocodeAsyncTask reads them after the map
     * callback has filled the list.
     */
    private List<Map<String,String>>        addressesToGeocode;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_routes);
        Intent i = getIntent();
        // The extra must be a JSON array of objects with string values; malformed JSON ends the
        // activity with an AssertionError.
        String busRoutesStr = i.getStringExtra("busRoutes");
        final List<Map<String,String>> busRoutes;
        try
        {
            busRoutes = PLUtil.stringMapFromJSONArray(new JSONArray(busRoutesStr));
        }
        catch (JSONException e)
        {
            throw new AssertionError("busRoutes must be a JSONArray of String->String objects");
        }
        setTitle(R.string.Bus_Info);
        // Checked once here; onResume checks again and may show an error dialog.
        hasGooglePlayServices = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
        listView = (ListRecyclerView) findViewById(android.R.id.list);

        listAdapter = new BusRouteListAdapter(busRoutes);
        listView.setAdapter(listAdapter);
        listView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView lv, RecyclerView.ViewHolder selectedView, int position, long id) {
                Map<String, String> d = listAdapter.getItem(position);
                if(hasGooglePlayServices) {
                    // Rows are compared by content, so every marker whose row equals the selected
                    // one gets animated and opened. The zoom never drops below 14: a current zoom
                    // of 2 becomes 14, while 16 stays 16, over 500 ms.
                    for (Marker m : markers) {
                        if (d.equals(markerBusRouteMap.get(m))) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), Math.max(map.getCameraPosition().zoom, 14)), 500, null);
                            m.showInfoWindow();
                        }
                    }
                }
                else {
                    // With no map, the address or a "lat,lng" string is handed straight to the
                    // address viewer.
                    PLUtil.viewAddress(getAddressToView(d), null, AccountBusRoutes.this);
                }
            }
        });

        if (hasGooglePlayServices) {
            markers = new ArrayList<>();
            markerBusRouteMap = new HashMap<>();
            addressesToGeocode = new ArrayList<>();
            // Markers can only be added once getMapAsync delivers the map, so placement runs as
            // the ready callback.
            initializeMap(new Runnable() {
                @Override
                public void run() {
                    for (Map<String, String> d : busRoutes) {
                        String  address = d.get("address");
                        // Each row must carry numeric latitude and longitude strings;
                        // Float.parseFloat throws on a missing or non-numeric value.
                        Float   lat = Float.parseFloat(d.get("latitude")),
                                lng = Float.parseFloat(d.get("longitude"));
                        // A zero in either coordinate counts as unknown. For example, lat 40.1
                        // with lng 0 is geocoded if an address exists; otherwise the row gets no
                        // marker but stays in the list.
                        if (lat == 0 || lng == 0) {
                            if (PLUtil.validateString(address)) {
                                addressesToGeocode.add(d);
                            }
                        }
                        else {
                            // The snippet falls back to the stop description, else to bus ID,
                            // pick-up and drop-off joined by ", ". Bus "12" with pick-up "7:05"
                            // gives "12, 7:05".
                            if (!PLUtil.validateString(address)) {
                                if(PLUtil.validateString(d.get("stopDescription"))) {
                                    address = d.get("stopDescription");
                                }
                                else {
                                    List<String> l = new ArrayList<>();
                                    if(PLUtil.validateString(d.get("busID"))) l.add(d.get("busID"));
                                    if(PLUtil.validateString(d.get("pickUpTime"))) l.add(d.get("pickUpTime"));
                                    if(PLUtil.validateString(d.get("dropOffTime"))) l.add(d.get("dropOffTime"));
                                    address = Joiner.on(", ").skipNulls().join(l);
                                }
                            }
                            LatLng ll = new LatLng(lat, lng);
                            Marker m = map.addMarker(new MarkerOptions()
                                            .icon(BitmapDescriptorFactory
                                                            .fromResource(R.drawable.ic_locmark_blank_red))
                                            .snippet(address)
                                            .position(ll)
                            );
                            markers.add(m);
                            markerBusRouteMap.put(m, d);
                        }
                    }
                    // Geocoding adds its markers and fits the zoom itself in onPostExecute;
                    // otherwise the fit happens here.
                    if (!addressesToGeocode.isEmpty()) {
                        addTask(new GeocodeAsyncTask().execute());
                    }
                    else {
                        // The fit is posted to the map view so it runs on a later pass of the UI
                        // thread; a null view skips zooming.
                        View  v = supportMapFragment.getView();
                        if (v != null) {
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    PLUtil.zoomMapToFitMarkers(supportMapFragment, markers);
                                }
                            });
                        }
                    }
                }
            });
        }
        else {
            // remove the map
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.map);
            // Hides the map fragment's view; if the fragment has no view yet, nothing is hidden.
            View fragView = frag.getView();
            if(fragView != null) fragView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume()
    {
        // Re-checks availability on every resume, before the superclass handles the resume.
        setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
        super.onResume();
    }

    /**
     * Configures the map once it is ready, then runs r if it is not null; setPlayServicesStatus
     * passes null to set the map up again without adding markers.
     */
    private void initializeMap(final Runnable r)
    {
        supportMapFragment = (SupportMapFragment) getSupportFragmentManager().
                findFragmentById(R.id.map);

        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gm) {
                map = gm;
                map.setOnInfoWindowClickListener(AccountBusRoutes.this);
                map.setInfoWindowAdapter(new CustomWindowAdapter());
                // The my-location layer is enabled only when location permission is already held.
                map.setMyLocationEnabled(PermissionUtil.hasLocationPermission(AccountBusRoutes.this));
                map.getUiSettings().setRotateGesturesEnabled(false);
                // Starts zoomed out at level 2 on a fixed point until markers are fitted.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.833322799504, -98.583068847656), 2));
                if(r != null) {
                    r.run();
                }
            }
        });
    }

    @Override
    public void onInfoWindowClick(Marker m)
    {
        // Every marker is put into markerBusRouteMap when it is created, so the lookup finds the
        // clicked marker's row.
        PLUtil.viewAddress(getAddressToView(markerBusRouteMap.get(m)), null, AccountBusRoutes.this);
    }

    /**
     * Uses the address when PLUtil.validateString accepts it. Otherwise it joins the raw
     * coordinate strings: latitude "40.1" and longitude "-75.2" give "40.1,-75.2".
     */
    private String getAddressToView(Map<String,String> d) {
        String  address = d.get("address");
        if(!PLUtil.validateString(address)) {
            address = d.get("latitude") + "," + d.get("longitude");
        }
        return address;
    }

    /**
     * The map is set up again only on the change from not available to SUCCESS; any other status
     * shows the Play Services error dialog, if the status has one.
     */
    private void setPlayServicesStatus(int status)
    {
        // Only the change from a non-success status to SUCCESS sets the map up again; repeated
        // SUCCESS does nothing.
        if(status == ConnectionResult.SUCCESS && playServicesStatus != ConnectionResult.SUCCESS)
        {
            initializeMap(null);
        }
        playServicesStatus = status;
        if(status != ConnectionResult.SUCCESS)
        {
            // Uses request code 0; no dialog is shown when getErrorDialog returns null for the
            // status.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status,
                    this, 0);
            if(errorDialog != null)
            {
                errorDialog.show();
            }
        }
    }

    /**
     * Serves the same row list that the map callback walks, so list positions and marker rows
     * refer to the same maps.
     */
    private class BusRouteListAdapter extends RecyclerView.Adapter<BusRouteListAdapter.ViewHolder>
    {
        private List<Map<String,String>> rows;

        private BusRouteListAdapter(List<Map<String,String>> rows)
        {
            this.rows = rows;
        }

        @Override
        public int getItemCount()
        {
            return rows.size();
        }

        public Map<String,String> getItem(int position)
        {
            return rows.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View busRouteView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.bus_route, parent, false);

            return new ViewHolder(busRouteView);
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, int position)
        {
            final Map<String,String> data = getItem(position);
            boolean firstVisible;

            // Views are recycled, so every field is hidden first; without this a previous row's
            // text would stay visible.
            vh.busNumber.setVisibility(View.GONE);
            vh.pickupTime.setVisibility(View.GONE);
            vh.dropoffTime.setVisibility(View.GONE);
            vh.address.setVisibility(View.GONE);
            vh.stopDescription.setVisibility(View.GONE);
            vh.routeDescription.setVisibility(View.GONE);

            // Resource ids, not resolved values, are handed to PLUtil.apply2LineStyle.
            int  fieldNameColor = R.color.Gray;
            int fieldValueColor = android.R.color.black;
            int fieldNameSize = R.dimen.text_size_detail;
            int fieldValueSize = R.dimen.text_size_medium;

            /*
             * Bus #
             */
            firstVisible = (PLUtil.validateString(data.get("busID")));
            if (firstVisible) {
                vh.busNumber.setText(PLUtil.apply2LineStyle(getString(R.string.Bus), data.get("busID"), fieldNameColor, fieldValueColor, fieldNameSize, fieldValueSize));
                vh.busNumber.setVisibility(View.VISIBLE);
            }

            /*
             * Pick Up Time
             */
            if(PLUtil.validateString(data.get("pickUpTime"))) {
                // Without a bus ID the pick-up time takes the top slot. For a row with only
                // pick-up "7:05", the busNumber view shows the pick-up line and pickupTime stays
                // hidden.
                TextView tv = firstVisible ? vh.pickupTime : vh.busNumber;
                tv.setText(PLUtil.apply2LineStyle(getString(R.string.Pick_up), data.get("pickUpTime"), fieldNameColor, fieldValueColor, fieldNameSize, fieldValueSize));
                tv.setVisibility(View.VISIBLE);
            }

            /*
             * Drop Off Time
             */
            if(PLUtil.validateString(data.get("dropOffTime"))) {
                // Drop-off always uses its own view, whatever was shown above it.
                vh.dropoffTime.setText(PLUtil.apply2LineStyle(getString(R.string.Drop_off), data.get("dropOffTime"), fieldNameColor, fieldValueColor, fieldNameSize, fieldValueSize));
                vh.dropoffTime.setVisibility(View.VISIBLE);
            }

            /*
             * Address
             */
            if (PLUtil.validateString(data.get("address"))) {
                vh.address.setText(data.get("address"));
                vh.address.setVisibility(View.VISIBLE);
            }

            /*
             * Stop Description
             */
            if (PLUtil.validateString(data.get("stopDescription"))) {
                vh.stopDescription.setText(data.get("stopDescription"));
                vh.stopDescription.setVisibility(View.VISIBLE);
            }

            /*
             * Route Description
             */
            if (PLUtil.validateString(data.get("routeDescription"))) {
                vh.routeDescription.setText(data.get("routeDescription"));
                vh.routeDescription.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Looks up the six text views once per inflated row, so binding does no findViewById
         * calls.
         */
        class ViewHolder extends PLRecyclerViewHolder
        {
            TextView address,
                    busNumber,
                    pickupTime,
                    dropoffTime,
                    stopDescription,
                    routeDescription;

            public ViewHolder(View itemView)
            {
                super(itemView);
                address = (TextView) itemView.findViewById(R.id.address);
                busNumber = (TextView) itemView.findViewById(R.id.busNumber);
                pickupTime = (TextView) itemView.findViewById(R.id.pickupTime);
                dropoffTime = (TextView) itemView.findViewById(R.id.dropoffTime);
                stopDescription = (TextView) itemView.findViewById(R.id.stopDescription);
                routeDescription = (TextView) itemView.findViewById(R.id.routeDescription);
            }
        }
    }

    /**
     * Inflates one callout view and reuses it for every marker. Because getInfoWindow returns
     * null, the map draws its default frame around getInfoContents.
     */
    private class CustomWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        private View infoView;

        CustomWindowAdapter()
        {
            infoView = getLayoutInflater().inflate(R.layout.bus_route_map_callout, null);
        }

        @Override
        public View getInfoContents(Marker m)
        {
            Map<String,String> info = markerBusRouteMap.get(m);
            // Each time a callout is built, the list scrolls to every row equal to the marker's
            // row.
            for(int i = 0; i < listAdapter.getItemCount(); i++) {
                if(listAdapter.getItem(i).equals(info)) {
                    listView.smoothScrollToPosition(i);
                }
            }
            TextView addressTV = (TextView) infoView.findViewById(R.id.address);
            // The callout text is the marker's snippet, set when the marker was created.
            addressTV.setText(m.getSnippet());
            return infoView;
        }

        @Override
        public View getInfoWindow(Marker marker)
        {
            return null;
        }
    }

    /**
     * Returns one map per geocoded row with the address, the LatLng and the original row; a null
     * result means a network failure.
     */
    private class GeocodeAsyncTask extends AsyncTask<Void,Void,List<Map<String,Object>>>
    {
        private String readStream(InputStream in) throws IOException
        {
            StringBuilder sb = new StringBuilder();
            // Lines are concatenated without separators, which still gives parseable JSON.
            BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
            String l;
            while ((l = r.readLine()) != null)
            {
                sb.append(l);
            }
            in.close();
            return sb.toString();
        }

        @Override
        protected List<Map<String,Object>> doInBackground(Void... params)
        {
            List<Map<String,Object>> addresses = new ArrayList<>();
            // Runs on a background thread, reading the list the map callback filled before
            // execute.
            for (Map<String,String> d : addressesToGeocode)
            {
                try
                {
                    String address = d.get("address");
                    // The address is URL-encoded as UTF-8 so that spaces and punctuation survive
                    // in the query.
                    URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" +
                            URLEncoder.encode(address, "utf-8") + "&sensor=false");
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    try
                    {
                        // get the JSON response from Google
                        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        String resp = readStream(in);
                        JSONObject jobj = new JSONObject(resp);
                        JSONArray results = jobj.getJSONArray("results");
                        // Only the first result is used; an empty result list leaves that row
                        // without a marker.
                        if(results != null && results.length() != 0) {
                            JSONObject latLng = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
                            Map<String,Object> location = new HashMap<>();
                            location.put("address", address);
                            location.put("coordinate", new LatLng(latLng.getDouble("lat"), latLng.getDouble("lng")));
                            location.put("busRoute", d);

                            addresses.add(location);
                        }
                    }
                    catch (JSONException e)
                    {
                        // A malformed or missing JSON field skips only this row, and the loop
                        // continues.
                        e.printStackTrace();
                    }
                    finally
                    {
                        urlConnection.disconnect();
                    }
                }
                catch (IOException e)
                {
                    // Any IOException ends the whole batch with null, and rows geocoded earlier
                    // are dropped as well.
                    e.printStackTrace();
                    return null;
                }
            }
            return addresses; 
        }

        @Override
        protected void onPostExecute(List<Map<String,Object>> addresses)
        {
            // Null from doInBackground signals the network failure, which gets a dialog instead of
            // markers.
            if (addresses == null)
            {
                PLUtil.getAlertDialogBuilder(AccountBusRoutes.this).
                        setMessage("Error retrieving address coordinates from Google. " +
                        "Rebooting your device may solve the issue.").
                        setPositiveButton(R.string.ok, null).
                        show();
            }
            else
            {
                // Runs on the UI thread, so markers can be added to the map directly.
                for(Map<String,Object> info : addresses) {
                    Marker m = map.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locmark_blank_red))
                                    .snippet((String) info.get("address"))
                                    .position((LatLng) info.get("coordinate"))
                    );
                    markers.add(m);
                    // The row was stored as Object in the result map, so it is cast back to a
                    // String-to-String map before being linked to its marker.
                    markerBusRouteMap.put(m, PLUtil.typeSafeCast((Map<?,?>) info.get("busRoute"), String.class, String.class, PLUtil.TypeCheck.FIRST));
                }

                // Fits the camera to all markers, both the ones placed earlier and the geocoded
                // ones, once the map view is available.
                View  v = supportMapFragment.getView();
                if (v != null) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            PLUtil.zoomMapToFitMarkers(supportMapFragment, markers);
                        }
                    });
                }
            }
        }
    }
}
