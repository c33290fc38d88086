/*
 * A request whose body is a fixed VersionInfoRequest element naming the Android OS and an app
 * name. It takes no parameters.
 */
package com.kt.nfclibrary.net;

public class VersionInfoRequest extends NHGPRequest {

    @Override
    protected void fillBody(StringBuilder sb) {
        sb.append("<VersionInfoRequest OS=\"Android\" appName=\"NFCManager\"></VersionInfoRequest>");
    }

}
