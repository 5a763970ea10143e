/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.lanlenix.app.ui;

public final class PlayerActivity$$ExternalSyntheticBackport0 {}
