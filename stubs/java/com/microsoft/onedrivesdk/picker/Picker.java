/*
 * Stand-in for the OneDrive picker SDK (not served by the registry): picks through the platform's
 * document chooser instead of the OneDrive service.
 */
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public class Picker implements IPicker {

    private static final int REQUEST_CODE = 0xD1CE;
    private Activity activity;

    public static IPicker createPicker(String appId) {
        // The app id is ignored in this stub, unlike the OneDrive SDK, where it identifies the app
        // to the OneDrive service.
        return new Picker();
    }

    @Override
    public void startPicking(Activity activity, LinkType linkType) {
        this.activity = activity;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public IPickerResult getPickerResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        final Uri link = data.getData();
        final String name = displayName(link);
        return new IPickerResult() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Uri getLink() {
                return link;
            }
        };
    }

    private String displayName(Uri link) {
        Cursor cursor = activity == null ? null : activity.getContentResolver()
                .query(link, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return link.getLastPathSegment();
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : link.getLastPathSegment();
        } finally {
            cursor.close();
        }
    }
}
