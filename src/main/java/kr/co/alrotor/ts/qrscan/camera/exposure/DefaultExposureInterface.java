/*
 * Exposure strategy that leaves the camera parameters untouched, whatever the light flag says.
 */
package kr.co.alrotor.ts.qrscan.camera.exposure;

import android.hardware.Camera;

public final class DefaultExposureInterface implements ExposureInterface {

    @Override
    public void setExposure(Camera.Parameters parameters, boolean lightOn) {
        //no OP
    }
}
