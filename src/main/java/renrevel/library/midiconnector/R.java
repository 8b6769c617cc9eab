package renrevel.library.midiconnector;

public final class R {
    private R() {}
    
    public static final class array {
        public static int uuidListForInputCharacteristic = 0x7f030002;
        public static int uuidListForOutputCharacteristic = 0x7f030003;
        public static int uuidListForService = 0x7f030004;

        private array() {}
    }
    
    public static final class xml {
        public static int device_filter = 0x7f140000;

        private xml() {}
    }
}
