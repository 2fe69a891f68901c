/*
 * Controls a device over ADB by running the adb command-line tool through Runtime.exec against
 * ip:5555 and reading its standard output line by line. Each operation judges success by
 * substrings in that output, not by exit status: connect by the absence of "unable", disconnect by
 * the absence of "No such device", and install and uninstall by "Success". connect always
 * disconnects first. sendKeyEvent runs on its own thread and reports through the ConnectListener
 * given to setOnConnectListner, which must be set beforehand.
 */
package reco.platform.remote.phone.client;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

import reco.platform.remote.entity.ConnectInfo;

public class AdbClient {
	private static final String TAG = "AdbClient";
	
	public static final String APK_NAME = "TV_Helper_Server";
	private String ip;
	private ConnectListener connListener;
	
	public AdbClient(String ipString){
		ip = ipString;
	} 
	
	public void setOnConnectListner(ConnectListener listner){
		connListener = listner;
	}
	
	public static boolean connect(String ip){
		try {
			disConnect(ip);
			String cmd = "adb connect "+ip+":5555";
			Process p = Runtime.getRuntime().exec(cmd);
			
			BufferedReader br  = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inline = "",result="";
			// Reading to the end blocks until adb closes its output, so the call lasts as long as
			// the command runs.
			while ((inline = br.readLine()) != null) {
				System.out.println(inline);
				result += inline;
				Log.i("adb=", inline);
			}
			// Only standard output is checked, so a run that prints nothing counts as success.
			if(!result.contains("unable")){
				Log.i(TAG, "adb 连接成功");
				return true;
			}else{
				return false;
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void restartAdb(){
	}
	
	public static boolean disConnect(String ip){
		try {
			String cmd = "adb disconnect "+ip+":5555";
			Process p = Runtime.getRuntime().exec(cmd);
			
			BufferedReader br  = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inline = "",result="";
			while ((inline = br.readLine()) != null) {
					System.out.println(inline);
					result+=inline;
					Log.i("adb=", inline);
			}
			if(!result.contains("No such device")){
				Log.i(TAG, "无此设备");
				return true;
			}else{
				return false;
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void sendKeyEvent(final int keyCode){
		new Thread(){
			public void run(){
				// No output from the key event command is taken as success; any printed line, such
				// as an error, reports the connection as lost.
				String cmd = "adb -s "+ip+":5555 shell input keyevent "+keyCode;
				Log.i("cmd", cmd);
				try {
					Process p = Runtime.getRuntime().exec(cmd);
					BufferedReader br  = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String inline = "",result="";
					while ((inline = br.readLine()) != null) {
						System.out.println(inline);
						result+= inline;
					}
					Log.i(TAG, "result="+result);
					if(!"".equals(result) && result.length() !=0){
						connListener.onConnectChange(false);
					}else{
						connListener.onConnectChange(true);
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public static void launcherServer(final ConnectInfo conn){
		new Thread(){
			public void run(){
				super.run();
			}
		}.start();
	}
	
	public static Integer installApp(String ip,String filePath){
		String cmd = "adb -s "+ip+":5555 install "+filePath;
		Log.i("cmd", cmd);
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br  = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inline = "", last = null;
			// adb may print progress lines before the result line
			while ((inline = br.readLine()) != null) {
				System.out.println(inline);
				Log.i("installApp=", inline);
				// Returns 0 at the first line containing "Success", 1 when output ends on some
				// other line, and 4 when there was no output or exec failed. For the lines
				// "Performing Streamed Install" then "Success", the result is 0.
				if(inline.contains("Success")){
					Log.i(TAG, "成功安装！！！");
					return 0;
				}
				last = inline;
			}
			if (last != null) {
				Log.i(TAG, last);
				return 1;
			}else{
				return 4;	
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return 4;
	}
	
	public static boolean uninstallApp(String ip,String packageName){
		String cmd = "adb -s "+ip+":5555  uninstall "+packageName;
		Log.i("cmd", cmd);
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br  = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inline = "",result="";
			while ((inline = br.readLine()) != null) {
					System.out.println(inline);
					Log.i(TAG, inline);
					result+=inline;
			}
			// The lines are joined without separators before the search, so "Success" is found
			// wherever it appears.
			if(result.contains("Success")){
				Log.i(TAG, "卸载成功");
				return true;
			}else{
				return false;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the first three octets of the Wi-Fi gateway address with a trailing dot, e.g.
	 * "192.168.1.", or "" if the conversion throws.
	 */
	public static String getBaseString(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();//动态获取ip  
		wifiManager.getConnectionInfo();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buf);
		String ip = "";
		try {
			out.writeInt(dhcpInfo.gateway);
			final byte[] b = buf.toByteArray();

			// gateway int is little-endian, so the octets come out reversed
			final InetAddress inetAddress = InetAddress.getByAddress(b);
			String[] ips = inetAddress.getHostAddress().split("\\.");
			ip = ips[3] +"."+ ips[2] +"."+ ips[1] + ".";
			buf.close();
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return ip;
	}
}
