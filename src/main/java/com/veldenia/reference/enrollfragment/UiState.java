/*
 * Screen phases that setState switches between; DONE changes no view.
 */
package com.veldenia.reference.enrollfragment;

public enum UiState {
    BEFORE_ENROLL,
    ENTERING_NAME,
    ENROLLING,
    ADAPTING,
    DONE
}
