package kr.co.alrotor.ts.qrscan.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * A decoded code with its parsed content; the subclasses name the content types.
 */
public abstract class ResultHandler {
  private final ParsedResult result;

  ResultHandler(Activity activity, ParsedResult result) {
    this.result = result;
  }

  ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    this(activity, result);
  }

  public ParsedResult getResult() {
    return result;
  }

  public ParsedResultType getType() {
    return result.getType();
  }

  /**
   * The content as text to show, e.g. the URI of a URI code.
   */
  public CharSequence getDisplayContents() {
    return result.getDisplayResult().replace("\r", "");
  }
}
