/*
 * Stand-in for the OneDrive picker SDK (not served by the registry): the chosen document.
 */
package com.microsoft.onedrivesdk.picker;

import android.net.Uri;

/**
 * The SDK's result also gives the link type, size and thumbnails.
 */
public interface IPickerResult {

    String getName();

    Uri getLink();
}
