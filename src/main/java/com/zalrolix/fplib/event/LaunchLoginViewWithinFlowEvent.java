package com.zalrolix.fplib.event;

/**
 * Posted on AppBus when a library screen needs the user to sign in.
 */
public class LaunchLoginViewWithinFlowEvent {
}
