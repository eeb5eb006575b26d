package scan;

/** Whether the next scan runs in the foreground (results to a callback) or through a PendingIntent. */
public final class ScanFlags {
    public static boolean isForeground = true;

    private ScanFlags() {}
}
