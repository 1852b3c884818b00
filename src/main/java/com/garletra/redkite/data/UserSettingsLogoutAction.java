/*
 * Callback that UserSettings.logout runs after a successful server logout has cleared the local
 * values.
 */
package com.garletra.redkite.data;

public interface UserSettingsLogoutAction {
    void doLogoutAction();
}
