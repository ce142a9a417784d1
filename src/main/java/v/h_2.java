package v;

import S.f_2;

import androidx.camera.camera2.internal.M_2;

import w.n_2;

import z.x_2;

public final class h_2 {
    private final M_2 a;

    public h_2(M_2 cameraInfoImpl) {
        this.a = cameraInfoImpl;
    }

    // Reaches the Camera2 view through the camera info's internal implementation
    public static h_2 a(n_2 cameraInfo) {
        x_2 implementation = ((x_2) cameraInfo).d();
        // Fails with this message for any camera info whose implementation is not M_2, instead of
        // a cast exception at the next line.
        f_2.b(implementation instanceof M_2, "CameraInfo doesn't contain Camera2 implementation.");
        return ((M_2) implementation).l();
    }

    public String b() {
        return this.a.b();
    }
}
