/*
 * Manages Bluetooth LE MIDI devices on Android. It takes the user through the needed permissions
 * and the adapter and location settings, creates a MidiConnector that scans and connects, and
 * keeps a BleDevice with a connection state for each discovered address. The MidiConnector reports
 * back through the scan, connect and discovery listeners wired in initialize; DeviceDiscoverer
 * adds new addresses to deviceMap. updateState moves addresses between connectingAddresses and
 * connectedAddresses and fires the connect callbacks. The expected order is authorize or
 * authorizeAndSetup from an Activity, then setup, which creates the MidiConnector once and starts
 * a scan.
 */
package renrevel.library.midiconnector

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Message
import android.provider.Settings
import ble.midi.MidiConnector
import midilink.BleCharacteristic
import java.lang.ref.WeakReference
import java.util.Collections

class BleMidiConnector(context: Context) : IBle {

    /**
     * Stays null until initialize runs, so scanning, connecting and disconnecting through it are
     * skipped before then.
     */
    internal var scanner: MidiConnector? = null

    @JvmField
    var connectCallback: IExtendedConnectCallback? = null
    var scanStatusCallback: IBleScanStatusCallback? = null
    @JvmField
    var logCallback: ILogCallback? = null

    /**
     * Held weakly so a finished Activity can be collected. It is replaced only when empty or
     * cleared, and resumeSetup reuses it after permissions are granted.
     */
    private var activityRef: WeakReference<Context>? = null

    /**
     * startScan replaces this with a pruned copy each time a scan begins, so a reference to the
     * old map goes stale.
     */
    var deviceMap = Collections.synchronizedMap(HashMap<String, BleDevice>())
    /**
     * This is the live set that connections() returns. updateState updates it and
     * disconnectAllDevices clears it.
     */
    val connectedAddresses = Collections.synchronizedSet(HashSet<String>())
    val connectingAddresses = Collections.synchronizedSet(HashSet<String>())
    @JvmField
    var autoConnect = false
    @JvmField
    var allowMultipleConnections = false
    /**
     * The address saved here after each successful connect is read by DeviceDiscoverer to decide
     * on auto-connect.
     */
    val preferences: SharedPreferences = context.getSharedPreferences("MidiConnector", Context.MODE_PRIVATE)
    val midiNoteReceiver = MidiNoteReceiver(this)

    /**
     * Built without an explicit Looper, so it runs on the Looper of the thread that constructs the
     * connector. Message 0 is the connect timeout armed in updateState. If the address is still
     * connecting when the message fires, the attempt is dropped with circumstance false; once the
     * address has connected or disconnected, the message does nothing.
     */
    val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == 0) {
                val address = msg.obj.toString()
                if (connectingAddresses.contains(address)) {
                    disconnectDevice(address, false)
                }
            }
            return true
        }
    })

    init {
        // Listens for Bluetooth adapter state changes and location provider changes through
        // BluetoothStateReceiver.
        val receiver = BluetoothStateReceiver(this)
        context.registerReceiver(receiver, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        })
    }

    /**
     * Flattens the characteristics of every address in the scanner's registry into one
     * de-duplicated set. For a null or empty address it returns an arbitrary element, which is all
     * hasDevices needs. Otherwise it returns the first element whose deviceAddress matches. It
     * returns null before initialize.
     */
    fun findDevice(address: String?): BleCharacteristic? {
        return if (address == null || address.length == 0) {
            scanner?.registry?.characteristicsByAddress?.values?.flatten()?.toHashSet()?.firstOrNull()
        } else {
            scanner?.registry?.characteristicsByAddress?.values?.flatten()?.toHashSet()?.firstOrNull { it -> address == it.deviceAddress }
        }
    }

    private val scanListener = ConnectionHolder(this)
    private val connectListener = SessionHolder(this)
    private val deviceDiscoverer = DeviceDiscoverer(this)

    /**
     * A second call returns early and keeps the existing connector and listeners. The application
     * context keeps the connector from holding an Activity.
     */
    fun initialize(context: Context) {
        if (scanner != null)
            return

        this.scanner = MidiConnector(context.applicationContext).also {
            it.registry.scanListener = scanListener
            it.registry.connectListener = connectListener
            it.deviceDiscoverer = deviceDiscoverer
            // Scan starts and stops are forwarded to scanStatusCallback through notifyScanStatus.
            it.onScanStatus = {scanning -> notifyScanStatus(this, scanning)}
        }
    }

    fun setLogCallback(cb:ILogCallback?) {
        this.logCallback = cb
    }

    /**
     * Does nothing when the state is unchanged, so a repeated report fires no duplicate callback.
     * circumstance is only passed on to onDisconnected.
     */
    fun updateState(device: BleDevice, state: BleConnectionState, circumstance: Boolean) {
        if (device.state != state) {
            device.state = state

            when (state) {
                BleConnectionState.Connected -> {
                    connectedAddresses.add(device.address)
                    if (connectingAddresses.contains(device.address))
                        connectingAddresses.remove(device.address)
                    connectCallback?.onConnected(EConnectType.Ble, device.address)

                    // Saved so that DeviceDiscoverer can reconnect to this address on a later scan
                    // when autoConnect is set.
                    preferences.edit().putString("BleDeviceLastConnectAddress", device.address).apply()
                }

                BleConnectionState.Connecting -> {
                    // Each new attempt arms a 30 000 ms timeout. removeMessages first drops any
                    // earlier timeout for the address, so only the latest attempt is timed.
                    if (!connectingAddresses.contains(device.address)) {
                        connectingAddresses.add(device.address)
                        connectCallback?.onConnecting(EConnectType.Ble, device.address)
                        handler.removeMessages(0, device.address)
                        handler.sendMessageDelayed(handler.obtainMessage(0, device.address), 30 * 1000)
                    }
                }

                BleConnectionState.Disconnected -> {
                    // An address leaving either set reports onDisconnected; an address in neither
                    // set returns silently. For example, a device that was only discovered gets
                    // its state set to Disconnected but fires no callback.
                    if (connectingAddresses.contains(device.address)) {
                        connectingAddresses.remove(device.address)
                    } else {
                        if (connectedAddresses.contains(device.address))
                            connectedAddresses.remove(device.address)
                        else
                            return
                    }
                    connectCallback?.onDisconnected(EConnectType.Ble, device.address, circumstance)
                }

                else -> {}
            }

        }
    }


    fun setConnectCallback(cb:IExtendedConnectCallback?) {
        connectCallback = cb
    }

    fun disconnectDevice(address: String, circumstance: Boolean) {
        // Acts only on known devices that are Connected or Connecting. The state and callbacks are
        // updated before the registry is asked to drop the link.
        deviceMap[address]?.let { device ->
            if (device.state == BleConnectionState.Connected || device.state == BleConnectionState.Connecting) {
                updateState(device, BleConnectionState.Disconnected, circumstance)
                scanner?.registry?.disconnectDevice(address)
            }
        }
    }

    fun disconnectAllDevices(circumstance: Boolean) {
        for (address in deviceMap.keys) {
            if (connectedAddresses.contains(address) || connectingAddresses.contains(address))
                disconnectDevice(address, circumstance)
        }
        // Clearing both sets afterwards also removes any address that had no entry in deviceMap.
        connectedAddresses.clear()
        connectingAddresses.clear()
    }

    fun hasDevices() : Boolean {
        return findDevice(null) != null
    }

    /**
     * Continues setup with the remembered context. An Activity gets the full permission flow; any
     * other context goes straight to setup, which returns false if something is still missing.
     * Does nothing if no context was kept or it has been collected.
     */
    fun resumeSetup() {
        activityRef?.get()?.let { ctx ->
            if (ctx is Activity)
                authorizeAndSetup(ctx)
            else
                setup(ctx)
        }
    }

    /**
     * Ignores unknown addresses and devices that are already connected or connecting. Unless
     * multiple connections are allowed, every other device is first disconnected with circumstance
     * true.
     */
    override fun connect(address: String) {
        deviceMap[address]?.let {
            if (it.state != BleConnectionState.Connected && it.state != BleConnectionState.Connecting) {
                if (!allowMultipleConnections)
                    disconnectAllDevices(true)
                updateState(it, BleConnectionState.Connecting, false)
                scanner?.connectDevice(address)
            }
        }
    }

    override fun connections(): Set<String> {
        // Returns the live synchronized set, not a copy.
        return connectedAddresses
    }

    /**
     * Returns a snapshot mapping each address to its device name; later changes to deviceMap do
     * not show in it.
     */
    override fun devices(): Map<String, String>{
        val result = LinkedHashMap<String, String>(deviceMap.size)
        for ((address, device) in deviceMap) {
            result[address] = device.name
        }
        return result
    }

    override fun disconnect(address: String) {
        disconnectDevice(address, false)
    }

    override fun disconnectAll() {
        disconnectAllDevices(false)
    }

    /**
     * Requests only the first missing prerequisite per call, because each request opens UI whose
     * result arrives later, so the flow must run again to reach the next step. On Android 12 and
     * later the order is the scan and connect permissions, then enabling Bluetooth. Earlier
     * versions enable Bluetooth, then turn on location, then request both location permissions.
     * Nothing happens when BLE is unsupported.
     */
    override fun authorize(activity: Activity) {
        if (activityRef == null || activityRef?.get() == null) {
            activityRef = WeakReference(activity)
        }

        if (BleScanner.isBluetoothLeSupported(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if ((activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) ||
                        (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                    activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), 2832)
                } else if (!BleScanner.isBluetoothEnabled(activity)) {
                    activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2846)
                }
            } else {
                if (!BleScanner.isBluetoothEnabled(activity)) {
                    activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2846)
                } else if (!BleScanner.isLocationEnabled(activity)) {
                    activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2847)
                } else if ((activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 2832)
                }
            }
        }
    }

    /**
     * Runs the same steps as authorize, but calls setup once every prerequisite is met.
     */
    override fun authorizeAndSetup(activity: Activity) {
        if (activityRef == null || activityRef?.get() == null) {
            activityRef = WeakReference(activity)
        }

        if (BleScanner.isBluetoothLeSupported(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if ((activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) ||
                        (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                    activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), 2832)
                } else if (!BleScanner.isBluetoothEnabled(activity)) {
                    activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2846)
                } else {
                    setup(activity)
                }
            } else {
                if (!BleScanner.isBluetoothEnabled(activity)) {
                    activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2846)
                } else if (!BleScanner.isLocationEnabled(activity)) {
                    activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2847)
                } else if ((activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 2832)
                } else {
                    setup(activity)
                }
            }
        }
    }

    /**
     * Returns null for any request code other than 2832, the code used by the permission requests,
     * so the caller can handle other results itself. Returns true only when every grant result is
     * granted, which also holds for an empty array; in that case it resumes setup.
     */
    override fun handleAuthorizeResult(requestCode:Int, permissions:Array<out String>, grantResults:IntArray) : Boolean? {
        return when(requestCode) {
            2832 -> {
                var hasAuthorized = true
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED)
                        hasAuthorized = false
                }
                if (hasAuthorized) {
                    resumeSetup()
                }
                hasAuthorized
            }

            else -> {
                null
            }
        }
    }

    /**
     * Performs the same check as handleAuthorizeResult but never resumes setup.
     */
    override fun handleAuthorizeResult2(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) : Boolean? {
        return when(requestCode) {
            2832 -> {
                var hasAuthorized = true
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED)
                        hasAuthorized = false
                }
                hasAuthorized
            }

            else -> {
                null
            }
        }
    }

    /**
     * Follows the same order as authorize. Location services and location permissions count only
     * below Android 12; the scan and connect permissions count only from Android 12 on.
     */
    override fun hasAuthorized(context: Context): Boolean {
        if (!BleScanner.isBluetoothLeSupported(context))
            return false

        if (!BleScanner.isBluetoothEnabled(context))
            return false

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !BleScanner.isLocationEnabled(context))
            return false

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun isScanning(): Boolean {
        // Returns false before initialize has run.
        return scanner?.scanning == true
    }

    override fun setAllowMultipleConnections(value:Boolean) {
        allowMultipleConnections = value
    }

    override fun setAutoConnect(value:Boolean) {
        autoConnect = value
    }

    override fun setConnectTimeout(value:Int) {
    }

    override fun setScanStatusListener(listener: IBleScanStatusCallback) {
        scanStatusCallback = listener
    }

    /**
     * Returns false without scanning if any prerequisite is missing. Otherwise it creates the
     * connector, at most once, and starts a scan.
     */
    override fun setup(context: Context) : Boolean{
        if (activityRef == null || activityRef?.get() == null) {
            activityRef = WeakReference(context)
        }

        if (!hasAuthorized(context))
            return false

        initialize(context)
        startScan(context)

        return true
    }

    override fun startScan(context: Context) {
        if (!hasAuthorized(context))
            return

        if (scanner?.scanning != true) {
            // Keeps only connected or connecting devices. DeviceDiscoverer reports only addresses
            // missing from deviceMap, so every other device is announced again when rediscovered.
            // For example, with A connected and B and C only discovered, the new map holds A
            // alone.
            val cachedDevices = LinkedHashMap<String, BleDevice>()
            deviceMap.forEach {
                if (connectedAddresses.contains(it.key) || connectingAddresses.contains(it.key))
                    cachedDevices[it.key] = it.value
            }
            deviceMap = Collections.synchronizedMap(cachedDevices)

            scanner?.startScanning()
        }
    }

    override fun stopScan() {
        // Does nothing before initialize or while no scan is running.
        scanner?.let {
            if (it.scanning)
                it.stopScanning()
        }
    }

    companion object {
        fun notifyScanStatus(connector: BleMidiConnector, isScanning: Boolean) {
            connector.scanStatusCallback?.onScanStatusChange(isScanning)
        }
    }
}
