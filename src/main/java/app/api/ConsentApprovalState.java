/*
 * Lists four summary states of consent approval, carrying no data.
 */
package app.api;

public enum ConsentApprovalState {
    HAS_NONE,
    ALL_APPROVED,
    HAS_UNKNOWN,
    ALL_APPROVED_OR_REFUSED
}
