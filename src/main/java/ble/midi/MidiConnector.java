/*
 * startScanning prefers the BluetoothLeScanner, with one service filter per listed UUID, and falls
 * back to the adapter's older startLeScan. Either way, a started scan sets active, tells
 * connectionListener, queues ConnectedDevicesTask, and arms stopTask on the main-thread handler.
 * stopScanning and the timer both end in stopTask, while stop only halts the system scan. Links go
 * through the GattRegistry, and refreshState reconciles them with the adapter.
 */
package ble.midi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import connection.ConnectionListener;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import renrevel.library.midiconnector.DeviceDiscoverer;
import renrevel.library.midiconnector.R;

/**
 * The BLE-MIDI central of the legacy stack. It scans for devices that advertise a MIDI service
 * (R.array.uuidListForService) and hands them to the discoverer, and connects them over GATT
 * through its registry. A scan ends after 30 s or on stopScanning.
 */
public final class MidiConnector {
    public final Context context;
    public final GattRegistry registry;
    public DeviceDiscoverer deviceDiscoverer;
    /** Hears scan starts and stops; BleMidiConnector sets it. */
    public Function1<? super Boolean, Unit> onScanStatus = scanning -> Unit.INSTANCE;
    /**
     * The lambda reads onScanStatus each time it runs, so a handler assigned later still receives
     * every state.
     */
    public ConnectionListener connectionListener = scanning -> onScanStatus.invoke(scanning);
    /** True while scanning. */
    public boolean active;
    public final BluetoothAdapter adapter;
    /**
     * Because this handler uses the main looper, ConnectedDevicesTask and the 30-second stop run
     * on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ScanResultCallback scanCallback = new ScanResultCallback(this);
    public final LegacyScanCallback legacyScanCallback = new LegacyScanCallback(this);
    public final ConnectionStopTask stopTask = new ConnectionStopTask(this);
    /** The scanner of the running scan, or null when the adapter's old LE scan runs instead. */
    public BluetoothLeScanner leScanner;

    public MidiConnector(Context context) {
        this.context = context;
        this.registry = new GattRegistry(context);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no BluetoothManager the adapter is null, and startScanning, connectDevice and stop
        // then do nothing.
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    public boolean getScanning() {
        return active;
    }

    /**
     * Starts a 30 s scan; devices that the system already lists as connected are reported first.
     */
    public void startScanning() {
        // A call while already scanning is ignored, so at most one stop timer is ever pending.
        if (adapter == null || active) return;
        String[] services = context.getResources().getStringArray(R.array.uuidListForService);
        try {
            // leScanner is reassigned on each start. A null value both selects the old adapter
            // scan here and tells stop which scan to halt.
            leScanner = adapter.getBluetoothLeScanner();
            if (leScanner != null) {
                List<ScanFilter> filters = new ArrayList<>();
                for (String service : services) {
                    // Every listed service must be a valid UUID string, because
                    // ParcelUuid.fromString rejects anything else.
                    filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(service)).build());
                }
                leScanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            } else {
                UUID[] uuids = new UUID[services.length];
                for (int i = 0; i < services.length; ++i) uuids[i] = UUID.fromString(services[i]);
                // If the old scan fails to start, the method returns with active still false, no
                // listener call and no timer.
                if (!adapter.startLeScan(uuids, legacyScanCallback)) return;
            }
        } catch (SecurityException e) {
            // A missing permission leaves everything as it was, exactly like a failed start.
            return;
        }
        // active is set before the listener runs, so a listener that calls getScanning sees true.
        active = true;
        if (connectionListener != null) connectionListener.onStateChanged(true);
        // Posted rather than run directly, so already-connected devices are reported after this
        // method returns.
        handler.post(new ConnectedDevicesTask(this));
        // 30000 ms is the 30-second limit on a scan.
        handler.postDelayed(stopTask, 30000L);
    }

    public void stopScanning() {
        // The pending timer is removed first, so stopTask does not run a second time when the
        // timer would have fired.
        handler.removeCallbacks(stopTask);
        stopTask.run();
    }

    /** Stops the running system scan; ConnectionStopTask clears active and tells the listener. */
    public void stop() {
        try {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            } else if (adapter != null) {
                adapter.stopLeScan(legacyScanCallback);
            }
        } catch (SecurityException ignored) {
        }
    }

    public void connectDevice(String address) {
        if (adapter == null) return;
        try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, and then
            // no connection is attempted.
            registry.connect(adapter.getRemoteDevice(address));
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    /**
     * Brings the links and the scan status in line with the adapter: with Bluetooth off every link
     * is dropped, and the listener hears the current scan state again.
     */
    public void refreshState() {
        if (adapter == null || !adapter.isEnabled()) {
            // The loop runs over a copy of the addresses because disconnectDevice removes each one
            // from the map. connectListener hears nothing about these drops.
            for (String address : new ArrayList<>(registry.gattsByAddress.keySet())) {
                registry.disconnectDevice(address);
            }
        }
        // The current state is sent again even when it has not changed.
        if (connectionListener != null) connectionListener.onStateChanged(active);
    }
}
