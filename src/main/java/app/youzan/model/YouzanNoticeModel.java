/*
 * Holds a notice as a type plus an untyped info payload and converts it to and from string-keyed
 * maps. The companion's fromMap reads an Integer "type" code, turns it into an OTYZNoticeType
 * through fromCode, and takes "info" as it is. toMap writes the type's ordinal and the info back
 * out. Fields are public and mutable, and equals and hashCode both use type and info, so they stay
 * consistent.
 */
package app.youzan.model;

import com.example.flu_youzan_service.model.OTYZNoticeType;

import java.util.Map;

import kotlin.collections.MapsKt;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class YouzanNoticeModel {

    @NotNull
    public OTYZNoticeType type;

    @Nullable
    public Object info;


    public YouzanNoticeModel(@NotNull OTYZNoticeType type, @Nullable Object info) {
        this.type = type;
        this.info = info;
    }

    /**
     * Each set bit in i replaces an argument with its default: bit 1 gives LOGIN for type and bit
     * 2 gives null for info. For i = 2 the passed type is kept and info becomes null.
     */
    public YouzanNoticeModel(OTYZNoticeType type, Object info, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? OTYZNoticeType.LOGIN : type, (i & 2) != 0 ? null : info);
    }

    /**
     * Passes mask 3, so both defaults apply and the model starts as LOGIN with null info.
     */
    public YouzanNoticeModel() {
        this(null, null, 3, null);
    }

    @NotNull
    public static final NoticeModelCompanion companion = new NoticeModelCompanion(null);


    public static final class NoticeModelCompanion {
        public NoticeModelCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public NoticeModelCompanion() {
        }


        /**
         * Codes 1 through 9 each select one type; 0, negatives and anything above 9 fall to None.
         */
        @NotNull
        public final OTYZNoticeType fromCode(int code) {

            switch (code) {
                case 1:
                    return OTYZNoticeType.LOGIN;
                case 2:
                    return OTYZNoticeType.SHARE;
                case 3:
                    return OTYZNoticeType.AUTH_SUCCEED;
                case 4:
                    return OTYZNoticeType.AUTH_FAILED;
                case 5:
                    return OTYZNoticeType.DISAGREE_PROTOCOL;
                case 6:
                    return OTYZNoticeType.ACCOUNT_CANCELLATION_SUCCEED;
                case 7:
                    return OTYZNoticeType.LOGIN_SUCCESS;
                case 8:
                    return OTYZNoticeType.ACCOUNT_CANCELLATION_FAILED;
                case 9:
                    return OTYZNoticeType.SHARE_NATIVE;

                default:
                    return OTYZNoticeType.None;
            }
        }


        /**
         * A null map, a missing "type" key or a non-Integer value such as a Long 2 all leave code
         * at 0, so the type becomes None rather than the LOGIN default of the no-argument
         * constructor. For {"type": 2, "info": x} the result is SHARE with info x.
         */
        @NotNull
        public final YouzanNoticeModel fromMap(@Nullable Map<String, ? extends Object> map) {
            Object typeValue;
            Object info;
            if (map != null) {
                typeValue = map.get("type");
            } else {
                typeValue = null;
            }
            int code = 0;
            if (!(typeValue instanceof Integer)) {
                typeValue = null;
            }
            Integer boxedCode = (Integer) typeValue;
            if (boxedCode != null) {
                code = boxedCode;
            }

            if (map != null) {
                info = map.get("info");
            } else {
                info = null;
            }

            return new YouzanNoticeModel(fromCode(code), info);
        }


    }

    @NotNull
    public final OTYZNoticeType getType() {
        return type;
    }

    @Nullable
    public final Object getInfo() {
        return info;
    }

    public final void setType(@NotNull OTYZNoticeType type) {
        // Throws when type is null, which keeps the non-null contract that hashCode and toMap rely
        // on when they dereference type.
        Intrinsics.checkNotNullParameter(type, "<set-?>");
        this.type = type;
    }

    public final void setInfo(@Nullable Object info) {
        this.info = info;
    }

    /**
     * 返回Map类型
     */
    @NotNull
    public final Map<String, Object> toMap() {
        // Stores type.ordinal() under "type", so the number written depends on the constant's
        // declaration position in OTYZNoticeType. Info goes in unchanged, including null.
        return MapsKt.mapOf(new Pair<>("type", this.type.ordinal()), new Pair<>("info", this.info));
    }

    @NotNull
    public final OTYZNoticeType component1() {
        return this.type;
    }

    @Nullable
    public final Object component2() {
        return this.info;
    }

    @NotNull
    public final YouzanNoticeModel copy(@NotNull OTYZNoticeType type, @Nullable Object info) {
        Intrinsics.checkNotNullParameter(type, "type");
        return new YouzanNoticeModel(type, info);
    }

    /**
     * A set bit in mask takes that field from model instead of the argument: mask 1 keeps model's
     * type, mask 2 keeps its info, and mask 3 copies both. The final copy call still rejects a
     * null type.
     */
    public static YouzanNoticeModel copy(YouzanNoticeModel model, OTYZNoticeType type, Object info, int mask, Object marker) {
        if ((mask & 1) != 0) {
            type = model.type;
        }

        if ((mask & 2) != 0) {
            info = model.info;
        }

        return model.copy(type, info);
    }

    @Override
    @NotNull
    public String toString() {
        return "YouzanNoticeModel(type=" + this.type + ", info=" + this.info + ")";
    }


    @Override
    public int hashCode() {
        int infoHash;
        // The result is the type hash times 31 plus the info hash, with null info counting as 0,
        // so two models with the same type and null info hash alike.
        int result = this.type.hashCode() * 31;
        Object info = this.info;
        if (info == null) {
            infoHash = 0;
        } else {
            infoHash = info.hashCode();
        }

        return result + infoHash;
    }


    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof YouzanNoticeModel)) {
            return false;
        } else {
            YouzanNoticeModel model = (YouzanNoticeModel) other;
            // Types are compared by reference, which is enough for enum constants; info uses
            // null-safe equality.
            if (this.type != model.type) {
                return false;
            } else if (!Intrinsics.areEqual(this.info, model.info)) {
                return false;
            } else {
                return true;
            }
        }
    }
}
