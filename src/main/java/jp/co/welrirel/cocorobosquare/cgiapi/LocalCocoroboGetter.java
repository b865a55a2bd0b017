package jp.co.welrirel.cocorobosquare.cgiapi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jp.co.welrirel.cocorobosquare.debug.Log;

/**
 * Finds cocorobos on the current Wi-Fi network by UDP broadcast on port 9602, then queries each
 * responder over CGI. The search and the Android 6.0 MAC lookup both bind port 9602, so each one
 * must close its socket before the other starts.
 */
public class LocalCocoroboGetter {

	/** class name for debug log. */
	private static final String TAG = LocalCocoroboGetter.class.getName();

	/** UDP broadcast base Port Number. */
	private static final int BROADCAST_PORT = 9602;

	/** UDP broadcast to cocoroboQ from Phone(android). */
	private DatagramPacket sendPacket;
	/** A buffer of the broadcast receiver. */
	private byte[] receiveBuffer;
	/** UDP broadcast to Phone(Android) from cocoroboQ. */
	private DatagramPacket receivePacket;
	/** UDP broadcast to Phone(Android) from cocoroboQ. */
	private DatagramSocket receiveSocket;
	/** Application  context.  */
    private Context context;
	/** IP addresses of the cocorobos that answered the broadcast. */
    private ArrayList<String> hostIpList;
    /** CocoroboGetter cancel is Request. */
	private boolean isCanceled;
	/** Thread receiving the broadcast answers. */
	private Thread thReceiver;
	private boolean isStopReceive;

	/** connect Cocorobo CGI. */
	private CocoroboCGIApi api;

	/** number of broadcasts sent, also the maximum number of hosts collected. */
	private static final int UDP_BROADCAST_LOOP_COUNT = 5;

	/** receive timeout UDP broadcast ms Value. */
	private static final int UDP_BROADCAST_SOCKET_TIMEOUT = 1000;

	// for Android6.0 +++
	private Thread thMacReceiver;
	/** UDP broadcast to cocoroboQ from Phone(android). */
	private DatagramPacket sendMacPacket;
	private String receivePhoneMacAddress;
	/** A buffer of the broadcast receiver. */
	private byte[] receiveMacBuffer;
	/** UDP broadcast to Phone(Android) from cocoroboQ. */
	private DatagramPacket receiveMacPacket;
	private DatagramSocket receiveMacSocket;
	private boolean isStopMacReceive;
	// +++ for Android6.0

	/**
	 * Constructor of LocalCocoroboGetter.
	 * @param context Application-level context.
	 */
	public LocalCocoroboGetter(Context context) {
		this.context = context;

	    api = new CocoroboCGIApi(context);
	    isCanceled = false;
	}

	/**
	 * Set value to cancel processing.
	 * @param isCanceled true to set canceled for this process.
	 */
	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	/**
	 * substance of LocalSearch.
	 * 
	 * @param handler
	 *            handler notified of the search progress, may be null.
	 * @return null when canceled or no cocorobo information is acquired.
	 *         COCOROBOInfo[] of the cocorobos whose information was acquired.
	 */
	public COCOROBOInfo[] getLocalCocoroboInformation(Handler handler) {

		if (isCanceled) {
			// canceled. return immediately.
			return null;
		}

		// The WifiInfo address must be non-empty even on Android 6.0 and later, because this check
		// runs before the UDP lookup below.
		String phoneMacAddress = getPhoneMACAddress();
		if ((phoneMacAddress == null) || (phoneMacAddress.equals(""))) {
			// no mac address. probably not connected to wifi.
			return null;
		}

		if (isCanceled) {
			// canceled. return immediately.
			return null;
		}
		// On API 23 and later, the address a device reports back over UDP replaces the WifiInfo
		// value. If no reply arrives, the WifiInfo value is kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String tmpMacAddress = getPhoneMacAddress_Marshmallow();
			if ((tmpMacAddress != null) && (!tmpMacAddress.equals(""))) {
				phoneMacAddress = tmpMacAddress;
			}
		}

		if (isCanceled) {
			// canceled. return immediately.
			return null;
		}

		ArrayList<String> hostIpList = searchCocoroboIPAddress(null);
		if ((hostIpList == null) || (hostIpList.size() == 0)) {
			return null;
		}

		if (isCanceled) {
			// canceled. return immediately.
			return null;
		}

		// Notification of progress
		if (handler != null) {
			// Sent once, with what=0, only after at least one host answered and before the slower
			// CGI queries.
			handler.sendEmptyMessage(0);
		}

		if (isCanceled) {
			// canceled. return immediately.
			return null;
		}

		// Query each found address by CGI.
		ArrayList<COCOROBOInfo> cocoroboList = new ArrayList<COCOROBOInfo>();
		for (String hostIp: hostIpList) {

			if (isCanceled) {
				// canceled. return immediately.
				return null;
			}

			String cgiUrl = COCOROBOInfo.getCgiLocalUrl(hostIp);

			COCOROBOInfo ccrb = api.RequestBroadcast(cgiUrl, phoneMacAddress);

			if ((ccrb == null) || ccrb.uID_CocoroboMACAddress.equals("")) {
				continue;
			}

			if (isCanceled) {
				// canceled. return immediately.
				return null;
			}

			String name = api.GetName(cgiUrl, phoneMacAddress);

			if ((name == null) || name.equals("")) {
				Log.e(TAG, "getName() Name is NULL");
				continue;
			}
			else if (name.startsWith("E-")) {
				Log.e(TAG, "getName() AuthStatusError:" + name);
				continue;
			}
			else if (name.startsWith("OK-") && name.length() > 3) {
				name = name.substring(3);

				COCOROBOInfo cocorobo = new COCOROBOInfo();
				cocorobo.PhoneMACAddress = phoneMacAddress;
				cocorobo.HostIP = hostIp;
				cocorobo.uID_CocoroboMACAddress = ccrb.uID_CocoroboMACAddress;
				cocorobo.Name = name;
				cocorobo.Pvalue = ccrb.Pvalue;
				cocorobo.Dvalue = ccrb.Dvalue;
				cocorobo.showLog();
				cocoroboList.add(cocorobo);
				// A cancel at any point discards the devices already collected and returns null,
				// not a partial array.
				if (isCanceled) {
					// canceled. return immediately.
					return null;
				}
			} else {
				Log.e(TAG, "getName() OtherError:" + name);
				continue;
			}
		}


		// Conversion to the argument array.
		int listSize = cocoroboList.size();
		// An empty result is returned as null, never as a zero-length array.
		if (listSize == 0) {
			return null;
		}
		else {
			COCOROBOInfo[] cocorobos = new COCOROBOInfo[listSize];
			for (int index=0; index<listSize; index++) {
				cocorobos[index] = cocoroboList.get(index);
			}
			return cocorobos;
		}
	}

	/**
	 * search BroadcastIP in current Wi-Fi connection.
	 * @return successed: broadcast IP address , failed: ""(none)
	 */
	private String getBroadCastIP() {

		String BroadCastIP = "";

		try {
			WifiManager mWifi = (WifiManager) context.getSystemService(
					Context.WIFI_SERVICE);
			DhcpInfo dhcp = mWifi.getDhcpInfo();

			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++) {
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}
			BroadCastIP = InetAddress.getByAddress(quads).toString().substring(1);

		} catch (UnknownHostException e) {
			Log.e(TAG, "searchBroadcastIP: " + e.toString());
		}
		return BroadCastIP;
	}

	/**
	 * get the phone's mac address
	 * @return the phone's mac address
	 */
	// 情報取得
	public String getPhoneMACAddress() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = wifiInfo.getMacAddress();

		// [:]を[""]で置換(空文字)
		if ( macAddress == null ) {
			return null;
		}
		// Example: "12:34:56:78:9a:bc" becomes "123456789abc".
		return macAddress.replaceAll(":", "");
	}

	/** close receiveSocket. */
    public void closeSocket() {
    	// Closing the socket makes a blocked receive() throw, so the receiver thread can see the
    	// stop flag.
    	if (receiveSocket != null) {
    		receiveSocket.close();
    	}
    	isStopReceive = true;
    }

	/**
	 * Cocoroso search.
	 * @param uid : null if all, uid in case of search single cocoroso.
	 * @return null when it fails in UDP broadcast or no cocoroso answers.
	 *         list of IP addresses is returned when UDP broadcast succeeds.
	 */
    public ArrayList<String> searchCocoroboIPAddress(String uid) {

		String broadcastIp = getBroadCastIP();
		if (broadcastIp == null || broadcastIp.equals("")) {
			return null;
		}
		// A fresh list for each search. It is shared with the receiver thread and is the list
		// returned.
		hostIpList = new ArrayList<String>();

		isStopReceive = false;
		InetSocketAddress remoteAddress = new InetSocketAddress(broadcastIp, BROADCAST_PORT);
		final byte[] Buffer = "EveRobotMAC".getBytes();
		receiveBuffer = new byte[512];
		try {
			sendPacket = new DatagramPacket(Buffer, Buffer.length, remoteAddress);
			// One socket both sends and receives on 9602. Binding fails while another search still
			// holds the port, and the search then returns null.
			receiveSocket = new DatagramSocket(BROADCAST_PORT);
			// The 1 s timeout makes receive() return periodically, so the loop flags are
			// rechecked. The timeout is an IOException and simply loops.
			receiveSocket.setSoTimeout(UDP_BROADCAST_SOCKET_TIMEOUT);
		} catch (SocketException e) {
			Log.e(TAG, "SocketException error: " + e.getMessage());
			return null;
		}

		receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
    	// 受信スレッド開始
	    thReceiver = new Thread(new Runnable() {

			public void run() {
				// Collection stops at five distinct hosts, the same number as broadcast rounds.
				while((!isCanceled) && (!isStopReceive) && (hostIpList.size() != UDP_BROADCAST_LOOP_COUNT) && (!receiveSocket.isClosed())) {
					try {
						Thread.sleep(100);
					}catch (InterruptedException e) {
						// 受信バッファ確定中にキャンセルされた場合
						break;
					}

					try {
						// setData resets the packet length to the full buffer. Without it, each
						// packet would be cut to the length of the previous one.
						receivePacket.setData(receiveBuffer);
						receiveSocket.receive(receivePacket);
					}catch (IOException e) {
						continue;
					}
					String strRecieve = new String(receivePacket.getData(), 0, receivePacket.getLength());
					Log.d(TAG, "receive string: " + strRecieve + ": " + receivePacket.getAddress().toString());
					if(strRecieve.length() < "EveRobot_MAC:".length()) {
						continue;
					}
					// The outgoing payload "EveRobotMAC" does not match this 13-character header,
					// so a looped-back copy of our own broadcast is dropped.
					if(!strRecieve.substring(0, 13).equals("EveRobot_MAC:")) {
						continue;
					}
					String hostIp = receivePacket.getAddress().toString().substring(1);
					// With uid null, every distinct responder is kept. Otherwise each responder is
					// checked over CGI, and only the matching one is kept.
					if (uid == null) {
						if (!hostIpList.contains(hostIp)) {
							hostIpList.add(hostIp);
						}
						continue;
					} else {
						String phoneMacAddress = getPhoneMACAddress();
						if ((phoneMacAddress == null) || (phoneMacAddress.equals(""))) {
							continue;
						}
						String cgiUrl = COCOROBOInfo.getCgiLocalUrl(hostIp);
						COCOROBOInfo ccrb = api.RequestBroadcast(cgiUrl, phoneMacAddress);
						if (ccrb == null) {
							continue;
						}
						Log.d(TAG, "receive uid: " + strRecieve.substring(13) + " == new uid" + ccrb.uID_CocoroboMACAddress);
						if (ccrb.uID_CocoroboMACAddress.equals(uid)) {
							hostIpList.clear();
							hostIpList.add(hostIp);
							// This stops the send loop early. The flag stays true, so later calls
							// return null until setCanceled(false).
							isCanceled = true;
							break;
						}
						continue;
					}
				}
			}
	    });
	    thReceiver.start();
		// Five broadcasts go out at 1 s intervals, the first after 1 s, so a search takes about 5
		// s. A failed send is only logged.
		for(int loopCount=0; ((loopCount<UDP_BROADCAST_LOOP_COUNT) && (!isCanceled) && (!receiveSocket.isClosed())); loopCount++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				if (thReceiver != null) {
					thReceiver.interrupt();
					thReceiver = null;
				}
				closeSocket();
				return null;
			}
			new Thread(new Runnable() {
				public void run() {
					try {
						// メッセージ送信。
						receiveSocket.send(sendPacket);
					} catch (IOException e) {
						Log.d(TAG, "Send socket closed");
						return;
					}
				}
			}).start();
			if (receiveSocket.isClosed()) {
				if (thReceiver != null) {
					thReceiver.interrupt();
					thReceiver = null;
				}
				closeSocket();
				return null;
			}
 		};
		try {
			// 受信スレッド待ち
		    isStopReceive = true;
			thReceiver.join();
		} catch (InterruptedException e) {
			Log.d(TAG, "thread join wait: " + e.toString());
			if (thReceiver != null) {
				thReceiver.interrupt();
				thReceiver = null;
			}
			closeSocket();
			return null;
		}
		// Frees port 9602 for the next search.
		receiveSocket.close();

		// 情報取得できた端末の数
		int iplistSize = hostIpList.size();
		if (iplistSize > 0) {
       		for(int index=0; index<iplistSize; index++) {
       			Log.d(TAG, "save packet: " + hostIpList.get(index));
       		}
       		return hostIpList;
    	}
		return null;
	}
    // +++ for Android 6.0

    /** close receiveMacSocket. */
    public void closeMacSocket() {
      	if (receiveMacSocket != null) {
  			receiveMacSocket.close();
  		}
      	isStopMacReceive = true;
    }

    /**
     * get MacAddress receiver
     * @return MacAddress when it get Phone broadcast.
     *         MacAddress is null when it failed.
     */
    public String getPhoneMacAddress_Marshmallow() {

		String broadcastIp = getBroadCastIP();
		if (broadcastIp == null || broadcastIp.equals("")) {
			return null;
		}

		receivePhoneMacAddress = null;
		isStopMacReceive = false;
		InetSocketAddress remoteAddress = new InetSocketAddress(broadcastIp, BROADCAST_PORT);
		final byte[] Buffer = "PhoneMAC".getBytes();
		receiveMacBuffer = new byte[512];
		try {
			sendMacPacket = new DatagramPacket(Buffer, Buffer.length, remoteAddress);
			receiveMacSocket = new DatagramSocket(BROADCAST_PORT);
			receiveMacSocket.setSoTimeout(UDP_BROADCAST_SOCKET_TIMEOUT);
		} catch (SocketException e) {
			Log.e(TAG, "SocketException error: " + e.getMessage());
			return null;
		}

		receiveMacPacket = new DatagramPacket(receiveMacBuffer, receiveMacBuffer.length);
    	// 受信スレッド開始
	    thMacReceiver = new Thread(new Runnable() {

			public void run() {
				// There is no host limit here. The first valid reply ends the receiver.
				while((!isCanceled) && (!isStopMacReceive) && (!receiveMacSocket.isClosed())) {
					try {
						Thread.sleep(100);
					}catch (InterruptedException e) {
						// 受信バッファ確定中にキャンセルされた場合
						break;
					}
					try {
						receiveMacPacket.setData(receiveMacBuffer);
						receiveMacSocket.receive(receiveMacPacket);
					}catch (IOException e) {
						continue;
					}
					String strReceive = new String(receiveMacPacket.getData(), 0, receiveMacPacket.getLength());
					Log.d(TAG, "receive string: " + strReceive + ": " + receiveMacPacket.getAddress().toString());
					final int PHONE_MAC_LENGTH = "Phone_Mac:".length();
					if(strReceive.length() < PHONE_MAC_LENGTH){
						continue;
					}
					String strHeader = strReceive.substring(0, 10);
					if(strHeader.equals("Phone_Mac:")) {
						// Example: "Phone_Mac:aabbccddeeff\n" gives "aabbccddeeff".
						receivePhoneMacAddress = strReceive.replace(strHeader, "").replace("\n", "");
						break;
					}
				}
			}
	    });
	    thMacReceiver.start();
		for(int loopCount=0; ((loopCount<UDP_BROADCAST_LOOP_COUNT) && (!isCanceled) && (!receiveMacSocket.isClosed())); loopCount++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				if (thMacReceiver != null) {
					thMacReceiver.interrupt();
					thMacReceiver = null;
				}
				closeMacSocket();
				return null;
			}
			new Thread(new Runnable() {
				public void run() {
					try {
						// メッセージ送信。
						receiveMacSocket.send(sendMacPacket);
					} catch (IOException e) {
						Log.d(TAG, "Send socket closed");
						return;
					}
				}
			}).start();
			if (receiveMacSocket.isClosed()) {
				if (thMacReceiver != null) {
					thMacReceiver.interrupt();
					thMacReceiver = null;
				}
				closeMacSocket();
				return null;
			}
		};
		try {
			// 受信スレッド待ち
		    isStopMacReceive = true;
			thMacReceiver.join();
		} catch (InterruptedException e) {
			Log.d(TAG, "thread join wait: " + e.toString());
			if (thMacReceiver != null) {
				thMacReceiver.interrupt();
				thMacReceiver = null;
			}
			closeMacSocket();
			return null;
		}
		receiveMacSocket.close();
		if (receivePhoneMacAddress != null) {
			Log.d(TAG, "received phone mac address: " + receivePhoneMacAddress);
			return receivePhoneMacAddress;
		}
		return null;
    }
}
