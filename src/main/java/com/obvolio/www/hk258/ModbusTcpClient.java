/*
 * Performs one send-and-receive on its own thread. The constructor copies the request, and run
 * connects to port 6000 on m_serverIP, writes it and waits up to two seconds for a single read.
 * The caller reads m_buffer_recv and recv_len once the thread has finished.
 */
package com.obvolio.www.hk258;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

//通过TCP向远端设备发送一帧数据并读取应答
public class ModbusTcpClient extends Thread {
	public byte[] m_buffer_recv;
	public byte[] m_buffer_send;
	public String m_serverIP;
	private static final String TAG = "ModbusTcp";
	public int recv_len;
	public int send_len;

	/**
	 * Copies exactly nLen bytes, so send_buffer must hold at least that many; later changes to the
	 * caller's array do not alter what is sent.
	 */
	public ModbusTcpClient(String serverIP, byte[] send_buffer, int nLen) {
		m_serverIP = serverIP;
		m_buffer_send = new byte[nLen];
		send_len = nLen;
		System.arraycopy(send_buffer, 0, m_buffer_send, 0, nLen);

	}

	@Override
	public void run() {
		synchronized (this) {
			// The socket is closed on leaving the try, also when the write or the read throws.
			try (Socket socket = new Socket(m_serverIP, 6000)) {
				OutputStream outputStream = socket.getOutputStream();
				InputStream inputStream = socket.getInputStream();
				DataInputStream dataInputStream = new DataInputStream(inputStream);
				DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
				if (send_len > 0) {
					dataOutputStream.write(m_buffer_send, 0, send_len);
				}
				// A single read returns what has arrived, up to 128 bytes, or -1 at end of stream;
				// on timeout recv_len keeps its earlier value, 0 on a new object.
				m_buffer_recv = new byte[128];
				socket.setSoTimeout(2000);
				recv_len = dataInputStream.read(m_buffer_recv);
				dataOutputStream.close();
				dataInputStream.close();
				socket.close();
			} catch (SocketTimeoutException e) {
				Log.d(TAG, "ModbusTcpClient Timeout");
			} catch (IOException e) {
				Log.d(TAG, "ModbusTcpClient io error");
			} catch (Exception e) {

			}
		}

	}
}
