/*
 * Receives the child that the user tapped in NavigationAdapter's pick-child list.
 */
package com.garletra.redkite.adapters;

import com.garletra.redkite.data.Kids;

public interface NavigationAdapterAction {
    void SelectChild(Kids kid);
}
