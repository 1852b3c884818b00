/*
 * Enumerates the menu and account actions that a NavigationItem carries to tell its handler what
 * to do.
 */
package com.garletra.redkite.data;

public enum ActionType {
    HOME,
    HOMEWORK,
    TIMETABLE,
    NOTIFICATION,
    SETTINGS,
    LOGOUT,
    USERS,
    PARENT_PORTAL,
    ATTENDANCE,
    BEHAVIOUR,
    REPORTS,
    REPORT_SETTINGS,
    MY_TEACHER,
    SELECT_CHILD,
    CLEAR_USER,
    SWiTCH_TEACHER_PARENT,
    MY_NAME,
    SCORE
}
