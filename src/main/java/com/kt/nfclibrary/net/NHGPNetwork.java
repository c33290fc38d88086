/*
 * Runs a TCP client for the NHGP protocol and a tag-info fetch on one background HandlerThread.
 * connect, disconnect, send and taginfo only post messages; NHGPNetworkHandler runs the matching
 * do* method on that thread and reports each outcome to the listener there. Operations therefore
 * run one at a time in posting order, and callbacks never arrive on the caller's thread. A connect
 * must be handled before a send, because doSend throws without a socket. The tag-info path
 * downloads XML, pulls template details into the MCode, applies a cached or downloaded XSL
 * stylesheet and writes the result as an HTML file.
 */
package com.kt.nfclibrary.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.kt.nfclibrary.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NHGPNetwork
{
	public static final int NHGP_CONNECT    = 10;
	public static final int NHGP_DISCONNECT = 20;
	public static final int NHGP_SEND       = 110;
	public static final int NHGP_TAGINFO    = 1110;

	public static final int TIMEOUT = 10000;

	/**
	 * Every callback runs on the network thread, so UI work must be posted back to the main
	 * thread.
	 */
	public static interface NHGPListener {
		public void connected(NHGPNetwork net);
		public void connectError(NHGPNetwork net, Exception e);
		public void disconnected(NHGPNetwork net);
		public void disconnectError(NHGPNetwork net, Exception e);
		public void sent(NHGPNetwork net, NHGPRequest msg);
		public void sendError(NHGPNetwork net, NHGPMessage msg, Exception e);
		public void received(NHGPNetwork net, NHGPResponse msg);
		public void receiveError(NHGPNetwork net, Exception e);
		public void tagInfo(NHGPNetwork net, MCode mcode);
		public void tagInfoError(NHGPNetwork net, MCode mcode, Exception e);
	}
	
	protected   String host;
	protected   int port;
	protected   Socket sock;

	protected   String      in;
	protected   String    model;
	protected   String errMsg;

	protected   int networkType;
	protected   String networkTypeStr;
	protected   int connectionTimeout = 5; // seconds
	protected   int transactionTimeout = 1; // seconds
	protected   int connectionTimeCount = 0; // second
	protected   int transactionTimeCount = 0; // second
	protected   String packageName;

	private NHGPListener listener;
	private HandlerThread thread;
	private NHGPNetworkHandler handler;
	
	/**
	 * Each case runs its do* method and then calls either the success or the error callback;
	 * exceptions never escape to the looper.
	 */
	protected class NHGPNetworkHandler extends Handler
	{
	    private NHGPNetwork net;

		public NHGPNetworkHandler(NHGPNetwork net, Looper looper)
		{
			super(looper);
			this.net = net;
		}

		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case NHGP_CONNECT:
				try {
					doConnect();
					if (listener != null)
						listener.connected(net);
				}
				catch (Exception e) {
					if (listener != null)
						listener.connectError(net, e);
				}
				break;
			case NHGP_DISCONNECT:
				try {
					doDisconnect();
					if (listener != null)
						listener.disconnected(net);
				}
				catch (Exception e) {
					if (listener != null)
						listener.disconnectError(net, e);
				}
				break;
			case NHGP_SEND:
				// The handler casts here, so anything passed to send must be an NHGPRequest.
				NHGPRequest m = (NHGPRequest)msg.obj;
				try {
					doSend(m);
					if (listener != null)
						listener.sent(net, m);
				}
				catch (Exception e) {
					Log.e("NFCLibrary", "NHGP_SEND Error", e);
					if (listener != null)
						listener.sendError(net, m, e);
				}
				
				// arg1 == 1 means the caller expects a response
				if (msg.arg1 == 1) {
					// The read is attempted even when the send failed. A null response, meaning
					// the stream ended before a full message arrived, is reported as receiveError
					// with a null exception.
					try {
						NHGPResponse r = doReceive();
						if (listener != null) {
							if (r == null)
								listener.receiveError(net, null);
							else
								listener.received(net, r);
						}
					}
					catch (Exception e) {
						Log.e("NFCLibrary", "NHGP_RECEIVE Error", e);
						if (listener != null)
							listener.receiveError(net, e);
					}
				}
				break;
			case NHGP_TAGINFO:
				MCode mc = (MCode)msg.obj;
				try {
					doTagInfo(mc);
					if (listener != null)
						listener.tagInfo(net, mc);
				}
				catch (Exception e) {
					Log.e("NFCLibrary", "NHGP_TAGINFO Error", e);
					if (listener != null)
						listener.tagInfoError(net, mc, e);
				}
				break;
			}
		}
	}
	
	/**
	 * The thread starts at construction, so each instance keeps one live thread until destroy is
	 * called.
	 */
	public	NHGPNetwork(String host, int port) {
		this.host = host;
		this.port = port;
		
		thread = new HandlerThread("NHGPNetworkThread");
		thread.start();
		handler = new NHGPNetworkHandler(this, thread.getLooper());
	}
	
	public	NHGPNetwork(String host, String phoneNum, String packageName) {
		// When hashing fails, both in and packageName stay null, because packageName is assigned
		// only after the hash succeeds.
		this(host, 9001);
		
		try {
			in = new CryptoService().getHash(phoneNum);
			this.packageName = packageName;
		}
		catch (NoSuchAlgorithmException e) {
			Log.e("NFCLibrary", "", e);
		}
		catch (UnsupportedEncodingException e) {
			Log.e("NFCLibrary", "", e);
		}
	}
	
	public void setPhoneNumber(String number) {
		in = number;
	}
	
	public void setPhoneModel(String model) {
		this.model = model;
	}
	
	public void	setConnectionTimeout(int sec) {
		// Clamped to 3–30 seconds: 60 becomes 30 and 0 becomes 3. The value takes effect only at
		// the next doConnect.
		connectionTimeout = Math.min(Math.max(sec, 3), 30);
	}
	
	public void setTransactionTimeout(int sec) {
		// Clamped to 1–30 seconds: 0 becomes 1. Like the connection timeout, it is applied only
		// when doConnect opens a socket.
		transactionTimeout = Math.min(Math.max(sec, 1), 30);
	}
	
	public	void setListener(NHGPListener listener) {
		this.listener = listener;
	}
	
    public void connect()
    {
    	Message msg = handler.obtainMessage(NHGP_CONNECT);
		handler.sendMessage(msg);
	}

    public void disconnect()
    {
    	Message msg = handler.obtainMessage(NHGP_DISCONNECT);
		handler.sendMessage(msg);
	}

    public void send(NHGPMessage m, boolean recvResp)
    {
    	Message msg = handler.obtainMessage(NHGP_SEND, recvResp ? 1 : 0, 0, m);
			handler.sendMessage(msg);
	}
	
	public	void taginfo(MCode data)
	{
		// Checked on the caller's thread, so a bad MCode throws here instead of reaching
		// tagInfoError.
		if (data.url == null || !"C2U+ktmcs:pb".equals(data.serviceType))
			throw new IllegalStateException("URL is null or serviceType is not 'C2U+ktmcs:pb'.");
		
		Message msg = handler.obtainMessage(NHGP_TAGINFO, data);
		handler.sendMessage(msg);
	}
	
	public	void	destroy() {
		destroy(false);
	}
	
	public	void	destroy(boolean waitToQuit) {
		Log.d("NFCLibrary", "destroy() invoked");
		
		// Quitting the looper drops any messages not yet handled; join then waits only for the
		// message currently running to finish.
		thread.quit();
		
		if (waitToQuit) {
			try {
				thread.join();
			}
			catch (InterruptedException e) {
				Log.e("NFCLibrary", "", e);
			}
		}
	}
	
	protected void doReconnect() throws Exception
	{
			// Reconnects only when a socket exists but is not connected; a null socket is left
			// alone.
			if (sock != null && !sock.isConnected())
				doConnect();
	}
	
	protected void doConnect() throws Exception {
		try {
			// Closing any old socket first means a repeated connect never leaves two sockets open.
			doDisconnect();
			this.sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), connectionTimeout * 1000);
			// Reads will throw SocketTimeoutException after transactionTimeout seconds: the
			// default of 1 gives 1000 ms.
			sock.setSoTimeout(transactionTimeout * 1000);
			Log.d("NFCLibrary", "Connected to NFCHub [" + host + ":" + port + "]");
		}
		catch (Exception e) {
			Log.e("NFCLibrary", "NHGP_CONNECT Error", e);
			doDisconnect();
			throw e;
		}
	}
	
	protected void doDisconnect()
	{
		// Close errors are logged and swallowed, so the cleanup in doConnect cannot hide the
		// original connect exception.
		try {
			if (sock != null) {
				sock.close();
				sock = null;
				Log.d("NFCLibrary", "Disconnected from NFCHub");
			}
		}
		catch (Exception e) {
			Log.e("NFCLibrary", "NHGP_DISCONNECT Error", e);
		}
	}
	
	protected void doSend(byte[] data) throws IOException {
		// Does nothing when not connected, unlike the NHGPRequest overload, which throws.
		if (sock != null) {
			OutputStream os = sock.getOutputStream();
			os.write(data);
		}
	}
	
	protected void doSend(NHGPRequest msg) throws IOException {
		if (sock != null) {
			OutputStream os = sock.getOutputStream();
			msg.createMessage(this);
			
			os.write(msg.getHeader()); //header
			os.write(msg.getXmlBytes()); //body
			
			Log.d("NFCLibrary", "Data sent to NFCHub");
		}
		else
			throw new IOException("Not connected to NFCHub");
	}
	
	protected NHGPResponse doReceive() throws Exception {
		NHGPResponse response = null;
		
		if (sock != null) {
			InputStream is = sock.getInputStream();
			int len = 0, l = 0;
			// Reads into a 512 KiB buffer until NHGPResponse.messageDone reports a whole message
			// or read returns -1. Filling the buffer throws BufferOverflowException, and a read
			// timeout ends the loop with an exception.
			byte[] buf = new byte[512 * 1024];
			
			while (l >= 0 && !NHGPResponse.messageDone(buf, 0, len)) {
				l = is.read(buf, len, buf.length - len);
				len += l;
				if (len >= buf.length)
					throw new BufferOverflowException();
			}
			
			// If the stream ended, null is returned and the handler reports it as a receive error.
			if (l != -1)
				response = NHGPResponse.parse(buf, 0, len);
		}
		
		return response;
	}

	public boolean isConnected() {
		return sock != null && sock.isConnected();
	}
	
	public String getErrMsg() {
		return errMsg;
	}
	
	public int getNetworkType() {
		return networkType;
	}
	
	public void	doTagInfo(MCode data) throws Exception
	{
		HeaderInfo h = data.getHeader();
		Map<String, String> map = (h == null) ? null : h.getHeaderMap();
		// Request headers from HeaderInfo are sent only when the MCode has a header set.
		String xml = Util.wgetText(data.url, map);
		// An early return leaves dataUrl unchanged, yet the handler still reports tagInfo as a
		// success.
		if (xml == null)
			return;
		
		parseTemplatePart(data, xml);
		String template = loadTemplate(data);
		if (template == null)
			return;
		
		TransformerFactory f = TransformerFactory.newInstance();
		StreamSource xsl = new StreamSource(new StringReader(template));
		Transformer t = f.newTransformer(xsl);
		
		StreamSource d = new StreamSource(new StringReader(xml));
		StringWriter w = new StringWriter();
		StreamResult out = new StreamResult(w);
		t.transform(d, out);
		
		// The same output file is overwritten on every call, and dataUrl points at it.
		Util.saveFile(w.toString(), "/sdcard/ollehtouchNFC", "data.html");
		data.dataUrl = "file:///sdcard/ollehtouchNFC/data.html";
	}

	protected void parseTemplatePart(MCode data, String xml) throws XmlPullParserException, IOException, NHGPException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xml));
		
		// st: 0 = outside text, 1 = inside title text, 2 = inside other text
		int st = 0;
		String curTextKey = null, curText = null;

		int type;
		// Example: an info element with id "tempId_inf" sets tempId from its value attribute, and
		// a text element with id "a" whose content is "hi" adds the pair a=hi to the texts map.
		while ((type = xpp.next()) != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("info".equals(xpp.getName())) {
					String id = xpp.getAttributeValue(null, "id");
					String val = xpp.getAttributeValue(null, "value");
					if ("tempId_inf".equals(id))
						data.tempId = val;
					else if ("tempUrl_inf".equals(id))
						data.tempUrl = val;
				}
				else if ("text".equals(xpp.getName())) {
					String id = xpp.getAttributeValue(null, "id");
					if ("title_txt".equals(id))
						st = 1;
					else {
						st = 2;
						curTextKey = id;
					}
				}
				else if ("link".equals(xpp.getName()))
					data.linkUrl = xpp.getAttributeValue(null, "url");
				break;
			case XmlPullParser.END_TAG:
				if ("text".equals(xpp.getName())) {
					if (st == 2) {
						data.addText(curTextKey, curText);
						curTextKey = null;
						curText = null;
					}
					st = 0;
				}
				break;
			case XmlPullParser.TEXT:
			case XmlPullParser.CDSECT:
				if (st == 1) {
					// Resetting st keeps only the first text chunk of the title.
					data.title = xpp.getText();
					st = 0;
				}
				if (st == 2)
					curText = xpp.getText();
				break;
			}
		}
		
		// App templates with no title text fall back to an entry from the texts map.
		if ("tpExeANDrd".equals(data.tempId) && data.title == null)
			data.title = data.getText("android_ollehmarket_app_name");
		
		// Both tempId and tempUrl are needed by loadTemplate; without them the tag-info request
		// fails here.
		if (data.tempId == null || data.tempUrl == null)
			throw new NHGPException("Cannot get template info");
	}
	
	protected String loadTemplate(MCode data) throws Exception {
		// Rejecting '/' keeps the cache file inside one directory: tempId "t1" maps to "t1.xsl".
		if (data.tempId.indexOf('/') >= 0)
			throw new NHGPException("Invalid template id");
		String tfname = data.tempId + ".xsl";
		String xsl = Util.readTextFile("/sdcard/ollehtouchNFC/" + tfname);
		// A missing or empty cached stylesheet is downloaded from tempUrl and saved under the same
		// name for later calls.
		if (xsl == null || xsl.length() == 0) {
			xsl = Util.wgetText(data.tempUrl);
			Util.saveFile(xsl, "/sdcard/ollehtouchNFC", tfname);
		}
		
		return xsl;
	}
}
