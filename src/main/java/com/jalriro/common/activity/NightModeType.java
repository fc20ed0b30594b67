package com.jalriro.common.activity;

/**
 * Night mode choice for ActivityHelper.setNightMode: Auto follows the system, Disable stays light.
 */
public enum NightModeType {
    /**
     * No choice forces dark mode; only Auto or Disable.
     */
    Auto,
    Disable
}
