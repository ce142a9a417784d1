package permissions;

/**
 * Receives the answer to a runtime permission request; returns true once it is done listening.
 */
public interface PermissionResultListener {
    /**
     * Returning false keeps listening for later results.
     */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
