/*
 * Multicast transport contract: send text, deliver received text to a callback, toggle either
 * direction, and release.
 */
package kr.lanrivex.so.state.udp;

import kr.lanrivex.so.state.callback.IReceived;

public interface IMulticast {
	void setRcecive(boolean enable);
	void setSend(boolean enable);
	void release();
	void setCallBack(IReceived callback);
	void send(String sendData);
}
