package dev.syrelin.vhaccelerator.backport;

/**
 * Backport features that a BackportDecision is about.
 */
public enum BackportFeature { }
