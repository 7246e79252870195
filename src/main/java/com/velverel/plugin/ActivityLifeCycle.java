package com.velverel.plugin;

/**
 * The main activity's steps that the game forwards to its plug-ins.
 */
public enum ActivityLifeCycle {
    Create,
    Resume
}
