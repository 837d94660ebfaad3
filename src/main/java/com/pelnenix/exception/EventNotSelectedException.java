/*
 * Unchecked marker exception with no message or cause, so callers need not declare it.
 */
package com.pelnenix.exception;

public class EventNotSelectedException extends RuntimeException {}
