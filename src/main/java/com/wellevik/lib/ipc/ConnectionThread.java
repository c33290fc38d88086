/*
 * Serves one client of the local IPC socket on its own thread. It reads Packets in a loop,
 * dispatches each by its keyword to a handler that rewrites the packet's data in place, and sends
 * that same packet back as the reply. The handlers query the owning RequestManager or forward
 * requests to it. An end of stream, an unknown keyword or any exception closes the socket and the
 * streams and ends the thread.
 */
package com.wellevik.lib.ipc;

import android.net.LocalSocket;

import com.wellevik.lib.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 연결요청에 대한 처리를 담당하는 스레드
 */
class ConnectionThread extends Thread
{
	/**
	 * Checked on each pass of the loop; cleared by EndProcess or by an outside call to
	 * SetRunState.
	 */
	boolean m_IsRun = true;
	BufferedOutputStream m_OutputStream;
	BufferedInputStream m_InputStream;
	Map<String,Command> m_mapProcess = null;
	RequestManager mReqManager;
	
	LocalSocket clientSocket = null;
	
	protected ConnectionThread(LocalSocket clientSocket, RequestManager m) throws IOException 
	{
		mReqManager = m;
		this.clientSocket = clientSocket;
		m_InputStream = new BufferedInputStream(clientSocket.getInputStream());
		m_OutputStream = new BufferedOutputStream(clientSocket.getOutputStream());
		// The handlers are in place before the thread reads its first packet.
		AddHandler();
		// The thread starts from the constructor, so the socket, streams and manager are assigned
		// before run can read them.
		start();
	}
	
	public void SetRunState(boolean b){
		m_IsRun = b;
	}
	public boolean GetRunState(){
		return m_IsRun;
	}
	
	class Command 
	{
		void DoWork(Packet pkt){};
	}
	
	public void AddHandler(){
		m_mapProcess = new HashMap<String,Command>();

		m_mapProcess.put("_IPC_PING_REQ_", new Command(){
			void DoWork(Packet p){
				OnPingRequest(p);
			}
		});
		m_mapProcess.put("_IPC_RECEIVE_OK_", new Command(){
			void DoWork(Packet p){
				OnReply(p);
			}
		});
		m_mapProcess.put("_IPC_CMD_REQ_", new Command(){
			void DoWork(Packet p){
				OnRequestCMD(p);
			}
		});
		
	}
	public void OnPingRequest(Packet p){
		// A ping is answered with the manager's state JSON instead of an acknowledgement.
		p.m_data = mReqManager.GetInfo(); // 현재 상태 정보(JSON) 응답
	}
	
	public void OnReply(Packet p)
	{
		try {
			// A reply that is not valid JSON is logged and not forwarded, but the client still
			// receives _IPC_ACK_.
			RequestData d = new RequestData(p.m_data);
			mReqManager.SendToMQTT(d);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		p.m_data = "_IPC_ACK_";
	}
	public void OnRequestCMD(Packet p)
	{
		try {
			RequestData d = new RequestData(p.m_data);
			try {
				// getBoolean throws when the key is missing or not a boolean; that exception is
				// swallowed, so an ordinary command falls through to SendToMQTT.
				if(d.getBoolean(RequestData.terminate))
				{
					// Both terminate returns skip setting the ACK, so the reply echoes the request
					// data; under this client-running condition the server is left running.
					if (Util.IsClientRunning() == true && Util.THIS_APK_ID.equals("com.wellevik.pa")) 
					{
						return;
					}
					mReqManager.StopServer();
					return;
				}
			} catch (JSONException e1) {
			}
			
			
			mReqManager.SendToMQTT(d);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		p.m_data = "_IPC_ACK_";
	}
	public void run()
	{
		while (!Thread.interrupted() && m_IsRun) 
		{
			try 
			{
				Packet m_RcvPkt = new Packet();
				// Receive returning -1 means the peer closed the stream.
				int nRet = m_RcvPkt.Receive(m_InputStream);
				if(nRet == -1)
				{
					EndProcess();
					break;
				}

				Command c = m_mapProcess.get(m_RcvPkt.m_keyword);
				if(c != null ){
					c.DoWork(m_RcvPkt);
					// The handler changed m_RcvPkt in place, so sending it writes the reply.
					m_RcvPkt.Send(m_OutputStream);
				}else{
					EndProcess();
					break;
				}
					
			}
			catch (Exception e) {
				e.printStackTrace();
				SetRunState(false);
				EndProcess();
				break;
			}
		}
	}
	/**
	 * The fields are nulled after closing, so repeated calls skip the closes.
	 */
	public synchronized void EndProcess()
	{
		SetRunState(false);
		
		try 
		{
			if(clientSocket != null)
			{
				clientSocket.shutdownInput();
				clientSocket.close();
			}
			if(m_InputStream != null)
				m_InputStream.close();
			if(m_OutputStream != null)
				m_OutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		m_InputStream = null;
		m_OutputStream = null;
		clientSocket = null;
	}
}
