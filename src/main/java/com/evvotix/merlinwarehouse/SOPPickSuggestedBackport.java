/*
 * Declares an empty final class with no members.
 */
package com.evvotix.merlinwarehouse;

public final class SOPPickSuggestedBackport {
}
