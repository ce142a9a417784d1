package permissions;

/**
 * An activity that asks for runtime permissions and hands the answer to the given listener.
 */
public interface PermissionRequester {
    /**
     * requestCode is passed back to the listener, so a caller can tell its own request apart.
     */
    void requestPermissions(String[] permissions, int requestCode, PermissionResultListener listener);
}
