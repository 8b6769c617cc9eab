/*
 * Scans for Bluetooth LE MIDI devices and reports each new address once per scan to a connect
 * callback. Callers go through authorize or authorizeAndSetup, which check Bluetooth, location and
 * runtime permissions and ask the user for whatever is missing. setup and startScan then start a
 * filtered, low-latency scan that stops itself after a timeout. Alongside the scan,
 * connectBondedDevices adds devices that are already open in the MIDI service or connected over
 * GATT. Found devices live in two concurrent maps keyed by address, and these are cleared at each
 * new scan; timers run on a main-looper handler, and the constructor registers a BleStateReceiver
 * for adapter and location changes.
 */
package renrevel.library.midiconnector;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BleScanner implements IBle
{
    /**
     * Raw weak reference to the application context; connectBondedDevices casts what it holds back
     * to Context and does nothing once it is cleared.
     */
    public final WeakReference appContextRef;

    /**
     * Set by ensureReadyToScan; handleAuthorizeResult and BleStateReceiver reuse this activity to
     * resume setup after a permission grant or when Bluetooth or location comes back on.
     */
    public WeakReference<Activity> activityRef;
    /** A disabled scanner is not restarted when a device goes away (DeviceListener.rescan). */
    public boolean disabled = false;
    public final BluetoothAdapter bluetoothAdapter;
    public final BluetoothManager bluetoothManager;
    public final Handler handler;
    public final MidiManager midiManager;
    /**
     * Devices found since the last scan start, keyed by address; presence here is what makes
     * onDeviceFound report an address only once.
     */
    public final ConcurrentHashMap<String, BluetoothDevice> devicesByAddress = new ConcurrentHashMap<>();
    /**
     * Name reported for each address in devicesByAddress; both maps are filled together in
     * onDeviceFound and cleared together when a scan starts.
     */
    public final ConcurrentHashMap<String, String> deviceNames = new ConcurrentHashMap<>();
    /**
     * Set true when a scan is started and false by stopScanDevice or the timeout task; startScan
     * and stopScan read it to skip redundant calls.
     */
    public volatile boolean scanning = false;
    /**
     * Timeout runnable of the latest scan, kept so that a new scan or stopScanDevice can cancel it
     * before it fires.
     */
    public Runnable scanTimeoutTask = null;
    /**
     * Last known location-provider state; BleStateReceiver compares against it so that it only
     * acts when the state actually flips.
     */
    public boolean locationEnabled = false;
    /**
     * Held weakly, so a listener that nothing else references stops receiving scan-status changes
     * once it is collected.
     */
    public WeakReference<IBleScanStatusCallback> scanStatusRef = null;
    public IConnectCallback connectCallback = null;
    public ILogCallback logCallback = null;
    /**
     * One callback instance for the scanner's whole life, so stopScanDevice can stop exactly the
     * scan that startScanDevice2 registered.
     */
    public final BleScanCallback scanCallback = new BleScanCallback(this);

    /**
     * Throws UnsupportedOperationException when the device lacks the LE feature or has no adapter;
     * in that case the receiver is created but never registered.
     */
    public BleScanner(Context ctx) {
        final BleStateReceiver receiver = new BleStateReceiver(this);
        final PackageManager pm = ctx.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new UnsupportedOperationException("Bluetooth LE not supported on this device.");
        }
        bluetoothManager  = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            throw new UnsupportedOperationException("Bluetooth is not available.");
        }

        // Only the application context is kept, and only weakly, so the scanner does not hold any
        // activity.
        appContextRef = new WeakReference(((Context)ctx).getApplicationContext());
        midiManager = (MidiManager)((Context)ctx).getSystemService(Context.MIDI_SERVICE);
        // Delayed restarts, bonded-device checks and scan timeouts are all posted to this
        // main-looper handler.
        handler = new Handler(Looper.getMainLooper());
        locationEnabled = isLocationEnabled(ctx);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Location changes are watched only below Android 12 (S, API 31), matching hasAuthorized
        // and ensureReadyToScan, which only check location below API 31.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        ctx.getApplicationContext().registerReceiver(receiver, filter);
    }

    /**
     * Asks the user nothing. Returns true only when LE is supported and the adapter is on, plus:
     * below API 31, location is enabled and both location permissions are granted; from API 31,
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT are granted.
     */
    @Override
    public final boolean hasAuthorized(Context context) {
        if (!BleScanner.isBluetoothLeSupported(context)) {
            return false;
        }
        else {
            final android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                return false;
            } else {
                final BluetoothAdapter adapter = manager.getAdapter();
                if (adapter != null && adapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < 31 && !BleScanner.isLocationEnabled(context)) {
                        return false;
                    }
                    else {
                        if (Build.VERSION.SDK_INT < 31) {
                            return (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                        }
                        else {
                            return (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) && (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
                        }
                    }
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Returns true only for request code 2845, the code ensureReadyToScan requests with, and only
     * when every grant result is 0 (PERMISSION_GRANTED). It then reruns authorizeAndSetup on the
     * stored activity, which starts scanning if nothing else is missing. An empty grant array also
     * yields true, because the loop never clears result; any other request code yields false.
     */
    @Override
    public final Boolean handleAuthorizeResult(int requestCode, String[] permissionsArray, int[] grantResultsArray) {
        Boolean result = false;

        switch(requestCode) {
            case 2845:
                result = true;

                for (int item : grantResultsArray) {
                    if (item != 0) {
                        result = false;
                    }
                }

                if (result) {
                    authorizeAndSetup((Activity) activityRef.get());
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Same grant check as handleAuthorizeResult, but it only reports the outcome and never resumes
     * setup.
     */
    @Override
    public final Boolean handleAuthorizeResult2(int requestCode, String[] permissionsArray, int[] grantResultsArray) {
        Boolean result = false;
        switch(requestCode) {
            case 2845:
                result = true;

                for (int item : grantResultsArray) {
                    if (item != 0) {
                        result = false;
                    }
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Runs the readiness checks and any prompts they raise but drops the boolean result, so no
     * scan starts from here.
     */
    @Override
    public final void authorize(Activity acitivty) {
        ensureReadyToScan(acitivty);
    }

    /**
     * Scans only when ensureReadyToScan finds nothing missing. After the user answers a prompt, a
     * later permission result or adapter or location broadcast can call this again.
     */
    @Override
    public final void authorizeAndSetup(Activity activity) {
        if (ensureReadyToScan(activity)) {
            setup(activity.getApplicationContext());
        }
    }

    /**
     * Returns false without scanning when hasAuthorized fails. True only means startScan was
     * called: it may still return early, for example when a scan is already running.
     */
    @Override
    public final boolean setup(Context context) {
        if (!hasAuthorized(context)) {
            return false;
        }
        startScan(context);
        return true;
    }

    /**
     * Ignored while a scan is running, so repeated calls never restart or extend the current scan.
     */
    @Override
    public final void startScan(Context context) {
        if (logCallback != null) {
            logCallback.onLog("MidiConnector startScan isScanning=" +  isScanning());
        }

        if (!hasAuthorized(context)) {
            return;
        }

        if (scanning)
        {
            return;
        }

        // 30000 ms: the scan stops itself after 30 seconds, and bonded devices are checked 1.5
        // seconds in.
        startScanDevice2(30000);

    }

    @Override
    public final void stopScan() {
        if (logCallback != null) {
            logCallback.onLog("MidiConnector stopScan isScanning=" +  isScanning());
        }
        if (scanning)
        {
            stopScanDevice();
        }
    }

    @Override
    public final boolean isScanning() {
        return scanning;
    }

    /**
     * This setter and the next two have no effect in this scanner; their arguments are ignored.
     */
    @Override
    public final void setAllowMultipleConnections(boolean allow) {
        ;
    }

    @Override
    public final void setAutoConnect(boolean autoConnect) {
        ;
    }

    @Override
    public final void setConnectTimeout(int timeout) {
        ;
    }

    /**
     * Replaces any earlier listener, so only the most recent one is notified.
     */
    @Override
    public final void setScanStatusListener(IBleScanStatusCallback callback) {
        scanStatusRef = new WeakReference<>(callback);
    }

    /**
     * Starts a filtered scan that lasts timeout milliseconds. If a scan is already running, it
     * stops that scan and retries 1.5 s later. With a timeout of 0 or less, no timer is set: the
     * scan runs until stopScanDevice, and bonded devices are checked at once instead of after 1.5
     * s.
     */
    public final void startScanDevice2(int timeout) {
        if (scanning) {
            if (logCallback != null) {
                logCallback.onLog("MidiConnector startScanDevice isScanning = true, call stopScanDevice");
            }
            stopScanDevice();
            // Example with timeout 30000: the old scan stops now; at 1.5 s the new scan starts and
            // bonded devices are checked; the new scan checks them again at 3 s and times out at
            // 31.5 s.
            handler.postDelayed(() -> {
                startScanDevice2(timeout);
                connectBondedDevices();
            }, 1500L);
            return;
        }

        if (logCallback != null) {
            logCallback.onLog("MidiConnector startScanDevice(" + timeout + ")");
        }

        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner gives null while the adapter is off; the method then leaves
        // scanning false and notifies no listener.
        if (bluetoothLeScanner == null) {
            if (logCallback != null) {
                logCallback.onLog("MidiConnector startScanDevice bluetoothLeScanner == null");
            }
            return;
        }

        // Clearing both maps means every device, including those seen in earlier scans, is
        // reported again through onDiscoverBle.
        devicesByAddress.clear();
        deviceNames.clear();
        // Without a timeout, no delayed bonded-device check is scheduled below, so it runs now.
        if (timeout <= 0) {
            connectBondedDevices();
        }

        ArrayList<ScanFilter> filterList = new ArrayList<>();

        // Only advertisements carrying one of these two service UUIDs are reported by the scan;
        // devices that advertise neither can still be added by connectBondedDevices.
        filterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700")).build());
        filterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")).build());

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        try {
            bluetoothLeScanner.startScan(filterList, settings, scanCallback);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();

            if (logCallback != null) {
                logCallback.onLog("MidiConnector startScanDevice SecurityException");
            }
        }

        scanning = true;
        if (scanStatusRef != null && scanStatusRef.get() != null) {
            ((IBleScanStatusCallback) scanStatusRef.get()).onScanStatusChange(scanning);
        }

        // Cancels a timeout still pending from an earlier scan so that it cannot end this one
        // early.
        if (scanTimeoutTask != null) {
            handler.removeCallbacks(scanTimeoutTask);
        }

        if (timeout > 0) {
            // Gives the scan 1.5 s before also reporting devices that are already open in the MIDI
            // service or connected.
            handler.postDelayed(() -> {
                if (logCallback != null) {
                    logCallback.onLog("MidiConnector startScanDevice getConnectedDevices");
                }
                connectBondedDevices();
            }, 1500L);

            Runnable runnable;
            // Kept in scanTimeoutTask so that a later scan or stopScanDevice can remove it from
            // the handler.
            handler.postDelayed(scanTimeoutTask = runnable = () -> {
                if (logCallback != null) {
                    logCallback.onLog("MidiConnector startScanDevice timeout, call stopScanDevice");
                }
                stopScanDevice();
                scanning = false;
                if (scanStatusRef != null && scanStatusRef.get() != null) {
                    ((IBleScanStatusCallback) scanStatusRef.get()).onScanStatusChange(scanning);
                }
            }, (long)timeout);
        }
    }

    /**
     * Can be called when no scan is running: it then only cancels the timeout and reports false
     * again. When the adapter has no LE scanner, it returns before touching scanning or the
     * timeout.
     */
    public final void stopScanDevice() {
        if (logCallback != null) {
            logCallback.onLog("MidiConnector BleConnector::stopScanDevice");
        }

        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            return;
        }

        if (scanning) {
            // A SecurityException from flushing or stopping is ignored, so the timeout and flag
            // below are still reset.
            try {
                bluetoothLeScanner.flushPendingScanResults(scanCallback);
                bluetoothLeScanner.stopScan(scanCallback);
            }
            catch (SecurityException ignored) {
            }
        }

        // Nulled after removal so that startScanDevice2 does not try to cancel a task that is
        // already gone.
        if (scanTimeoutTask != null) {
            handler.removeCallbacks(scanTimeoutTask);
            scanTimeoutTask = null;
        }

        scanning = false;
        if (scanStatusRef != null && scanStatusRef.get() != null) {
            ((IBleScanStatusCallback) scanStatusRef.get()).onScanStatusChange(scanning);
        }
    }

    /**
     * Reports two kinds of devices through onDeviceFound: Bluetooth entries already open in the
     * MIDI service, and bonded devices that are connected either by getConnectionStateByAddress or
     * over GATT. It does nothing unless hasAuthorized passes for the stored application context.
     * onDeviceFound drops duplicates, so a device found by both loops, or already found by the
     * scan, is reported once.
     */
    public final void connectBondedDevices() {
        if (bluetoothAdapter == null || appContextRef == null || appContextRef.get() == null || !hasAuthorized((Context) appContextRef.get())) {
            return;
        }

        try {
            if (midiManager == null) {
                return;
            }

            MidiDeviceInfo[] deviceInfos = midiManager.getDevices();
            if (deviceInfos == null) {
                return;
            }

            for (MidiDeviceInfo deviceInfo : deviceInfos) {
                if (deviceInfo != null) {
                    if (deviceInfo != null && deviceInfo.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
                        // Bluetooth MIDI entries carry their BluetoothDevice under this property
                        // key.
                        BluetoothDevice device = deviceInfo.getProperties().getParcelable("bluetooth_device");
                        if (device != null) {
                            if (logCallback != null) {
                                logCallback.onLog("MidiConnector connected ble device: name: " + device.getName() + " address:" + device.getAddress() + " bondState:" + device.getBondState() + " type: " + device.getType());
                            }
                            onDeviceFound(device, device.getName());
                        }
                    }
                }
            }

            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            if (devices == null) {
                return;
            }

            for (BluetoothDevice device : devices) {
                if (device == null) {
                    continue;
                }

                // STATE_CONNECTED when the device is open in the MIDI service; otherwise the GATT
                // state of a device from the current scan, or disconnected.
                int connectionState = getConnectionStateByAddress(device.getAddress());
                boolean connected = connectionState == BluetoothProfile.STATE_CONNECTED;

                // Devices not yet connected as MIDI devices are checked for a GATT connection
                if (!connected) {
                    if (bluetoothManager == null) {
                        continue;
                    }

                    // A failing GATT query leaves the device counted as not connected and moves on
                    // to the next bonded device.
                    try {
                        connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                            connected = true;
                        }
                    }
                    catch (Exception ignored) {
                    }
                }

                if (connected) {
                    if (logCallback != null) {
                        logCallback.onLog("MidiConnector connected ble device: name: " + device.getName() + " address:" + device.getAddress() + " bondState:" + device.getBondState() + " type: " + device.getType());
                    }
                    onDeviceFound(device, device.getName());
                }
            }

        }
        catch (SecurityException e) {
            // A SecurityException anywhere ends the whole pass; devices reported before it stay
            // reported.
            e.printStackTrace();
        }
    }

    /**
     * Reports an address only the first time it is seen since the maps were last cleared; later
     * results for the same address change nothing, even if the name differs. Any exception, such
     * as one from a null device, is printed and swallowed.
     */
    public final void onDeviceFound(BluetoothDevice device, String name) {
        try {
            String address = device.getAddress();

            if (!devicesByAddress.containsKey(address)) {
                if (logCallback != null) {
                    logCallback.onLog("MidiConnector onFindDevice address=" + address + ", name=" + name);
                }
                devicesByAddress.put(address, device);
                deviceNames.put(address, name);
                if (connectCallback != null) {
                    connectCallback.onDiscoverBle(address, name);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns STATE_CONNECTED when the address belongs to a Bluetooth entry in the MIDI service.
     * Otherwise, if the current scan found the address, it returns that device's GATT connection
     * state; otherwise STATE_DISCONNECTED. Example: a bonded device that is open in the MIDI
     * service gives STATE_CONNECTED with no GATT query.
     */
    public final int getConnectionStateByAddress(String address) {
        if (midiManager == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        else {
            for (MidiDeviceInfo info : midiManager.getDevices()) {
                if (info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
                    BluetoothDevice device2 = (BluetoothDevice) info.getProperties().getParcelable("bluetooth_device");
                    if (device2 != null && Objects.equals(address, device2.getAddress())) {
                        return BluetoothProfile.STATE_CONNECTED;
                    }
                }
            }

            // Only devices from the current scan get a GATT query; any other address falls through
            // to STATE_DISCONNECTED.
            for (Object o : devicesByAddress.entrySet()) {
                Map.Entry<String,BluetoothDevice> entry = (Map.Entry) o;
                if (Objects.equals(address, entry.getKey())) {
                    try {
                        return ((BluetoothManager) bluetoothManager).getConnectionState(entry.getValue(), BluetoothProfile.GATT);
                    }
                    catch (SecurityException e) {
                        // Without the needed permission, the GATT query throws and the device
                        // counts as disconnected.
                        return BluetoothProfile.STATE_DISCONNECTED;
                    }
                }
            }
            return BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    /**
     * Checks, in order: LE support; Bluetooth permissions from API 31; adapter present and on;
     * then, below API 31, location on and location permissions. At the first gap it opens the
     * matching system prompt and returns false; true means a scan can start now. Example: on API
     * 30 with Bluetooth on but location off, it opens location settings and returns false, and
     * BleStateReceiver calls authorizeAndSetup once location turns on. The activity is stored even
     * when the method returns false.
     */
    public final boolean ensureReadyToScan(Activity activity) {
        activityRef = new WeakReference<>(activity);

        if (!BleScanner.isBluetoothLeSupported(activity)) {
            return false;
        }
        else {
            if (Build.VERSION.SDK_INT < 31 || (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) && (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    // A missing BluetoothManager is handled like a disabled adapter.
                    BleScanner.requestBluetoothEnable((Context) activity);
                    return false;
                }
                else {
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        BleScanner.requestBluetoothEnable((Context) activity);
                        return false;
                    }
                    else {
                        if (Build.VERSION.SDK_INT < 31 && !BleScanner.isLocationEnabled((Context) activity)) {
                            BleScanner.requestLocationSettings((Context) activity);
                            return false;
                        }
                        else {
                            if (Build.VERSION.SDK_INT < 31 && (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                            {
                                String[] permissions = new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }; // Request location permissions
                                // Requested on the UI thread with code 2845, which both
                                // handleAuthorizeResult methods recognize.
                                activity.runOnUiThread(() -> {
                                    activity.requestPermissions(permissions, 2845);
                                });
                                return false;
                            }
                            return true;
                        }
                    }
                }
            }
            else {
                String[] permissions = new String[]{ Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }; // Request bluetooth scan and connect permissions
                // Same request code 2845, so the grant result comes back through
                // handleAuthorizeResult.
                activity.runOnUiThread(() -> {
                    activity.requestPermissions(permissions, 2845);
                });
                return false;
            }
        }
    }

    /**
     * Location counts as on when either the network or the GPS provider is enabled; without a
     * LocationManager it counts as off.
     */
    public static boolean isLocationEnabled(Context ctx) {
        LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        else {
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            return network || gps;
        }
    }

    /**
     * Any exception, including one from a null BluetoothManager, yields false instead of
     * propagating.
     */
    public static boolean isBluetoothLeSupported(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return false;
            }
            else {
                BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                return bm.getAdapter() != null;
            }
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * True when there is an adapter and it is on.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm != null && bm.getAdapter() != null && bm.getAdapter().isEnabled();
    }

    /**
     * From an activity, the system Bluetooth-enable request is started for a result with code 2846
     * on the UI thread; from any other context it is started as a plain activity. A
     * SecurityException is swallowed.
     */
    public static void requestBluetoothEnable(Context context) {
        try {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> {
                    ((Activity) context).startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 2846);
                });
            }
            else {
                context.startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
            }
        }
        catch (SecurityException ignored) {
        }
    }

    /**
     * Same pattern as requestBluetoothEnable, using code 2847 and the location source settings
     * screen, but exceptions here are not caught.
     */
    public static void requestLocationSettings(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                ((Activity) context).startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 2847);
            });
        }
        else {
            context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        }
    }

    public final void setLogCallback(ILogCallback logCallback) {
        this.logCallback = logCallback;
    }

    /**
     * onDeviceFound reports discoveries through this forwarder, which posts them to its owner's
     * handler.
     */
    public final void setConnectCallback(ConnectCallbackForwarder callback) {
        this.connectCallback = callback;
    }
}
