/*
 * Joins a multicast group through a JDK MulticastSocket and exchanges UTF-8 text over it. The
 * constructor opens the socket and starts two pool threads. One blocks on receive and queues each
 * datagram while receiving is enabled, and the other drains that queue about every 10 ms into the
 * callback set by setCallBack. send() transmits only after setSend(true), and release() stops the
 * pool and closes the socket, which ends the receive loop.
 */
package kr.lanrivex.so.state.udp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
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

public class MulticastBasic implements IMulticast{
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private InetAddress mGroup;
	private MulticastSocket mSocket;
	private ExecutorService mExecService;

	private String mGroupName = "239.1.2.3";
	private int mPort = 18181;
	private int mTTL = 2;
	private int mReadBufSize = 1024;
	private volatile boolean isRcecive = true;
	private boolean isSend = false;
	/**
	 * Hands datagrams from the receive thread to the callback thread; it is a concurrent queue, so
	 * both threads use it without locking.
	 */
	private ConcurrentLinkedQueue<Receive> rcvQue;
	private volatile IReceived rCallback = null;

	public MulticastBasic(String mGroupName, int mPort, int mTTL, int mReadBufSize) {
		this.mGroupName = mGroupName;
		this.mPort = mPort;
		this.mTTL = mTTL;
		this.mReadBufSize = mReadBufSize;
		Initialize();
	}
	private void Initialize() {
		try {
			 mGroup = InetAddress.getByName(mGroupName);
			 mSocket = new MulticastSocket(mPort);
			 // The argument means "disable", so false leaves loopback on (a hint the system may
			 // ignore), and this host can receive what it sends.
			 mSocket.setLoopbackMode(false);
			 mSocket.setReceiveBufferSize(mReadBufSize);
	         mSocket.joinGroup(mGroup);
	         mSocket.setTimeToLive(mTTL);
	         rcvQue = new ConcurrentLinkedQueue<Receive>();
			 logger.info("Multicast Server is running...");

			// Two threads are needed because the receive task never returns until the socket
			// closes; with one thread the callback task would never start.
			mExecService = Executors.newFixedThreadPool(2);
			// Reads datagrams from the socket and queues them
			Runnable receiveTask = () -> {
				// The loop ends when release() closes the socket. Each error is logged and reading
				// continues.
				while (!mSocket.isClosed()) {
					try {
						// The array is one byte larger than the configured size, so a datagram of
						// exactly mReadBufSize bytes still fits; longer datagrams are cut to the
						// array length.
						byte[] receiveData = new byte[mReadBufSize + 1];
						DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
						mSocket.receive(receivePacket);
						// Datagrams that arrive while receiving is off are still read from the
						// socket, then dropped.
						if (this.isRcecive) {
							// Only getLength() bytes are decoded, as UTF-8 like send() encodes.
							// getHostName may do a reverse lookup on this thread.
							rcvQue.add(new Receive(receivePacket.getAddress().getHostAddress(), receivePacket.getPort(), receivePacket.getAddress().getHostName(), new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8)));
						}
					} catch (Exception e) {
						logger.error("", e);
					}
				}
			};
			mExecService.submit(receiveTask);

			// Drains the queue and hands each message to the callback
			Runnable callbackTask = () -> {
				while (!mExecService.isShutdown()) {
					try {
						// The count is taken once per pass, so messages queued during the loop
						// wait for the next pass; only this thread polls, so r is never null.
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
			e.printStackTrace();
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
			mExecService.shutdown();
			// Waits at most 100 ms. The socket is then closed even if a task is still running,
			// which unblocks the receive thread.
			mExecService.awaitTermination(100, TimeUnit.MILLISECONDS);
			mSocket.leaveGroup(mGroup);
			mSocket.close();
		} catch (Exception e) {
			logger.error("", e);
		}
	}
	@Override
	@PreDestroy
	protected void finalize() {
		release();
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
		// Empty text is ignored, so no zero-length datagram is sent.
		if (sendData.isEmpty())
			return;
		byte[] buf = new byte[0];
		try {
			buf = sendData.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, mGroup, mPort);
		try {
			mSocket.send(sendPacket);
		} catch (IOException e) {
			logger.error("", e);
		}
	}
}
