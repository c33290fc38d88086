/*
 * Four constants naming where a scan request came from, with NONE for none.
 */
package kr.co.alrotor.ts.qrscan;

enum IntentSource {
  NATIVE_APP_INTENT,
  PRODUCT_SEARCH_LINK,
  ZXING_LINK,
  NONE
}
