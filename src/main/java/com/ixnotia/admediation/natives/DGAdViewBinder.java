/*
 * An immutable set of resource ids filled through the Builder. The layout id is required by the
 * Builder's constructor, and every other id is optional. Each setter returns the Builder so calls
 * chain. build copies the values, so later Builder changes do not reach a binder already built.
 */
package com.ixnotia.admediation.natives;

/**
 * Layout and view ids a native ad is rendered into.
 */
public class DGAdViewBinder {
    public final int layoutId;
    public final int titleId;
    public final int textId;
    public final int mediaLayoutId;
    public final int iconImageId;
    public final int callToActionId;
    public final int privacyInformationIconImageId;

    private DGAdViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        mediaLayoutId = builder.mediaLayoutId;
        iconImageId = builder.iconImageId;
        callToActionId = builder.callToActionId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    public static class Builder {
        private final int layoutId;
        /**
         * Ids never set stay 0, the int default, which Android uses to mean no resource.
         */
        private int titleId;
        private int textId;
        private int mediaLayoutId;
        private int iconImageId;
        private int callToActionId;
        private int privacyInformationIconImageId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder textId(int id) {
            textId = id;
            return this;
        }

        public Builder mediaLayoutId(int id) {
            mediaLayoutId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        public Builder callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            privacyInformationIconImageId = id;
            return this;
        }

        /**
         * Each call makes a new binder from the Builder's current values, so one Builder can
         * produce several binders.
         */
        public DGAdViewBinder build() {
            return new DGAdViewBinder(this);
        }
    }
}
