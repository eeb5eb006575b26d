package config;

/**
 * The home-screen widgets' shared state: what the last update broadcast said, so that any of
 * the three widgets can be redrawn from it.
 */
public final class DisplayConfig {
    private DisplayConfig() {}

    // 0 not worn, 1 initialising, 2 normal, 3 disconnected
    public static int state = 0;
    public static String initTime;
    public static String amPmString;
    public static String glucoseList;
    public static int angle;
    public static String unit;
    public static String newestGlucose;
    public static String description;
    public static float glucoseMax;
    public static float glucoseMin;
    public static String timestamp;
    // 1: the chart holds 96 slots, else 480
    public static int dVersion = 1;
}
