package v;

import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.core.util.Preconditions;

public final class h_2 {
    private final Camera2CameraInfoImpl a;

    public h_2(Camera2CameraInfoImpl cameraInfoImpl) {
        this.a = cameraInfoImpl;
    }

    // Reaches the Camera2 view through the camera info's internal implementation
    public static h_2 a(CameraInfo cameraInfo) {
        CameraInfoInternal implementation = ((CameraInfoInternal) cameraInfo).getImplementation();
        // Fails with this message for any camera info whose implementation is not Camera2's, instead of
        // a cast exception at the next line.
        Preconditions.checkArgument(implementation instanceof Camera2CameraInfoImpl, "CameraInfo doesn't contain Camera2 implementation.");
        return new h_2((Camera2CameraInfoImpl) implementation);
    }

    public String b() {
        return this.a.getCameraId();
    }
}
