/*
 * Maps a Wi-Fi network type string to one of three security kinds.
 */
package kr.co.alrotor.ts.qrscan.wifi;

/**
 * Enum for the 3 common network types.
 */
enum NetworkType {
  WEP,
  WPA,
  NO_PASSWORD;

  static NetworkType forIntentValue(String networkTypeString) {
    if (networkTypeString == null) {
      return NO_PASSWORD;
    }
    if ("WPA".equals(networkTypeString)) {
      return WPA;
    }
    if ("WEP".equals(networkTypeString)) {
      return WEP;
    }
    if ("nopass".equals(networkTypeString)) {
      return NO_PASSWORD;
    }
	// Any other value, including lowercase "wpa" or an empty string, is rejected, while null
	// counts as no password.
	throw new IllegalArgumentException(networkTypeString);
  }
}
