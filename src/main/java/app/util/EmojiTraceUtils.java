package app.util;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Holds the traffic texts shown to the user: the current speeds (set by the stats loops) and the
 * session totals (shown by the foreground notification).
 */
public final class EmojiTraceUtils {
    public static volatile String uploadSpeedText = "0 B/s";
    public static volatile String downloadSpeedText = "0 B/s";
    public static volatile String uploadText = "0 B";
    public static volatile String downloadText = "0 B";

    private EmojiTraceUtils() {
    }

    /** 524288.0 bytes per second gives "512 KB/s". */
    public static String formatSpeed(double bytesPerSecond) {
        return formatBytes(bytesPerSecond) + "/s";
    }

    /** Whole bytes and kilobytes, one decimal from megabytes on: "300 KB", "1.2 MB". */
    public static String formatBytes(double bytes) {
        if (bytes < 1024) return String.format(Locale.US, "%.0f B", Math.max(bytes, 0));
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.0f KB", bytes / 1024);
        if (bytes < 1024.0 * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024 * 1024));
        return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** A trace section name cut to the 127 characters that android.os.Trace accepts. */
    public static String sectionName(String name) {
        return name.length() <= 127 ? name : name.substring(0, 127);
    }

    /** The emoji font's metadata: the mapped font file, read-only and from its start. */
    public static ByteBuffer readMetadata(ByteBuffer buffer) {
        ByteBuffer metadata = buffer.asReadOnlyBuffer();
        metadata.rewind();
        return metadata;
    }
}
