/*
 * Immutable event carrying whether a download finished before its sheet closed and the item's
 * short name, both fixed at construction.
 */
package com.privolor.livewallpaper.events;

/** Posted when a download/apply sheet closes: whether its download completed, for which item. */
public class DialogDissmisedEvent {
    public final boolean downloadCompleted;
    public final String shortName;

    public DialogDissmisedEvent(boolean downloadCompleted, String shortName) {
        this.downloadCompleted = downloadCompleted;
        this.shortName = shortName;
    }
}
