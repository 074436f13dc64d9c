// Stand-in for the Nammu permission library's PermissionCallback.
package pl.tajchert.nammu;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
