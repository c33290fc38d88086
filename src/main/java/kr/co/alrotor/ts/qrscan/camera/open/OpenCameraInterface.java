/*
 * Abstraction over opening a camera, leaving the choice of camera to implementations.
 */
package kr.co.alrotor.ts.qrscan.camera.open;

import android.hardware.Camera;

public interface OpenCameraInterface {
    Camera open();
}
