/*
 * Integer message codes for the scan loop; classes that implement this interface can use them
 * without qualification.
 */
package kr.co.alrotor.ts.ktqr;

public interface CameraConst {

    final int MSG_AUTO_FOCUS = 1;
    final int MSG_RESTART_PREVIEW = 2;
    final int MSG_DECODE_SUCCEEDED = 3;
    final int MSG_DECODE_FAILED = 4;
    final int MSG_RETURN_SCAN_RESULT = 5;
    final int MSG_DECODE = 6;
    final int MSG_QUIT = 7;

}
