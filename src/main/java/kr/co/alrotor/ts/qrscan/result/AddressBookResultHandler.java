/*
 * A final ResultHandler that passes the activity and parsed result up and adds no behaviour.
 */
package kr.co.alrotor.ts.qrscan.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

public final class AddressBookResultHandler extends ResultHandler {

  public AddressBookResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }
}
