/*
 * Who, if anyone, provides a backport feature.
 */
package dev.syrelin.vhaccelerator.backport;

public enum BackportOwner { VHA, MODERNFIX, DISABLED, UNAVAILABLE }
