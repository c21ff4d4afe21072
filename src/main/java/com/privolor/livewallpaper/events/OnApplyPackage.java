/*
 * Immutable request to apply a package, built either directly, which never asks for the preview,
 * or through Builder, which can set both fields.
 */
package com.privolor.livewallpaper.events;

/** Asks the app to apply the live wallpaper package, optionally showing its preview screen. */
public class OnApplyPackage {
    private final String packageName;
    private final boolean showPreviewScreen;

    public OnApplyPackage(String packageName) {
        this(packageName, false);
    }

    private OnApplyPackage(String packageName, boolean showPreviewScreen) {
        this.packageName = packageName;
        this.showPreviewScreen = showPreviewScreen;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isShowPreviewScreen() {
        return showPreviewScreen;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builder fields start as null and false, so build() without packageName yields a request with
     * a null package name; each setter returns the builder for chaining.
     */
    public static class Builder {
        private String packageName;
        private boolean showPreviewScreen;

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder showPreviewScreen(boolean showPreviewScreen) {
            this.showPreviewScreen = showPreviewScreen;
            return this;
        }

        public OnApplyPackage build() {
            return new OnApplyPackage(packageName, showPreviewScreen);
        }
    }
}
