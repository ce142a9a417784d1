package camera.interop;

import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.core.util.Preconditions;

public final class Camera2CameraInfo {
    private final Camera2CameraInfoImpl cameraInfoImpl;

    public Camera2CameraInfo(Camera2CameraInfoImpl cameraInfoImpl) {
        this.cameraInfoImpl = cameraInfoImpl;
    }

    // Reaches the Camera2 view through the camera info's internal implementation
    public static Camera2CameraInfo from(CameraInfo cameraInfo) {
        CameraInfoInternal implementation = ((CameraInfoInternal) cameraInfo).getImplementation();
        // Fails with this message for any camera info whose implementation is not Camera2's, instead of
        // a cast exception at the next line.
        Preconditions.checkArgument(implementation instanceof Camera2CameraInfoImpl, "CameraInfo doesn't contain Camera2 implementation.");
        return new Camera2CameraInfo((Camera2CameraInfoImpl) implementation);
    }

    public String getCameraId() {
        return this.cameraInfoImpl.getCameraId();
    }
}
