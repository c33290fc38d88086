/*
 * A final ResultHandler that only forwards its activity and parsed result to the superclass.
 */
package kr.co.alrotor.ts.qrscan.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

public final class GeoResultHandler extends ResultHandler {

  public GeoResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }
}
