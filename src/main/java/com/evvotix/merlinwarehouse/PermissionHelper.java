/*
 * Each overload passes its arguments straight to the given activity's own requestPermissions, so
 * the outcome is delivered back to that activity against the same requestCode rather than returned
 * here. The separate overloads bind each activity class at compile time, and only Preferences also
 * gets a rationale check.
 */
package com.evvotix.merlinwarehouse;

/**
 * Static wrappers for the runtime permission calls of several activities.
 */
public final class PermissionHelper {
    
    public static void requestPermissions(Preferences activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
    
    public static void requestPermissions(SOPBatchPicking activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
    
    public static void requestPermissions(SOPPickOrder activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
    
    public static void requestPermissions(SOPPickSelectOrders activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
    
    public static void requestPermissions(StockEnquiry activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
    
    /**
     * Returns the activity's own answer on whether to explain the permission before asking again;
     * no state is kept here.
     */
    public static boolean shouldShowRationale(Preferences activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
