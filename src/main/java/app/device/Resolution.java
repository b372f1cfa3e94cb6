/*
 * Video resolutions, each mapped to the display label that toString returns.
 */
package app.device;

public enum Resolution {
    VGA("VGA"),
    D1("D1"),
    CIF("CIF"),
    QVGA("QVGA"),
    D1_DEVIDE3("D1/3"),
    QCIF("QCIF"),
    HD_RES("HD"),
    REALTIME_RES("REALTIME"),
    MOBILE_RES("MOBILE3G");

    String label;

    Resolution(String label) {
        this.label = label;
    }

    /**
     * Matching is exact and case-sensitive, so "D1/3" gives D1_DEVIDE3, and an unknown or null
     * label gives null.
     */
    public static Resolution fromLabel(String label) {
        for (Resolution resolution : values()) {
            if (resolution.label.equals(label))
                return resolution;
        }

        return null;
    }

    @Override
    public String toString() {
        return label;
    }
}
