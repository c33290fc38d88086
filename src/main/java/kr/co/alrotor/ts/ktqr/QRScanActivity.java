/*
 * Scans camera frames for QR codes and accepts only a URI that starts with the install-page prefix
 * from string resources. The rest of that URI is decrypted, given the M-code prefix and passed to
 * the NFC hub, whose callbacks show progress, report errors or open a web scene. The camera opens
 * only when onResume has looked up the views and the surface exists, so openCamera runs from both
 * onResume and surfaceCreated. The camera closes from both onPause and surfaceDestroyed. Each
 * rejection shows a toast and posts MSG_RESTART_PREVIEW to the CaptureActivityHandler through
 * restartPreviewAfterDelay.
 */
package kr.co.alrotor.ts.ktqr;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.kt.nfclibrary.data.MCodeData;
import com.kt.nfclibrary.record.McodeRecord;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ktnfc.INFCListener;
import kr.co.alrotor.ts.ktnfc.NFCErrorCode;
import kr.co.alrotor.ts.ktnfc.NFCManager;
import kr.co.alrotor.ts.qrscan.result.AddressBookResultHandler;
import kr.co.alrotor.ts.qrscan.result.CalendarResultHandler;
import kr.co.alrotor.ts.qrscan.result.EmailAddressResultHandler;
import kr.co.alrotor.ts.qrscan.result.GeoResultHandler;
import kr.co.alrotor.ts.qrscan.result.ProductResultHandler;
import kr.co.alrotor.ts.qrscan.result.ResultHandler;
import kr.co.alrotor.ts.qrscan.result.ResultHandlerFactory;
import kr.co.alrotor.ts.qrscan.result.SMSResultHandler;
import kr.co.alrotor.ts.qrscan.result.TelResultHandler;
import kr.co.alrotor.ts.qrscan.result.TextResultHandler;
import kr.co.alrotor.ts.qrscan.result.URIResultHandler;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.ui.common.BaseActivity;
import kr.co.alrotor.ts.utils.CryptUtils;
import kr.co.alrotor.ts.utils.Prefs;

/**
 * Implements CameraConst so the MSG_ codes can be used unqualified, for example
 * MSG_RESTART_PREVIEW in restartPreviewAfterDelay.
 */
public class QRScanActivity extends BaseActivity implements SurfaceHolder.Callback,
        INFCListener, CameraConst {

    private TextView statusView;
    private View resultView;
    private Result lastResult;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; openCamera needs it true because the
     * driver is opened on this holder's surface.
     */
    private boolean surfaceCreated;

    /**
     * Null whenever the camera is not open: openCamera creates it and closeCamera quits it and
     * nulls it. Callers such as restartPreviewAfterDelay check for null before posting.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * While true, openCamera does nothing.
     */
    private boolean decodingImage;
    private SurfaceHolder holder;
    private TextView topTitle;
    private SurfaceView surface;
    private TextView qrTitleBar;
    private ImageButton backBtn;
    private NFCManager nfcManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_qrscan);

        /*------------------------ 카메라부분 --------------------------------*/
        CameraManager.init(getApplication());

        // Sets nfcManager once per creation; handleDecode calls hubStart on it, so it must be set
        // before any scan result arrives.
        initializeNFC();
    }

    /*------------------------ 카메라부분 개시  --------------------------------*/

    public CaptureActivityHandler getHandler() {
        return handler;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Drops the previous handler and result. On the first resume the surface does not exist
        // yet, so openCamera below does nothing and surfaceCreated opens the camera later.
        handler = null;
        lastResult = null;

        initSurfaceView();

        openCamera();

        topTitle = (TextView) findViewById(R.id.topTitle);

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(CameraManager.get());

        resultView = findViewById(R.id.result_view);
        statusView = (TextView) findViewById(R.id.status_view);

        qrTitleBar = (TextView) findViewById(R.id.qrTitle);

        backBtn = (ImageButton) findViewById(R.id.backBtn);

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        // resetStatusView dereferences the views looked up above, so it must stay after these
        // findViewById calls.
        resetStatusView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        closeCamera();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back while a result is shown goes back to scanning instead of leaving.
                // resetStatusView clears lastResult, so a second Back reaches the default
                // behaviour.
                if (lastResult != null) {
                    restartPreviewAfterDelay(0L);
                    return true;
                }
                break;
            default: {

            }
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void openCamera() {
        if (holder != null && surfaceCreated && !decodingImage) {

            try {
                // openDriver needs a created surface, which the guard above ensures.
                CameraManager.get().openDriver(holder);
                Tracer.d(
                        "Camera open"
                );

                Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();

                // Only QR codes are decoded, and their text is read as UTF-8.
                decodeFormats.add(BarcodeFormat.QR_CODE);
                handler = new CaptureActivityHandler(this, decodeFormats,
                        "utf-8");

            } catch (Exception e) {
                // Errors are only logged; handler then keeps its earlier value, null after
                // onResume, so later restart requests are not posted.
                Tracer.d("", e);
            }
        }
    }

    private void closeCamera() {
        if (handler != null) {
            // Stops the decode loop before the driver is closed below, so the handler does not
            // keep working with a released camera.
            handler.quitSynchronously();
            handler = null;
        }

        try {
            CameraManager.get().closeDriver();
            Tracer.d("Camera closed");
        } catch (Exception e) {
            Tracer.d("", e);
        }
    }

    private void initSurfaceView() {
        // The callback is registered only while no surface exists; otherwise the holder from an
        // earlier pass is still registered.
        if (!surfaceCreated) {
            surface = (SurfaceView) findViewById(R.id.preview_view);
            holder = surface.getHolder();
            holder.addCallback(this);
            // Legacy surface type for camera previews; newer Android versions set it automatically
            // and ignore this call.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Size changes are ignored; the camera stays open with its existing setup.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    /**
     * If onResume has already run, this opens the camera; before that, holder is still null and
     * openCamera does nothing.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceCreated = true;
        openCamera();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceCreated = false;
        closeCamera();
    }

    /**
     * Picks a handler by parsed type and falls back to TextResultHandler. For example, a "tel:"
     * payload parses as TEL and gets a TelResultHandler.
     */
    private ResultHandler makeResultHandler(Result rawResult) {
        ParsedResult result = parseResult(rawResult);

        ResultHandler handler;

        switch (result.getType()) {
            case ADDRESSBOOK: {
                handler = new AddressBookResultHandler(this, result);
            }
            break;
            case EMAIL_ADDRESS: {
                handler = new EmailAddressResultHandler(this, result);
            }
            break;
            case PRODUCT: {
                handler = new ProductResultHandler(this, result, rawResult);
            }
            break;
            case URI: {
                handler = new URIResultHandler(this, result);
            }
            break;
            case GEO: {
                handler = new GeoResultHandler(this, result);
            }
            break;
            case TEL: {
                handler = new TelResultHandler(this, result);
            }
            break;
            case SMS: {
                handler = new SMSResultHandler(this, result);
            }
            break;
            case CALENDAR: {
                handler = new CalendarResultHandler(this, result);
            }
            break;
            default: {
                handler = new TextResultHandler(this, result, rawResult);
            }
            break;
        }

        return handler;
    }

    private static ParsedResult parseResult(Result rawResult) {
        return ResultParser.parseResult(rawResult);
    }

    public void handleDecode(Result rawResult, Bitmap barcode) {
        lastResult = rawResult;
        // The handler gives the type and display text used in the logs, and for URIs the parsed
        // result read below.
        ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);

        statusView.setVisibility(View.GONE);
        viewfinderView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);

        Tracer.d("rawResult.getBarcodeFormat() : " + rawResult.getBarcodeFormat().toString());
        Tracer.d("resultHandler.getType() : " + resultHandler.getType().toString());
        Tracer.d("resultHandler.getDisplayContents() : " + resultHandler.getDisplayContents());

        ParsedResult result = ResultParser.parseResult(rawResult);
        URIParsedResult urlResult = null;
        // Starts true; each rejection path sets it false, and the block at the end then restarts
        // scanning.
        boolean result_flag = true;

        // Only URI codes pointing at the install page are accepted
        switch (result.getType()) {
            case URI: {
                // Relies on the factory's handler for a URI code returning a URIParsedResult.
                urlResult = (URIParsedResult) resultHandler.getResult();
            }
            break;
            default: {
                result_flag = false;
            }
            break;
        }

        if (urlResult != null) {
            String szURI = urlResult.getURI();
            Tracer.d("URI : " + szURI);

            String szCheckInstallPage = string(R.string.cp_install_page);
            Tracer.d("Check Install Page : "
                    + szCheckInstallPage);

            if (szURI.startsWith(szCheckInstallPage)) {
                // Everything after the prefix is the encrypted code. For example, with a
                // 20-character prefix and a 52-character URI, the last 32 characters are kept and
                // trimmed.
                String szEncryptedMCode = szURI.substring(szCheckInstallPage.length()).trim();
                Tracer.d("EncryptedData : " + szEncryptedMCode);

                try {
                    // Only UnsupportedEncodingException is handled here; it marks the scan as
                    // failed.
                    String szMCode = CryptUtils.SEEDDecoding(szEncryptedMCode.trim(), string(R.string.touchstar_master));
                    String szFinalMCode = string(R.string.nfc_mcode_prefix) + szMCode;
                    Tracer.d("mCode : " + szFinalMCode);
                    McodeRecord mcodeRecord = new McodeRecord(szFinalMCode);

                    // On success the preview is not restarted here. The result view stays up until
                    // an NFC callback, cancelling the dialog or Back restarts scanning.
                    nfcManager.hubStart(QRScanActivity.this, QRScanActivity.this, mcodeRecord);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    result_flag = false;
                }
            } else {
                result_flag = false;
            }
        }

        if (result_flag == false) {
            showToastMessage(string(R.string.qr_scan_fail), Toast.LENGTH_SHORT);

            // The toast plus restart returns straight to the viewfinder after any rejected code.
            restartPreviewAfterDelay(0L);
        }
    }

    public void restartPreviewAfterDelay(long delayMS) {
        // With handler null, only the views are reset and decoding stays stopped.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(MSG_RESTART_PREVIEW, delayMS);
        }
        // Runs right away, whatever the delay; with delayMS 0 the restart message is also queued
        // at once.
        resetStatusView();
    }

    /**
     * Needs the views found in onResume(). Hides the result, forgets it and shows the viewfinder
     * again.
     */
    private void resetStatusView() {
        lastResult = null;
        resultView.setVisibility(View.GONE);
        statusView.setText(R.string.qr_scan_text);
        topTitle.setText(R.string.qr_scan_text);
        qrTitleBar.setText(R.string.qr_title);
        viewfinderView.setVisibility(View.VISIBLE);
    }

    private void initializeNFC() {
        nfcManager = NFCManager.getInstance();

        // Must run before getSecureID below.
        nfcManager.initialize(this);

        // The secure ID is stored only when Prefs has none saved yet; an ID already stored is
        // kept.
        if (Prefs.getSecID(this).length() == 0)
            Prefs.setSecID(this, nfcManager.getSecureID());
    }

    @Override
    public void onNFCHubStart() {
        // The dialog is built once and reused on later hub starts.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops all hub work and returns to scanning. progressDialog is
                    // nulled so the next hub start builds a fresh dialog.
                    NFCManager.getInstance().hubCancelAll();

                    restartPreviewAfterDelay(0L);

                    progressDialog.dismiss();
                    progressDialog = null;
                }
            });
        }

        progressDialog.setMessage(string(R.string.loading));
        progressDialog.show();
    }

    @Override
    public void onNFCHubConnected(final String ip_addr) {

        Tracer.d("onNFCHubConnected : " + ip_addr);
    }

    @Override
    public void onNFCHubError(final long errCode) {
        dismissProgressDialog();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The long error code is cast to int for the message lookup.
                Tracer.d(NFCErrorCode.getErrorMsg(getContext(),
                        (int) errCode));

                showToastMessage(NFCErrorCode.getErrorMsg(getContext(), (int) errCode),
                        Toast.LENGTH_SHORT);

                // After a hub error, scanning resumes and the result view is hidden.
                restartPreviewAfterDelay(0L);
            }
        });
    }

    @Override
    public void onNFCHubData(final MCodeData mcodeData) {
        dismissProgressDialog();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Web data takes priority; app data is only logged. If neither is present nothing
                // happens and the preview is not restarted.
                if (mcodeData.getWebData() != null) {
                    Tracer.d(
                            "webData url: " + mcodeData.getWebData().getUrl() + "\n"
                    );

                    // Opens the hub's URL in the web activity.
                    moveToScene(Const.ACTIVITY_WEB, mcodeData.getWebData().getUrl(), 0L, false);
                } else if (mcodeData.getAppData() != null) {
                    Tracer.d(
                            "appData name: " + mcodeData.getAppData().getAppName() + "\n"
                                    + "appData pkg: " + mcodeData.getAppData().getAppPackage() + "\n"
                    );
                }
            }
        });
    }

    @Override
    public void onNFCRejected(final int errCode) {
        dismissProgressDialog();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike onNFCHubError, this only shows the message and does not restart the
                // preview.
                showToastMessage(NFCErrorCode.getErrorMsg(getContext(), errCode),
                        Toast.LENGTH_SHORT);
            }
        });
    }
}
