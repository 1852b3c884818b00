/*
 * Stand-in for the OneDrive picker SDK (not served by the registry): starts a pick and reads its
 * result.
 */
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;

public interface IPicker {

    void startPicking(Activity activity, LinkType linkType);

    /** The chosen document, or null when the result is not this picker's or was cancelled. */
    IPickerResult getPickerResult(int requestCode, int resultCode, Intent data);
}
