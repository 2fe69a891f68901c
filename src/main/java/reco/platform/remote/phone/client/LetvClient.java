/*
 * Sends remote-control actions to a device as small JSON texts in UDP datagrams to ip on port
 * 9900. The constructor creates the DatagramSocket on a background thread. sendEvent(int) maps
 * Android key codes to action names. sendEvent(String) builds the text and sends it on a new
 * thread, reporting success or failure to the ConnectListener, which must be set first.
 */
package reco.platform.remote.phone.client;

import android.view.KeyEvent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class LetvClient {
	public int port = 9900;
	public String ip = "";
	private DatagramSocket clientSocket;
	private ConnectListener connListener;

	public void setOnConnectListner(ConnectListener listner){
		connListener = listner;
	}
	
	/**
	 * For code "up" the datagram holds "{", a tab-indented line "CONTROL_ACTION": "up", then "}",
	 * separated by newlines.
	 */
	public void sendEvent(final String code){
		new Thread(new Runnable(){
			
			public void run() {
				// the socket is made on the constructor's thread: none yet, or it failed
				if (clientSocket == null) {
					connListener.onConnectChange(false);
					return;
				}
				String sendStr = "{\n";
				sendStr += "\t\"CONTROL_ACTION\":\t\"" + code + "\"" + "\n";
				sendStr += "}";
				
				byte[] sendBuf = sendStr.getBytes();
				InetAddress addr;
				try {
					// ip is resolved again on every send, and a host that cannot be resolved is
					// reported as false.
					addr = InetAddress.getByName(ip);
					DatagramPacket sendPacket = new DatagramPacket(sendBuf , sendBuf.length , addr , port);
					
					try {
						clientSocket.send(sendPacket);
						connListener.onConnectChange(true);
	                    return;
					} catch (IOException e) {
						e.printStackTrace();
					} 
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				connListener.onConnectChange(false);
			}
		}).start();
	}
	
	public void sendEvent(int keyCode){
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
			sendEvent("down");
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			sendEvent("up");
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			sendEvent("left");
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			sendEvent("right");
			break;
		case KeyEvent.KEYCODE_BACK:
			sendEvent("return");
			break;
		case KeyEvent.KEYCODE_HOME:
			sendEvent("home");
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			sendEvent("volume_down");
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			sendEvent("volume_up");
			break;
		case KeyEvent.KEYCODE_MENU:
			sendEvent("menu");
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			sendEvent("ok");
			break;
		case KeyEvent.KEYCODE_POWER:
			sendEvent("close");
			break;

		// Unmapped key codes send nothing and report nothing.
		default:
			break;
		}
	}
	
	public LetvClient(String ipString){
		ip = ipString;
		new Thread(new Runnable(){
			
			public void run() {
				try {
					clientSocket = new DatagramSocket();
				} catch (SocketException e) {
					e.printStackTrace();
				}	
			}
		}).start();
	}

}
