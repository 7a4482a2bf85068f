/*
 * Pairs a backport feature with its chosen owner and a reason.
 */
package dev.syrelin.vhaccelerator.backport;

public record BackportDecision(BackportFeature feature, BackportOwner owner, String reason) {}
