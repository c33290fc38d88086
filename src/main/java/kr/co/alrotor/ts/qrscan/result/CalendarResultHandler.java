/*
 * A final ResultHandler whose constructor only hands the activity and parsed result upward.
 */
package kr.co.alrotor.ts.qrscan.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

public final class CalendarResultHandler extends ResultHandler {

  public CalendarResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }
}
