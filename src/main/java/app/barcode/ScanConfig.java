/*
 * Holds a record of codes, strings, nested info objects and two lists, with presence flags packed
 * into presenceBits. One DEFAULT_INSTANCE is built when the class loads and registered through x.
 * D hands out that instance, fresh instances, a MessageBuilder, and an object array that names
 * NonZeroVerifier, PresenceVerifier and ScanItem. Nested-object getters substitute a default for a
 * null field, and the two code getters turn a 0 into 1.
 */
package app.barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.d2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.k3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.l1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.p4_2;

import java.util.List;

public final class ScanConfig extends e3_2 implements p4_2 {
    static final ScanConfig DEFAULT_INSTANCE = new ScanConfig();
    /**
     * Flag word read by the hasBit getters; for example 0x810 makes hasBit4 and hasBit11 true and
     * every other hasBit getter false.
     */
    private int presenceBits;
    private double score;
    private int formatCode;
    private d2_2 valueFormat;
    private String rawValue;
    private BoundingBox boundingBox;
    private CornerPoints cornerPoints;
    private int modeCode;
    private l1_2 cropConfig;
    private ExtraInfo extraInfo;
    m3_2 items;
    private k3_2 formatList;
    private Position position;
    private String textValue;
    private m3_2 entries;
    private boolean flagEnabled;
    private ContactInfo contactInfo;
    private d2_2 defaultFormat;
    private SmsInfo smsInfo;
    private WifiInfo wifiInfo;
    private DriverLicense driverLicense;
    private ColorInfo colorInfo;
    /**
     * Set to 2 by the constructor; D writes 0 or 1 into it and returns it for action 1.
     */
    private byte initializedFlag;

    private ScanConfig() {
        this.initializedFlag = 2;
        this.valueFormat = d2_2.c;
        this.rawValue = "";
        this.items = r();
        this.formatList = q();
        this.textValue = "";
        this.entries = r();
        this.flagEnabled = true;
        // Must follow the valueFormat assignment, because it copies whatever reference valueFormat
        // holds at this point; moving it earlier would leave defaultFormat null.
        this.defaultFormat = this.valueFormat;
    }

    static {
        // Runs after the DEFAULT_INSTANCE initializer above, since Java runs static initializers
        // in textual order, so x receives a built instance rather than null.
        x(ScanConfig.class, DEFAULT_INSTANCE);
    }

    /**
     * Replaces the element at index in config.items. The null check throws before anything
     * changes, and when list.d() is false, items is first swapped for e3_2.s(list), so set goes to
     * the list that items holds after that check.
     */
    static void setItem(ScanConfig config, int index, ScanItem item) {
        // null check
        item.getClass();
        m3_2 list = config.items;
        if (!list.d()) {
            config.items = e3_2.s(list);
        }
        config.items.set(index, item);
    }

    // Runtime dispatch: init flag, message layout, new instance, builder and default instance.
    @Override
    protected final Object D(int action, Object arg1, Object arg2) {
        int i;
        // Actions are shifted down by one: action 1 returns initializedFlag, actions 3 to 6 map to
        // cases 2 to 5, and any other action falls through and stores the flag.
        int n = action - 1;
        if (n != 0) {
            i = 1;
            switch (n) {
                case 2: {
                    Object[] objects = new Object[]{"", "", NonZeroVerifier.INSTANCE, "", "", "", PresenceVerifier.INSTANCE, "", "", "", "", "", "",
                            "", ScanItem.class, "", "", ScanItem.class, "", "", "", "", "", "", "", ""};
                    return e3_2.u(DEFAULT_INSTANCE, "", objects);
                }
                case 5: {
                    return DEFAULT_INSTANCE;
                }
                case 4: {
                    return new MessageBuilder(null);
                }
                case 3: {
                    return new ScanConfig();
                }
            }
            // For example, action 2 with a non-null arg1 stores 1 and with a null arg1 stores 0;
            // the method then returns null.
            this.initializedFlag = arg1 == null ? (byte) 0 : (byte) i;
            return null;
        }
        return this.initializedFlag;
    }

    public final int getModeCode() {
        // A fromNumber result of 0 is reported as 1, so this getter never returns 0.
        int mode = ModeType.fromNumber(this.modeCode);
        return mode == 0 ? 1 : mode;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final l1_2 getCropConfig() {
        // When the field is null, the value comes from l1_2.F() instead; the getters below follow
        // the same pattern with each type's getDefaultInstance().
        l1_2 value = this.cropConfig;
        if (value == null) {
            value = l1_2.F();
        }
        return value;
    }

    public final ColorInfo getColorInfo() {
        ColorInfo value = this.colorInfo;
        if (value == null) {
            value = ColorInfo.getDefaultInstance();
        }
        return value;
    }

    public final BoundingBox getBoundingBox() {
        BoundingBox value = this.boundingBox;
        if (value == null) {
            value = BoundingBox.getDefaultInstance();
        }
        return value;
    }

    public final CornerPoints getCornerPoints() {
        CornerPoints value = this.cornerPoints;
        if (value == null) {
            value = CornerPoints.getDefaultInstance();
        }
        return value;
    }

    public final Position getPosition() {
        Position value = this.position;
        if (value == null) {
            value = Position.getDefaultInstance();
        }
        return value;
    }

    public final ContactInfo getContactInfo() {
        ContactInfo value = this.contactInfo;
        if (value == null) {
            value = ContactInfo.getDefaultInstance();
        }
        return value;
    }

    public final SmsInfo getSmsInfo() {
        SmsInfo value = this.smsInfo;
        if (value == null) {
            value = SmsInfo.getDefaultInstance();
        }
        return value;
    }

    public final WifiInfo getWifiInfo() {
        WifiInfo value = this.wifiInfo;
        if (value == null) {
            value = WifiInfo.getDefaultInstance();
        }
        return value;
    }

    public final DriverLicense getDriverLicense() {
        DriverLicense value = this.driverLicense;
        if (value == null) {
            value = DriverLicense.getDefaultInstance();
        }
        return value;
    }

    public final d2_2 getValueFormat() {
        return this.valueFormat;
    }

    public final String getRawValue() {
        return this.rawValue;
    }

    /**
     * Returns the items field itself, not a copy; setItem may later replace that field, after
     * which a list returned earlier is no longer the one this object holds.
     */
    public final List getItemList() {
        return this.items;
    }

    public final boolean hasBit11() {
        return (this.presenceBits & 0x800) != 0;
    }

    public final boolean hasBit4() {
        return (this.presenceBits & 0x10) != 0;
    }

    public final boolean hasBit12() {
        return (this.presenceBits & 0x1000) != 0;
    }

    public final boolean hasBit5() {
        return (this.presenceBits & 0x20) != 0;
    }

    public final boolean hasBit10() {
        return (this.presenceBits & 0x400) != 0;
    }

    public final boolean hasBit6() {
        return (this.presenceBits & 0x40) != 0;
    }

    public final boolean hasBit7() {
        return (this.presenceBits & 0x80) != 0;
    }

    public final boolean hasBit9() {
        return (this.presenceBits & 0x200) != 0;
    }

    public final boolean hasBit8() {
        return (this.presenceBits & 0x100) != 0;
    }

    public final int getFormatCode() {
        // Same fallback as getModeCode: a 0 from FormatType.fromNumber becomes 1.
        int format = FormatType.fromNumber(this.formatCode);
        return format == 0 ? 1 : format;
    }
}
