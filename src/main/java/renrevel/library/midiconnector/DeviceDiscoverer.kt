/*
 * Handles newly discovered devices. The first report for an address adds it to deviceMap as
 * Disconnected and fires onDiscoverBle; later reports are ignored until startScan prunes the map.
 */
package renrevel.library.midiconnector

class DeviceDiscoverer(val connector: BleMidiConnector) {

    fun onDeviceDiscovered(address: String, name: String) {
        if (!connector.deviceMap.containsKey(address)) {
            connector.deviceMap[address] = BleDevice(address, name, BleConnectionState.Disconnected)
            connector.connectCallback?.onDiscoverBle(address, name)
            // Auto-connects only when nothing is connected or connecting and the address equals
            // the last connected address that updateState saved.
            if (connector.autoConnect && connector.connectedAddresses.isEmpty() && connector.connectingAddresses.isEmpty() &&
                    connector.preferences.getString("BleDeviceLastConnectAddress", null) == address) {
                connector.connect(address)
            }
        }
    }

}
