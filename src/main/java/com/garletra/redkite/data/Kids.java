/*
 * Holds one child's id, name and termly-report flag, as written to and read back from
 * UserSettings.
 */
package com.garletra.redkite.data;

import com.garletra.redkite.util.Utils;

public class Kids {
    public String id;
    public String name;
    public String feature_termly_reports;

    public Kids(){
        feature_termly_reports = "0";
    }

    public String firstName(){
        return Utils.getFirstWord(name);
    }
}
