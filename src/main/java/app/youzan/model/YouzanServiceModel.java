/*
 * Carries a user's service profile (ids, display details, an auth flag and two URLs) and converts
 * it to and from string-keyed maps. fromMap reads each key with a type check. It falls back to
 * empty strings for openUserId, loadUrl and authUrl, to null for the other strings, to 0 for
 * gender and to false for isAuth, and toMap writes the same eight keys back. Both directions use
 * the key "avatart" for the avatar field. The three non-null strings are checked in their setters
 * and in copy, and equals and hashCode cover all eight fields.
 */
package app.youzan.model;

import java.util.Map;

import kotlin.collections.MapsKt;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class YouzanServiceModel {


    /**
     * Stateless holder through which callers reach fromMap.
     */
    @NotNull
    public static final ServiceModelCompanion companion = new ServiceModelCompanion(null);

    /**
     * Kept non-null by the setter, copy and fromMap, which substitutes an empty string; direct
     * writes to this public field are not checked.
     */
    @NotNull
    public String openUserId;
    @Nullable
    public String avatar;
    @Nullable
    public String extra;
    @Nullable
    public String nickName;
    /**
     * Plain int with no range check; fromMap yields 0 when the key is absent or its value is not
     * an Integer.
     */
    public int gender;
    public boolean isAuth;

    /**
     * Like openUserId, loadUrl and authUrl are kept non-null and default to an empty string.
     */
    @NotNull
    public String loadUrl;

    @NotNull
    public String authUrl;


    public YouzanServiceModel(@NotNull String openUserId ,
                              @Nullable String avatar,
                              @Nullable String extra,
                              @Nullable String nickName,
                              int gender,
                              boolean isAuth,
                              @NotNull String loadUrl,
                              @NotNull String authUrl) {
        this.openUserId = openUserId;
        this.avatar = avatar;
        this.extra = extra;
        this.nickName = nickName;
        this.gender = gender;
        this.isAuth = isAuth;
        this.loadUrl = loadUrl;
        this.authUrl = authUrl;
    }


    /**
     * Each bit of i swaps one argument for its default, in constructor order. Bits 1, 64 and 128
     * give empty strings, bits 2, 4 and 8 give null, bit 16 gives gender 0 and bit 32 gives false.
     * For i = 6 only avatar and extra are reset to null.
     */
    public YouzanServiceModel(String openUserId, String avatar,
                              String extra, String nickName,
                              int gender, boolean isAuth,
                              String loadUrl, String authUrl,
                              int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? "" : openUserId,
                (i & 2) != 0 ? null : avatar,
                (i & 4) != 0 ? null : extra,
                (i & 8) != 0 ? null : nickName,
                (i & 16) != 0 ? 0 : gender,
                (i & 32) != 0 ? false : isAuth,
                (i & 64) != 0 ? "" : loadUrl,
                (i & 128) != 0 ? "" : authUrl);

    }


    /**
     * Mask 255 sets all eight bits, so every field takes its default: three empty strings, three
     * nulls, 0 and false.
     */
    public YouzanServiceModel() {
        this(null, null, null, null, 0, false, null, null, 255, null);
    }

    public static final class ServiceModelCompanion {
        public ServiceModelCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public ServiceModelCompanion() {
        }


        /**
         * Each key is read once and kept only if its runtime type matches; otherwise its fallback
         * applies. So {"gender": "1"} gives gender 0 and {"isAuth": 1} gives false, while unknown
         * keys are ignored.
         */
        @NotNull
        public final YouzanServiceModel fromMap(@NotNull Map<String, ? extends Object> map) {
            // Throws on a null map before any lookup.
            Intrinsics.checkNotNullParameter(map, "map");
            boolean isAuth = false;
            String authUrlValue = null;
            Object value = map.get("openUserId");
            if (!(value instanceof String)) {
                value = null;
            }

            String openUserId = (String) value;
            if (openUserId == null) {
                openUserId = "";
            }

            value = map.get("avatart");
            if (!(value instanceof String)) {
                value = null;
            }

            String avatar = (String) value;
            value = map.get("extra");
            if (!(value instanceof String)) {
                value = null;
            }

            String extra = (String) value;
            value = map.get("nickName");
            if (!(value instanceof String)) {
                value = null;
            }

            String nickName = (String) value;
            value = map.get("gender");
            if (!(value instanceof Integer)) {
                value = null;
            }

            Integer genderValue = (Integer) value;
            // Only a boxed Integer counts, so a Long or Double gender value becomes 0.
            int gender = genderValue != null ? genderValue : 0;
            value = map.get("isAuth");
            if (!(value instanceof Boolean)) {
                value = null;
            }

            Boolean authValue = (Boolean) value;
            if (authValue != null) {
                isAuth = authValue;
            }

            value = map.get("loadUrl");
            if (!(value instanceof String)) {
                value = null;
            }

            String loadUrl = (String) value;
            if (loadUrl == null) {
                loadUrl = "";
            }

            // Same fallback as loadUrl: a missing or non-String authUrl ends up as an empty
            // string.
            value = map.get("authUrl");
            if (value instanceof String) {
                authUrlValue = (String) value;
            }

            String authUrl = authUrlValue;
            if (authUrlValue == null) {
                authUrl = "";
            }

            return new YouzanServiceModel(openUserId, avatar, extra, nickName, gender, isAuth, loadUrl, authUrl);
        }
    }

    /**
     * Writes all eight fields under the keys fromMap reads, nulls included, with gender and isAuth
     * boxed. Because each value has the type fromMap checks for, passing the result back to
     * fromMap gives an equal model.
     */
    @NotNull
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(new Pair<>("openUserId", this.openUserId), new Pair<>("avatart", this.avatar), new Pair<>("extra", this.extra),
                new Pair<>("nickName", this.nickName), new Pair<>("gender", this.gender), new Pair<>("isAuth", this.isAuth),
                new Pair<>("loadUrl", this.loadUrl), new Pair<>("authUrl", this.authUrl));
    }

    @NotNull
    public final String getOpenUserId() {
        return openUserId;
    }

    /**
     * Throws on null, preserving the non-null rule that hashCode relies on when it calls
     * openUserId.hashCode().
     */
    public final void setOpenUserId(@NotNull String openUserId) {
        Intrinsics.checkNotNullParameter(openUserId, "<set-?>");
        this.openUserId = openUserId;
    }

    @Nullable
    public final String getAvatar() {
        return avatar;
    }

    public final void setAvatar(@Nullable String avatar) {
        this.avatar = avatar;
    }

    @Nullable
    public final String getExtra() {
        return extra;
    }

    public final void setExtra(@Nullable String extra) {
        this.extra = extra;
    }

    @Nullable
    public final String getNickName() {
        return nickName;
    }

    public final void setNickName(@Nullable String nickName) {
        this.nickName = nickName;
    }

    public final int getGender() {
        return gender;
    }

    public final void setGender(int gender) {
        this.gender = gender;
    }

    public final boolean isAuth() {
        return isAuth;
    }

    public final void setAuth(boolean isAuth) {
        this.isAuth = isAuth;
    }

    @NotNull
    public final String getLoadUrl() {
        return loadUrl;
    }

    /**
     * Same null check as setOpenUserId, because hashCode dereferences loadUrl and authUrl without
     * a null test.
     */
    public final void setLoadUrl(@NotNull String loadUrl) {
        Intrinsics.checkNotNullParameter(loadUrl, "<set-?>");
        this.loadUrl = loadUrl;
    }

    @NotNull
    public final String getAuthUrl() {
        return authUrl;
    }

    public final void setAuthUrl(@NotNull String authUrl) {
        Intrinsics.checkNotNullParameter(authUrl, "<set-?>");
        this.authUrl = authUrl;
    }




    /**
     * component1 to component8 return the fields in constructor order, which is also the order in
     * which copy takes them.
     */
    @NotNull
    public final String component1() {
        return openUserId;
    }

    @Nullable
    public final String component2() {
        return avatar;
    }

    @Nullable
    public final String component3() {
        return extra;
    }

    @Nullable
    public final String component4() {
        return nickName;
    }

    public final int component5() {
        return gender;
    }

    public final boolean component6() {
        return isAuth;
    }

    @NotNull
    public final String component7() {
        return loadUrl;
    }

    @NotNull
    public final String component8() {
        return authUrl;
    }

    /**
     * Only the three non-null strings are checked; a null avatar, extra or nickName passes
     * through.
     */
    @NotNull
    public final YouzanServiceModel copy(@NotNull String openUserId,
                                         @Nullable String avatar,
                                         @Nullable String extra,
                                         @Nullable String nickName,
                                         int gender,
                                         boolean isAuth,
                                         @NotNull String loadUrl,
                                         @NotNull String authUrl) {
        Intrinsics.checkNotNullParameter(openUserId, "openUserId");
        Intrinsics.checkNotNullParameter(loadUrl, "loadUrl");
        Intrinsics.checkNotNullParameter(authUrl, "authUrl");
        return new YouzanServiceModel(openUserId, avatar, extra, nickName, gender, isAuth, loadUrl, authUrl);
    }

    /**
     * A set bit in mask takes that field from model and ignores the argument, using the same bit
     * layout as the defaulting constructor. For example, mask 253 (255 minus 2) copies everything
     * from model except avatar, which comes from the argument.
     */
    public static YouzanServiceModel copy(YouzanServiceModel model,
                                          String openUserId, String avatar,
                                          String extra, String nickName,
                                          int gender, boolean isAuth,
                                          String loadUrl, String authUrl,
                                          int mask, Object marker) {
        if ((mask & 1) != 0) {
            openUserId = model.openUserId;
        }

        if ((mask & 2) != 0) {
            avatar = model.avatar;
        }

        if ((mask & 4) != 0) {
            extra = model.extra;
        }

        if ((mask & 8) != 0) {
            nickName = model.nickName;
        }

        if ((mask & 16) != 0) {
            gender = model.gender;
        }

        if ((mask & 32) != 0) {
            isAuth = model.isAuth;
        }

        if ((mask & 64) != 0) {
            loadUrl = model.loadUrl;
        }

        if ((mask & 128) != 0) {
            authUrl = model.authUrl;
        }

        return model.copy(openUserId, avatar, extra, nickName, gender, isAuth, loadUrl, authUrl);
    }

    /**
     * Labels the avatar as "avatart", matching the map key, and prints null fields as the text
     * null.
     */
    @NotNull
    public String toString() {
        return "YouzanServiceModel(openUserId=" + this.openUserId + ", avatart=" + this.avatar + ", extra=" + this.extra + ", nickName=" + this.nickName + ", gender=" + this.gender + ", isAuth=" + this.isAuth + ", loadUrl=" + this.loadUrl + ", authUrl=" + this.authUrl + ")";
    }


    /**
     * Folds the fields in constructor order with multiplier 31, and null optional strings count as
     * 0. Integer.hashCode(g) is g itself, and Boolean.hashCode gives 1231 for true and 1237 for
     * false.
     */
    public int hashCode() {
        int openUserIdHash = this.openUserId.hashCode() * 31;
        String text = this.avatar;
        // Starts at 0, so a null nickName adds nothing.
        int nickNameHash = 0;
        int avatarHash;
        if (text == null) {
            avatarHash = 0;
        } else {
            avatarHash = text.hashCode();
        }

        text = this.extra;
        int extraHash;
        if (text == null) {
            extraHash = 0;
        } else {
            extraHash = text.hashCode();
        }

        text = this.nickName;
        if (text != null) {
            nickNameHash = text.hashCode();
        }

        int genderHash = Integer.hashCode(this.gender);
        int authHash = Boolean.hashCode(this.isAuth);
        int loadUrlHash = this.loadUrl.hashCode();
        return ((((((openUserIdHash + avatarHash) * 31 + extraHash) * 31 + nickNameHash) * 31 + genderHash) * 31 + authHash) * 31 + loadUrlHash) * 31 + this.authUrl.hashCode();
    }


    /**
     * Checks fields in constructor order and stops at the first difference. Strings use null-safe
     * equality and gender and isAuth use ==, so equal models always have equal hashCode values.
     */
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof YouzanServiceModel)) {
            return false;
        } else {
            YouzanServiceModel model = (YouzanServiceModel) other;
            if (!Intrinsics.areEqual(this.openUserId, model.openUserId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.avatar, model.avatar)) {
                return false;
            } else if (!Intrinsics.areEqual(this.extra, model.extra)) {
                return false;
            } else if (!Intrinsics.areEqual(this.nickName, model.nickName)) {
                return false;
            } else if (this.gender != model.gender) {
                return false;
            } else if (this.isAuth != model.isAuth) {
                return false;
            } else if (!Intrinsics.areEqual(this.loadUrl, model.loadUrl)) {
                return false;
            } else if (!Intrinsics.areEqual(this.authUrl, model.authUrl)) {
                return false;
            } else {
                return true;
            }
        }
    }
}
