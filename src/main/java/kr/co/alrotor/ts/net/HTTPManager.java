/*
 * Runs CP and OPG network requests on a background AsyncTask and hands the parsed result back to
 * an IHTTPListener on the main thread. send starts a RequestTask, whose doInBackground calls
 * process to dispatch on the command constant. Each request handler builds a POST with timeouts
 * read from string resources, logs the response, and returns a parsed model only on HTTP OK,
 * otherwise null. The listener gets onHTTPRequestStart before the work and onHTTPResult with the
 * command and result afterwards. One instance is shared process-wide and keeps the Context it was
 * first created with.
 */
package kr.co.alrotor.ts.net;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.net.model.CPMySet;
import kr.co.alrotor.ts.net.model.CPResult;
import kr.co.alrotor.ts.net.model.OPGAppInstall;
import kr.co.alrotor.ts.net.model.OPGResult;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.utils.CryptUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class HTTPManager {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile HTTPManager manager;
    private Context context;

    private HTTPManager(Context context) {
        this.context = context;
    }

    /**
     * Once the instance exists, later context arguments are ignored and the first caller's Context
     * serves every resource lookup.
     */
    public static HTTPManager getInstance(Context context) {
        if (manager == null) {
            synchronized (HTTPManager.class) {
                if (manager == null) {
                    manager = new HTTPManager(context);
                }
            }
        }
        return manager;
    }

    /**
     * Returns at once; a new task is made per call because an AsyncTask can execute only once, and
     * execute must be called from the main thread.
     */
    public void send(IHTTPListener listener, int command, Object data) {
        new RequestTask(listener, command, data).execute();
    }

    /**
     * The result type depends on the command: String for the test, OPGResult for app install,
     * CPResult for MySet; an unknown command yields null, so the listener must cast by command.
     */
    private Object process(int command, Object data) throws RestClientException {
        Object result = null;
        switch (command) {
            case Const.HTTP_SIMPLE_TEST:
                result = testSimpleByRestTemplate();
                break;

            case Const.HTTP_OPG_AndroidAppInstall:
                result = OPGAppInstall(data);
                break;

            case Const.HTTP_CP_MYSET:
                result = CPMySet(data);
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Connection and read timeouts, in milliseconds, come from string resources that must hold
     * integers; a parse failure is caught by the calling handler, which then returns null.
     */
    private HttpParams getHttpParams() {
        Resources res = context.getResources();
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = Integer.parseInt(res.getString(R.string.network_connection_timeout));
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) in milliseconds
        // which is the timeout for waiting for data.
        int timeoutSocket = Integer.parseInt(res.getString(R.string.network_socket_timeout));
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        return httpParameters;
    }
    
    private OPGResult OPGAppInstall(Object data) {
        OPGAppInstall param = (OPGAppInstall)data;
        Resources res = context.getResources();
        
        try {
            // The OPG endpoint is assembled from scheme, host, port and path resources with empty
            // query and fragment.
            URI uri = URIUtils.createURI(res.getString(R.string.opg_scheme), res.getString(R.string.opg_base), Integer.parseInt(res.getString(R.string.opg_port)), res.getString(R.string.opg_path), "", "");
            HttpPost post = new HttpPost(uri);
            HttpClient client = new DefaultHttpClient(getHttpParams());

            // Fields are sent URL-encoded; SVCBEAN comes from a constant rather than the model,
            // and the model's IMEI, DUPL_YN, RESV_DATA and CTN are not sent.
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(OPGElement.CP_ID, param.CP_ID));
            params.add(new BasicNameValuePair(OPGElement.AUTH_KEY, param.AUTH_KEY));
            params.add(new BasicNameValuePair(OPGElement.SVCBEAN, Const.HTTP_OPG_SVCBEAN_AndroidAppInstall));
            params.add(new BasicNameValuePair(OPGElement.APP_ID, param.APP_ID));
            params.add(new BasicNameValuePair(OPGElement.USER_ID, param.USER_ID));
            params.add(new BasicNameValuePair(OPGElement.DEVICE_ID, param.DEVICE_ID));
            params.add(new BasicNameValuePair(OPGElement.PUSH_TYPE, param.PUSH_TYPE));
            UrlEncodedFormEntity reqEntity = null;
            try {
                reqEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If encoding failed, the POST still goes out, just without a body.
            if (reqEntity != null) {
                post.setEntity(reqEntity);
            }
            HttpResponse response = client.execute(post);
            HttpEntity resEntity = response.getEntity();

            Header[] h = response.getAllHeaders();
            Tracer.d("****** Response Headers ******");
            for (int i = 0; i < h.length; i++) {
                Tracer.d(h[i].toString());
            }

            Tracer.d("****** Response Status ******");
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            Tracer.d("Status : " + statusCode);

            Tracer.d("****** Response Entity ******");
            // The body is read before the status check, so it is logged even for non-OK responses.
            String result = EntityUtils.toString(resEntity, HTTP.UTF_8);
            Tracer.d("Result : " + result);

            // Only HTTP_STATUS_OK is parsed; any other status, or any exception above, falls
            // through to null.
            if (statusCode == Const.HTTP_STATUS_OK) {
                OPGResult ret = new OPGResult();
                ret.parseResult(result);
                return ret;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    
    private CPResult CPMySet(Object data) {
        CPMySet param = (CPMySet)data;
        Resources res = context.getResources();

        try {
            // Unlike OPG, the CP path comes from a constant, not a resource.
            URI uri = URIUtils.createURI(res.getString(R.string.cp_scheme), res.getString(R.string.cp_base), Integer.parseInt(res.getString(R.string.cp_port)), Const.HTTP_CP_API_MYSET, "", "");
            HttpPost post = new HttpPost(uri);
            HttpClient client = new DefaultHttpClient(getHttpParams());

            Tracer.d("body = " + param.writeJSON());
            // The body is the model's JSON passed through CPEncoding; the decoded form is logged
            // back next to it.
            String body = CryptUtils.CPEncoding(param.writeJSON());
            StringEntity reqEntity = new StringEntity(body, HTTP.UTF_8);

            Tracer.d("Request Body : " + body);
            Tracer.d("Request Body(Decrypt) : " + CryptUtils.CPDecoding(body));
            // The auth header value is produced by CPTouchStarAuth at the time of each request.
            post.addHeader(Const.HTTP_CP_TOUCHSTAR_AUTH, CryptUtils.CPTouchStarAuth());
            post.setEntity(reqEntity);

            HttpResponse response = client.execute(post);
            HttpEntity resEntity = response.getEntity();

            Header[] h = response.getAllHeaders();
            Tracer.d("****** Response Headers ******");
            for (int i = 0; i < h.length; i++) {
                Tracer.d(h[i].toString());
            }

            Tracer.d("****** Response Status ******");
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            Tracer.d("Status : " + statusCode);

            // CP 서버의 결과를 복호.
            Tracer.d("****** Response Entity ******");
            String er = EntityUtils.toString(resEntity, HTTP.UTF_8);
            Tracer.d("EncryptedResult : " + er);
            if (statusCode == Const.HTTP_STATUS_OK) {
                CPResult ret = new CPResult();

                // The reply must be a JSON object after CPDecoding; a decoding or JSON error is
                // caught below and yields null.
                JSONObject json = new JSONObject(CryptUtils.CPDecoding(er));
                ret.parseJSON(json);

                return ret;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /** REST통신 테스트 메소드 **/
    private String testSimpleByRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

        String result = "200";
        Tracer.d("result = " + result);
        return result;
    }

    /**
     * One-shot task tied to a single request; its fields are set once in the constructor.
     */
    private class RequestTask extends AsyncTask<Void, Void, Object> {
        private IHTTPListener listener;
        private int command;
        private Object data;

        public RequestTask(IHTTPListener listener, int command, Object data) {
            this.listener = listener;
            this.command = command;
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground.
            listener.onHTTPRequestStart();
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                // A data object of the wrong model type throws ClassCastException before the
                // handlers' own try blocks; it is caught here and the result becomes null.
                return process(command, data);
            } catch (RestClientException ex) {
                ex.printStackTrace();
                Tracer.d("Exceptions : " + ex.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread with doInBackground's value; a failed request and an unknown
            // command both arrive as null.
            listener.onHTTPResult(command, result);
        }
    }
}
