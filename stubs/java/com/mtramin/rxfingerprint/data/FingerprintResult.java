/*
 * Stand-in for RxFingerprint (not served by the registry): the outcome of one fingerprint reading.
 */
package com.mtramin.rxfingerprint.data;

public enum FingerprintResult {
    FAILED, HELP, AUTHENTICATED
}
