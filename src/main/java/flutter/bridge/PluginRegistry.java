/*
 * Registers plugins by instance and returns a registered plugin when given its class as the key.
 */
package flutter.bridge;

public interface PluginRegistry {

    void register(FlutterPlugin plugin);

    FlutterPlugin getPlugin(Class key);
}
