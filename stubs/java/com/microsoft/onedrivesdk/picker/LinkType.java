/*
 * Stand-in for the OneDrive picker SDK (not served by the registry): the kind of link asked for.
 */
package com.microsoft.onedrivesdk.picker;

public enum LinkType {
    /**
     * The SDK also has DownloadLink.
     */
    WebViewLink
}
