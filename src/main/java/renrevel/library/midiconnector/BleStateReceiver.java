/*
 * Reacts to system broadcasts for the BleScanner that created it. When the adapter turns on, or
 * location goes from off to on, it reruns authorizeAndSetup on the scanner's last stored activity
 * so that an interrupted setup resumes. When the adapter leaves the on state, or location goes
 * from on to off, it stops the scan and then calls disconnectAll on the scanner cast to
 * BleConnector2. Other actions return without doing anything.
 */
package renrevel.library.midiconnector;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public final class BleStateReceiver extends BroadcastReceiver {
    public final BleScanner connector;

    public BleStateReceiver(BleScanner s) {
        connector = s;
    }

    @Override
    public final void onReceive(Context c, Intent intent) {
        if (c == null || intent == null) {
            return;
        }
        else {
            final String action = intent.getAction();

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // A missing extra defaults to ERROR, which, like every state other than
                    // STATE_ON (turning on, turning off, off), takes the stop-and-disconnect path.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            if (connector.activityRef != null && connector.activityRef.get() != null) {
                                connector.authorizeAndSetup((Activity) connector.activityRef.get());
                                return;
                            }
                            return;
                        default:
                            connector.stopScan();
                            break;
                    }
                    break;
                }
                case LocationManager.PROVIDERS_CHANGED_ACTION: {
                    final boolean isEnabled = BleScanner.isLocationEnabled(c);
                    // Repeated provider broadcasts that do not change the on/off result are
                    // ignored; for example, switching from GPS to network while one stays enabled
                    // does nothing.
                    if (isEnabled == connector.locationEnabled) {
                        return;
                    } else {
                        connector.locationEnabled = isEnabled;
                        if (isEnabled) {
                            // With no stored activity, nothing resumes here.
                            if (connector.activityRef != null && connector.activityRef.get() != null) {
                                connector.authorizeAndSetup((Activity) connector.activityRef.get());
                                return;
                            }
                            else {
                                return;
                            }
                        } else {
                            connector.stopScan();
                            break;
                        }
                    }
                }
                default:
                    return;
            }

            ((BleConnector2)connector).disconnectAll();
        }
    }
}
