/*
 * Holds the overlay ball's settings and latest reading as static fields, so every caller,
 * including one going through INSTANCE, reads and writes one shared state. Setters store window
 * options, notification text and reading fields such as status, level and arrow direction. The
 * derived methods read those same fields to decide whether a reading is valid, which background
 * style to use, and which color, drawable and arrow icon resource ids apply. Because they read
 * whatever was last set, callers should set status, level, arrow direction and package name before
 * asking for derived values.
 */
package com.example.flu_over_ball;

import android.graphics.PixelFormat;
import android.view.WindowManager;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.Nullable;

public final class OverlayConfig {
    /**
     * Single shared instance; the instance methods only touch static fields, so any second
     * instance would see and change the same values.
     */
    public static final OverlayConfig INSTANCE = new OverlayConfig();

    public static final String overlayChannel = "x-slayer/overlay_channel";
    public static final String partnerPackage = "com.example.partner.app";
    /**
     * True only when packageName, set through setPackageName, equals partnerPackage exactly. With
     * the initial empty packageName it is false, so the color and background lookups fall back to
     * the primary resources.
     */
    public final boolean isPartnerPackage() {
        return partnerPackage.equals(packageName);
    }
    public static boolean enabled = false;
    /**
     * Combines four bits: layout without screen limits, layout inside the screen, not touchable
     * and not focusable. applyFlagName's click-through case writes this same combination into
     * windowFlags.
     */
    public static final int defaultFlags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    public static int pixelFormat = PixelFormat.TRANSPARENT;
    public static int width = WindowManager.LayoutParams.WRAP_CONTENT;
    /**
     * Starts as not-focusable only; applyFlagName replaces the whole value rather than adding bits
     * to it.
     */
    public static int windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    public static String title = "Overlay is activated";
    public static String message = "Tap to edit settings or disable";
    /**
     * Status and level both start as "none", so getIsReadingValid returns false until a caller
     * sets a status.
     */
    public static String status = "none";
    public static String positionGravity = "none";
    public static String value = "";
    public static String glucoseUnit = "mmol/L";
    public static String timeText = "";
    public static String arrowDirection = "";
    public static String level = "none";
    public static int notificationId = 8584;
    public static String channelId = "ralriro_overlay_channel";
    public static String channelName = "";
    public static String notificationTitle = "";
    public static String notificationContent = "";
    public static String packageName = "";
    public static String className = "";

    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        OverlayConfig.enabled = enabled;
    }
    public int getDefaultFlags() {
        return defaultFlags;
    }

    public int getPixelFormat() {
        return pixelFormat;
    }

    public void setPixelFormat(int pixelFormat) {
        OverlayConfig.pixelFormat = pixelFormat;
    }

    public int getWindowFlags() {
        return windowFlags;
    }
    public void setWindowFlags(int windowFlags) {
        OverlayConfig.windowFlags = windowFlags;
    }

    public String getChannelId() {
        return channelId;
    }
    public void setChannelId(String channelId) {
        OverlayConfig.channelId = channelId;
    }

    public int getNotificationId() {
        return notificationId;
    }
    public void setNotificationId(int id) {
        OverlayConfig.notificationId = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        OverlayConfig.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        OverlayConfig.message = message;
    }

    public String getPositionGravity() {
        return positionGravity;
    }

    public void setPositionGravity(String positionGravity) {
        OverlayConfig.positionGravity = positionGravity;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        OverlayConfig.value = value;
    }


    public String getGlucoseUnit() {
        return glucoseUnit;
    }

    public void setGlucoseUnit(String glucoseUnit) {
        OverlayConfig.glucoseUnit = glucoseUnit;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        OverlayConfig.timeText = timeText;
    }
     public void setArrowDirection(String arrowDirection) {
         OverlayConfig.arrowDirection = arrowDirection;
     }

    public String getArrowDirection() {
        return arrowDirection;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        OverlayConfig.status = status;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        OverlayConfig.level = level;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        OverlayConfig.width = width;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        OverlayConfig.channelName = channelName;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        OverlayConfig.notificationTitle = notificationTitle;
    }

    public String getNotificationContent() {
        return notificationContent;
    }

    public void setNotificationContent(String notificationContent) {
        OverlayConfig.notificationContent = notificationContent;
    }


    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        OverlayConfig.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        OverlayConfig.className = className;
    }

    /**
     * Whether the ball shows the plain primary background rather than one in the level's color.
     */
    public boolean isPrimaryBackground() {
            // The checks run in this order and the first match decides. A long disconnect always
            // gets the primary background, and a short disconnect never does, even at a normal
            // level. After that a normal level gets it, and warmUp gets it only when the level is
            // not normal. Any other combination gives false.
            boolean isPrimaryBackground = false;
            if (status.equals("disconnectLong")) {
                isPrimaryBackground = true;
            } else if(status.equals("disconnectSmall")) {
                isPrimaryBackground = false;
            } else if(level.equals("normal")) {
                isPrimaryBackground = true;
            } else if(status.equals("warmUp")) {
                  isPrimaryBackground = true;
            }
            return isPrimaryBackground;
    }

    /**
     * Valid unless the status is warmUp, none or disconnectLong, or the level is errorLow or
     * errorHigh. For example, a disconnectSmall status with a low level still counts as valid.
     */
    public boolean getIsReadingValid() {
        boolean isValid = true;
        if (status.equals("warmUp") || status.equals("none") || status.equals("disconnectLong") ||
                level.equals("errorLow") || level.equals("errorHigh")) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Matches name against three pairs of aliases, ignoring case; "CLICKTHROUGH" and
     * "flagNotTouchable" both give the combined not-touchable flags. The checks are separate ifs,
     * but because every alias differs at most one assignment runs. An unrecognized name leaves
     * windowFlags unchanged.
     */
    public void applyFlagName(String name) {
        if (StringsKt.equals(name, "flagNotFocusable", true) || StringsKt.equals(name, "defaultFlag", true)) {
            windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (StringsKt.equals(name, "flagNotTouchable", true) || StringsKt.equals(name, "clickThrough", true)) {
            windowFlags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (StringsKt.equals(name, "flagNotTouchModal", true) || StringsKt.equals(name, "focusPointer", true)) {
            windowFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
    }

    /**
     * Returns a color resource id chosen by level alone. Levels not listed, including the initial
     * "none", get the same result as normal: the partner color when isPartnerPackage is true,
     * otherwise the primary color.
     */
    public int getLevelColor() {
        // A switch on a String throws NullPointerException if setLevel was given null.
        switch (level) {
            case "low":
                  return R.color.primaryLow;
            case "high":
                  return R.color.primaryHigh;
            // Labels are matched exactly and case-sensitively, so a level must equal one of these
            // strings to get the very-high color.
            case "verHigh", "errorHigh":
                  return R.color.primaryVeryHigh;
            case "errorLow", "veryLow":
                  return R.color.primaryVeryLow;
            case "normal":
                  // A normal level gets the base color whatever the status.
                  return isPartnerPackage() ? R.color.primaryCofoe: R.color.primary;
            default:
                  return isPartnerPackage() ? R.color.primaryCofoe: R.color.primary;
        }
    }

    /**
     * Uses the same grouping of levels as getLevelColor but returns an edge background drawable
     * id. Normal and unlisted levels again get the partner variant when isPartnerPackage is true.
     */
    public int getLevelBackground() {
        switch (level) {
            case "low":
                return R.drawable.edge_low_bg;
            case "high":
                return R.drawable.edge_high_bg;
            case "verHigh", "errorHigh":
                return R.drawable.edge_veryhigh_bg;
            case "errorLow", "veryLow":
                return R.drawable.edge_verylow_bg;
            case "normal":
                return isPartnerPackage() ? R.drawable.edge_cofoe_bg: R.drawable.edge_primary_bg;
            default:
                return isPartnerPackage() ? R.drawable.edge_cofoe_bg: R.drawable.edge_primary_bg;
        }
    }

    /**
     * Maps arrowDirection to an arrow drawable id. The result is boxed, so any unlisted direction,
     * including the initial empty string, gives null, and callers must check for null before using
     * it as a resource id.
     */
    public @Nullable Integer getArrowIcon() {
        switch (arrowDirection) {
            case "topRight":
                return R.drawable.glu_arrow_tr;
            case "top":
                return R.drawable.glu_arrow_t;
            case "right":
                return R.drawable.glu_arrow_r;
            case "bottomRight":
                return R.drawable.glu_arrow_br;
            case "bottom":
                return R.drawable.glu_arrow_b;
            case "doubleTop":
                return R.drawable.glu_arrow_dt;
            case "doubleBottom":
                return R.drawable.glu_arrow_db;
            default:
                return null;
        }
    }
}
