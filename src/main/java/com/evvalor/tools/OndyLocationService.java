/*
 * Tracks the device location through one shared instance. With USE_ONDY_LOCATION_SERVICE false, as
 * set, the constructor caches the last known fix and fills a providers array indexed by SOURCE_*
 * rank, and open() and close() start and stop GPS and network updates. Each fix or provider change
 * passes through intListener, which raises best_accuracy_now and forwards to extListener only
 * fixes from the current best source. The other branch registers a Wi-Fi broadcast receiver and a
 * cell-location listener that mostly log, and it sends CDMA base-station positions straight to
 * extListener.
 */
package com.evvalor.tools;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

public class OndyLocationService {

    public interface ExternalLocationListener {
        void OnLocationChanged(Location newLocation, int source);
    }

    public interface InternalLocationListener {
        void OnLocationChanged(Location newLocation, int source);
    }

    /**
     * The ranks double as indexes into providers and as a quality order. A higher value wins in
     * intListener, and calcBestAccuracy walks down from the current best.
     */
    public static final int SOURCE_OFFLINE = 0;
    public static final int SOURCE_OLD = 1;
    public static final int SOURCE_GSM = 2;
    public static final int SOURCE_WIFI = 3;
    public static final int SOURCE_NET = 4;
    public static final int SOURCE_GPS = 5;

    /**
     * Chooses, in the constructor, open() and close(), between the LocationManager branch (false)
     * and the Wi-Fi and cell branch (true).
     */
    public static final boolean USE_ONDY_LOCATION_SERVICE = false;

    private LocationManager mLocMgr;
    /**
     * Six slots, one per SOURCE_* value. initAndroidProvider fills only OLD, NET and GPS; the
     * other slots stay null and calcBestAccuracy steps past them.
     */
    private LocProvider providers[] = new LocProvider[6];
    private static OndyLocationService instance;
    /**
     * Static SOURCE_* rank of the best source heard so far. It starts at SOURCE_OFFLINE (0), rises
     * only in intListener and falls only in calcBestAccuracy.
     */
    private static int best_accuracy_now;

    private Location myLocation = null;
    private ExternalLocationListener extListener = null;
    private InternalLocationListener intListener = null;

    private boolean wifiIsProcessing = false;
    private PhoneStateListener mPhoneLocationListener;

    private BroadcastReceiver wifiBroadcastReceiver;

    private Context context;

    /**
     * Reached only through getInstance. In the Android branch mLocMgr must be set by
     * initAndroidProvider before getLastLocation uses it.
     */
    private OndyLocationService(Context context) {
        this.context = context;
        if(USE_ONDY_LOCATION_SERVICE) {
            initOndyProvider();
        }else{
            initAndroidProvider(this.context);
            getLastLocation();
        }
    }

    /**
     * Builds the one instance on the first call, and synchronized means two threads cannot both
     * see null. Later calls ignore their context argument, and the stored context is the
     * application context, not the caller's Activity.
     */
    public static synchronized OndyLocationService getInstance(Context context) {
        if (instance == null) {
            instance = new OndyLocationService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Starts updates for the chosen branch; pair each call with close().
     */
    public void open() {
        if(USE_ONDY_LOCATION_SERVICE){
            openOndyProvider();
        }else{
            openAndroidProvider();
        }
    }

    public void close(){
        if(USE_ONDY_LOCATION_SERVICE){
            closeOndyProvider();
        }else{
            closeAndroidProvider();
        }
    }

    private void getLastLocation(){
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // With enabledOnly true, getBestProvider returns null when no enabled provider fits the
        // coarse, low-power criteria. GPS is then tried anyway, and getLastKnownLocation can still
        // give null, leaving myLocation null until a fix arrives.
        String provider = mLocMgr.getBestProvider(criteria, true);
        if(provider == null) {
            provider = LocationManager.GPS_PROVIDER;
        }
        myLocation = mLocMgr.getLastKnownLocation(provider);
    }

    private void checkPermissions(PermissionCallback callback, Activity activity){
        // Requests fine and coarse location only when neither is granted. Otherwise it runs the
        // callback at once with the provider name the callback holds.
        if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
         && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(
                activity,
                new String[]{
                   Manifest.permission.ACCESS_FINE_LOCATION,
                   Manifest.permission.ACCESS_COARSE_LOCATION,
                },
                REQUEST_CODE_PERMISSION
            );
        }else {
            callback.run(callback.getProvider());
        }
    }

    public Location getMyLocation(){
        return myLocation;
    }

    /**
     * Returns the SOURCE_* rank of the best source, not a distance in metres.
     */
    public int getAccuracy() {
        return best_accuracy_now;
    }

    public void setListener(ExternalLocationListener extListener){
        this.extListener = extListener;
    }

    public static double distance(Location loc1, Location loc2){
        float res[] = new float[3];

        // distanceBetween writes metres into res[0], and the later slots get bearings. For
        // example, two points 0.01 degrees of latitude apart give about 1112 m. Both locations
        // must be non-null.
        Location.distanceBetween(
                loc1.getLatitude(), loc1.getLongitude(),
                loc2.getLatitude(), loc2.getLongitude(),
                res
        );
        Log.i("+++", "DIST:"
                +"Lat1:"+loc1.getLatitude()
                +" Lon1:"+loc1.getLongitude()
                +" Lat2:"+loc2.getLatitude()
                +" Lon2:"+loc2.getLongitude()
                +" res="+res[0]+" m"
        );

        return res[0];
    }

    /**
     * Builds a bare Location holding only coordinates, for use with distance(); the provider name
     * is only a label.
     */
    public static Location valueOf(double latitude, double longitude){
        Location loc = new Location("dummyprovider");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    /**
     * Holds the source rank and the on flag that calcBestAccuracy reads. Its callbacks do nothing,
     * so subclasses override the ones they need.
     */
    private class LocProvider implements LocationListener{
        public boolean isOn = false;
        protected int id;

        public LocProvider(int id){
            this.id = id;
        }

        @Override public void onLocationChanged(Location location) { }
        @Override public void onStatusChanged(String s, int i, Bundle bundle) {  }
        @Override public void onProviderEnabled(String s) { }
        @Override public void onProviderDisabled(String s) { }
    }

    public class OldLocationListener extends LocProvider {
        /**
         * Marked on from the start. When GPS and network are both off, calcBestAccuracy therefore
         * stops at SOURCE_OLD rather than at 0.
         */
        public OldLocationListener(int id){ super(id); isOn = true; }
    }

    public class AndroidLocationListener extends LocProvider {
        /**
         * Registered with LocationManager as the network listener (SOURCE_NET) or the GPS listener
         * (SOURCE_GPS).
         */
        public AndroidLocationListener(int id){ super(id); }

        @Override
        public void onLocationChanged(Location location) {
            // Every fix replaces myLocation whatever its source; only intListener decides whether
            // extListener hears of it. A fix also shows that its provider is on.
            myLocation = location;
            this.isOn = true;
            if(intListener != null){
                intListener.OnLocationChanged(myLocation, id);
            }
            Log.i("+++", "myLocation Comes mode="+id);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i("+++", "Location provider:"+provider+" Status:"+status);
        }
        @Override
        public void onProviderEnabled(String provider) {
            Log.i("+++", "Location provider ON:"+provider);
            this.isOn = true;
            if(intListener != null) {
                // Enabling a provider brings no fix of its own, so the last known location is
                // reused. It can still be null, and null is forwarded as it is.
                if(myLocation == null){
                    getLastLocation();
                }
                intListener.OnLocationChanged(myLocation, id);
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
            Log.i("+++", "Location provider OFF:" + provider);
            this.isOn = false;
            // Disabling this provider may lower best_accuracy_now. The stored myLocation is then
            // sent under the new best rank, which equals best_accuracy_now, so intListener passes
            // it on to extListener.
            int bestMode = calcBestAccuracy();
            Log.i("+++", "Now best provider is" + bestMode);
            if(intListener != null) {
                intListener.OnLocationChanged(myLocation, bestMode);
            }
        }
    }


    private void initAndroidProvider(Context context){
        mLocMgr = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        // Every update in the Android branch passes through here. A source ranked above the
        // current best takes over, and only fixes from the current best reach extListener. For
        // example, with the best at GPS (5), a network fix (4) updates myLocation but is not
        // forwarded. Once GPS is disabled and the network listener is on, the best drops to 4 and
        // network fixes pass.
        intListener = new InternalLocationListener() {
            @Override
            public void OnLocationChanged(Location newLocation, int source) {
                if(source > best_accuracy_now){ best_accuracy_now = source; }
                if(source == best_accuracy_now && extListener != null) {
                    extListener.OnLocationChanged(newLocation, source);
                }
            }
        };

        providers[SOURCE_OFFLINE] = null;
        providers[SOURCE_OLD] = new OldLocationListener(SOURCE_OLD);
        providers[SOURCE_GSM] = null;
        providers[SOURCE_WIFI] = null;
        providers[SOURCE_NET] = new AndroidLocationListener(SOURCE_NET);
        providers[SOURCE_GPS] = new AndroidLocationListener(SOURCE_GPS);
    }

    private void openAndroidProvider(){
        // GPS updates come at most every 1000 ms and after 10 m of movement, network updates every
        // 1000 ms and after 100 m. Both calls need location permission at run time.
        mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10f, providers[SOURCE_GPS]);
        mLocMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100f, providers[SOURCE_NET]);
    }

    /**
     * Walks best_accuracy_now down past null slots and providers that are off until it finds one
     * that is on, and never raises it. For example, from 5 with GPS off and network on, it returns
     * 4.
     */
    private int calcBestAccuracy(){
        while(providers[best_accuracy_now] == null || !providers[best_accuracy_now].isOn){
            // Slot 0 is null, so without this stop the loop would index -1.
            if(best_accuracy_now <= 0){
                best_accuracy_now = 0;
                break;
            }
            best_accuracy_now--;
        }
        return best_accuracy_now;
    }


    private void closeAndroidProvider(){
        // Removes both registrations made in open(); best_accuracy_now and myLocation keep their
        // values.
        if(providers[SOURCE_GPS] != null){
            mLocMgr.removeUpdates(providers[SOURCE_GPS]);
        }
        if(providers[SOURCE_NET] != null){
            mLocMgr.removeUpdates(providers[SOURCE_NET]);
        }
    }

    private void initOndyProvider(){
        // Wi-Fi state and supplicant broadcasts that arrive through the filter in openOndyProvider
        // lead to doWiFiStuff.
        wifiBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                if (
                        action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                        || action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                        || action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                        || action.equals(WifiManager.EXTRA_NEW_STATE)
                        || action.equals(WifiManager.EXTRA_SUPPLICANT_CONNECTED)
                ) {
                    doWiFiStuff();
                }
            }
        };
        // Sends cell changes to doGsmStuff. The listener only takes effect once openOndyProvider
        // registers it for LISTEN_CELL_LOCATION.
        mPhoneLocationListener = new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(CellLocation location){
                super.onCellLocationChanged(location);
                doGsmStuff(location);
            }
        };
    }

    private void openOndyProvider(){

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(
                wifiBroadcastReceiver,
                intentFilter
        );

        // The broadcasts report only later changes, so a connection that is already up at open
        // time is handled at once.
        if (ifWifiConnected(context)) {
            doWiFiStuff();
        }

        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(
                        mPhoneLocationListener,
                        PhoneStateListener.LISTEN_CELL_LOCATION
                );
    }

    private void closeOndyProvider(){
        // Undoes openOndyProvider. unregisterReceiver throws IllegalArgumentException if the
        // receiver was never registered through open().
        context.unregisterReceiver(wifiBroadcastReceiver);
        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(
                        null,
                        PhoneStateListener.LISTEN_NONE
                );
    }

    /**
     * True when Wi-Fi is enabled and the connection info has an SSID. Any exception, such as from
     * a null WifiManager, gives false.
     */
    public static boolean ifWifiConnected(Context ctx) {
        try {
            final WifiManager wifiManager = (WifiManager)
                    ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (
                    wifiManager.isWifiEnabled()
                            &&
                            (wInfo.getSSID() != null)
                ) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }


    private void doWiFiStuff(){
        // wifiIsProcessing is set here and cleared nowhere in this class, so the lookup and log
        // run once per instance.
        if (!wifiIsProcessing) {
            wifiIsProcessing = true;

            final WifiManager wifiManager = (WifiManager)
                    context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();

            // getConnectionInfo may return null, and then MAC is null.
            String MAC = wInfo == null ? null : wInfo.getMacAddress();
            Log.i("+++", "Wifi MAC:"+MAC);
        }
    }

    private void doGsmStuff(CellLocation location){
        if(location instanceof GsmCellLocation){
            GsmCellLocation gcl = (GsmCellLocation)location;
            // Cid and Lac both -1 mean the cell is unknown; this is logged as GSM off and nothing
            // is reported.
            if(gcl.getCid() == -1 && gcl.getLac() == -1){
                Log.i("+++", "GSM is OFF");
                return;
            }
            Log.i("+++", "GsmCellLocation full:" + gcl.toString());
            Log.i("+++", "Cid:" + gcl.getCid());
            Log.i("+++", "Lac:" + gcl.getLac());
        }else if(location instanceof CdmaCellLocation){
            CdmaCellLocation cdmacl = (CdmaCellLocation)location;
            Log.i("+++", "CdmaCellLocation full:" + cdmacl.toString());
            Log.i("+++", "BaseStationId:" + cdmacl.getBaseStationId());
            Log.i("+++", "BaseStationLatitude:" + cdmacl.getBaseStationLatitude());
            Log.i("+++", "BaseStationLongitude:" + cdmacl.getBaseStationLongitude());
            Log.i("+++", "NetworkId:" + cdmacl.getNetworkId());
            Log.i("+++", "SystemId:" + cdmacl.getSystemId());

            // Only the CDMA branch reports a location. It goes straight to extListener as
            // SOURCE_GSM, bypassing the best_accuracy_now ranking.
            if(extListener != null){
                Location l = new Location("GSM-CDMA");
                // The base station gives quarter arc-seconds; 14400 of them make a degree.
                l.setLatitude(cdmacl.getBaseStationLatitude() / 14400.0);
                l.setLongitude(cdmacl.getBaseStationLongitude() / 14400.0);
                extListener.OnLocationChanged(l, SOURCE_GSM);
            }
        }else {
            Log.i("+++", "Unknown GSM cell type: "+location.getClass().getName()+" full:"+location.toString());
        }
    }

    /**
     * Pairs a provider name with the action to run once permission is present; checkPermissions
     * passes the stored name back into run.
     */
    private abstract static class PermissionCallback{
        private String mProvider;
        PermissionCallback(String provider) {
            mProvider = provider;
        }
        abstract void run(String provider);
        public String getProvider() {
            return mProvider;
        }
    }


    private static final int REQUEST_CODE_PERMISSION = 12456;
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    }

}
