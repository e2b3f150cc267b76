package com.ralverio.mobile2ndscreen.activity;

/**
 * HomeActivity's state between its page, the sign-in and the launch requests.
 */
class HomeActivityData {
    /** The page has told that it is ready (its startApplication command). */
    boolean ready = false;
    /** The activity was recreated from a saved state. */
    boolean restoredFromMemory = false;
    /** A sign-in or sign-out asked for by the page waits for its result. */
    boolean signInPending = false;
    /**
     * Kept apart from signInPending, so a sign-in and a sign-out can be pending together.
     */
    boolean signOutPending = false;
    /** The startup connect waits for the page's getOrbisInfo or the SSO check timeout. */
    boolean pendingSsoCheck = false;
    /** The intent came from a launch request (LaunchFromOtherActivity, ActivityLauncher). */
    boolean isLaunch = false;
    /** The launch request waits for a successful sign-in. */
    boolean launchPending = false;
    /** 0: no silent sign-in, 1: a silent sign-in runs, 2: it succeeded. */
    int signInStatus = 0;
    /** The launch request's type ("home"), or "". */
    String launchType = "";
    /**
     * Starts as null, unlike the String fields that default to "", so code reading it must allow
     * for null.
     */
    String smcId = null;
    /** The last app event sent to the page (Resume, Suspend). */
    String lastEvent = "";
    /**
     * Also null until set.
     */
    String cachePath = null;
}
