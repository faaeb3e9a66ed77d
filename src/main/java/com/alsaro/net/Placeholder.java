/*
 * An empty final class with no members or behaviour.
 */
package com.alsaro.net;

public final class Placeholder {}
