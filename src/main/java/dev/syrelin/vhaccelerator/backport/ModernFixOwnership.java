/*
 * Reported states of ModernFix's presence and activity.
 */
package dev.syrelin.vhaccelerator.backport;

public enum ModernFixOwnership { ABSENT, ACTIVE, INACTIVE, UNKNOWN }
