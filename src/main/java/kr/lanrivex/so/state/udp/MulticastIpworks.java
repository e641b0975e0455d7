/*
 * Offers the same text exchange as the JDK-based transport, built on the ipworks Mcast component.
 * The component's dataIn event queues each datagram while receiving is enabled. A single pool
 * thread drains that queue about every 10 ms into the callback, and no receive thread is needed
 * because the component raises events itself. The constructor configures and activates the
 * component, and release() stops the pool, leaves the group and deactivates the component. Sending
 * stays off until setSend(true).
 */
package kr.lanrivex.so.state.udp;

import ipworks.Mcast;
import ipworks.McastDataInEvent;
import ipworks.McastErrorEvent;
import ipworks.McastEventListener;
import ipworks.McastReadyToSendEvent;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import kr.lanrivex.so.state.callback.IReceived;
import kr.lanrivex.so.state.model.Receive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MulticastIpworks implements IMulticast{
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private Mcast mSocket;
	private ExecutorService mExecService;

	private String mGroupName = "239.1.2.3";
	private int mPort = 18181;
	private int mTTL = 2;
	private volatile boolean isRcecive = true;
	private boolean isSend = false;
	private ConcurrentLinkedQueue<Receive> rcvQue;
	private volatile IReceived rCallback = null;

	public MulticastIpworks(String mGroupName, int mPort, int mTTL, int mReadBufSize) {
		this.mGroupName = mGroupName;
		this.mPort = mPort;
		this.mTTL = mTTL;
		Initialize();
	}
	private void Initialize() {
		try {
			mSocket = new Mcast();
			mSocket.setRuntimeLicense("YOUR_RUNTIME_LICENSE");
	        mSocket.setLoopback(true);
	        mSocket.setTimeToLive(mTTL);
	        rcvQue = new ConcurrentLinkedQueue<Receive>();
	        mSocket.addMcastEventListener(new McastEventListener(){
				@Override
				public void readyToSend(McastReadyToSendEvent e) {
				}
				@Override
				public void error(McastErrorEvent e) {
				}
				@Override
				public void dataIn(McastDataInEvent event) {
					try {
						// Reads the volatile flag, so a setRcecive call on another thread takes
						// effect from the next datagram.
						if (isRcecive) {
							// The source address fills both the IP and host-name slots, so no name
							// lookup is done. Text is decoded as UTF-8, as send() encodes it.
							rcvQue.add(new Receive(event.sourceAddress, event.sourcePort, event.sourceAddress, new String(event.datagram, StandardCharsets.UTF_8)));
						}
					} catch (Exception e) {
						logger.error("", e);
			        }
				}
	        });
	        mSocket.config("ShareLocalPort=true");
	        // The local and remote ports are the same, so this node listens on the port its peers
	        // send to.
	        mSocket.setLocalPort(mPort);
	        mSocket.setRemoteHost(mGroupName);
	        mSocket.setRemotePort(mPort);
	        mSocket.setActive(true);
	        // "+" prefix joins the group, "-" leaves it
	        mSocket.setMulticastGroup("+"+mGroupName);
			logger.info("Multicast Server is running...");


			// One thread is enough, since incoming data arrives through component events rather
			// than through a blocking loop.
			mExecService = Executors.newFixedThreadPool(1);

			// Drains the queue and hands each message to the callback
			Runnable callbackTask = () -> {
				while (!mExecService.isShutdown()) {
					try {
						// The count is taken once per pass, so entries added during the loop wait
						// for the next pass; only this thread polls, so r is never null.
						int Cnt = rcvQue.size();
						if (Cnt <= 0) {
							Thread.sleep(10);
						}
						for (int i = 0; i < Cnt; i++) {
							Receive r = rcvQue.poll();
							onReceived(r.getIP(), r.getPort(), r.getHostName(), r.getData());
						}
						Thread.sleep(10);
					} catch (Exception e) {
						logger.error("", e);
					}
				}
			};
			mExecService.submit(callbackTask);
		} catch (Exception e) {
			logger.error("", e);
		}

	}
	private void onReceived(String ip, int port, String hostname, String msg) {
		if(rCallback != null) {
			rCallback.onReceived(ip, port, hostname, msg);
		}
    }
	public boolean isRcecive() {
		return this.isRcecive;
	}
	public boolean isSend() {
		return this.isSend;
	}
	@Override
	public void release() {
		logger.info("Multicast Server is stoped...");
		try {
			// The callback thread sees the shutdown at its next loop check; the wait is capped at
			// 100 ms before the group is left.
			mExecService.shutdown();
			mExecService.awaitTermination(100, TimeUnit.MILLISECONDS);
			mSocket.setMulticastGroup("-"+mGroupName);
			mSocket.setRemoteHost("");
			mSocket.setActive(false);
		} catch (Exception e) {
			logger.error("", e);
		}
	}
	@Override
	@PreDestroy
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
	@Override
	public void setRcecive(boolean isRcecive) {
		this.isRcecive = isRcecive;
	}
	@Override
	public void setSend(boolean isSend) {
		this.isSend = isSend;
	}
	@Override
	public void setCallBack(IReceived callback) {
    	this.rCallback = callback;
    }
	@Override
	public void send(String sendData) {
		if (!this.isSend)
			return;
		// Empty strings are skipped; other text goes out as UTF-8 to the remote host and port set
		// at startup, which are the group address and the shared port.
		if (sendData.isEmpty())
			return;
		byte[] buf = new byte[0];
		try {
			buf = sendData.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			mSocket.send(buf);
		} catch (Exception e) {
			logger.error("", e);
		}
	}
}
