package com.sydavia.android.lib.servercommunication;

/**
 * Says whether an operation needs, accepts or ignores authentication.
 */
public enum AuthRequirement {
    // Authentication is required for the operation
    REQUIRED,
    // Authentication is optional for the operation
    OPTIONAL,
    // no authentication needed
    NOT_REQUIRED
}
