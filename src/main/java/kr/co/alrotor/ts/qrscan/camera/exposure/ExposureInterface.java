/*
 * Strategy that adjusts camera exposure settings for a given light on/off flag.
 */
package kr.co.alrotor.ts.qrscan.camera.exposure;

import android.hardware.Camera;

public interface ExposureInterface {
    void setExposure(Camera.Parameters parameters, boolean lightOn);
}
