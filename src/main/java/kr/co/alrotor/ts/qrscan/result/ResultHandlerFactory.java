/*
 * Turns a raw ZXing decode result into a type-specific ResultHandler. ZXing's ResultParser first
 * classifies the text, and the parsed type then picks the handler class that wraps it. Plain text
 * is the fallback.
 */
package kr.co.alrotor.ts.qrscan.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

import kr.co.alrotor.ts.ktqr.QRScanActivity;

public final class ResultHandlerFactory {

  /**
   * Static-only factory, so it is never instantiated.
   */
  private ResultHandlerFactory() {
  }

  public static ResultHandler makeResultHandler(QRScanActivity activity, Result rawResult) {
    ParsedResult result = parseResult(rawResult);
    switch (result.getType()) {
      case ADDRESSBOOK:
        return new AddressBookResultHandler(activity, result);
      case EMAIL_ADDRESS:
        return new EmailAddressResultHandler(activity, result);
      case PRODUCT:
        // Product and text handlers also get the raw result alongside the parsed one.
        return new ProductResultHandler(activity, result, rawResult);
      case URI:
        return new URIResultHandler(activity, result);
      case WIFI:
        return new WifiResultHandler(activity, result);
      case GEO:
        return new GeoResultHandler(activity, result);
      case TEL:
        return new TelResultHandler(activity, result);
      case SMS:
        return new SMSResultHandler(activity, result);
      case CALENDAR:
        return new CalendarResultHandler(activity, result);
      // Any type without its own case, such as ISBN or VIN, ends up here.
      default:
        return new TextResultHandler(activity, result, rawResult);
    }
  }

  private static ParsedResult parseResult(Result rawResult) {
    return ResultParser.parseResult(rawResult);
  }

}
