/*
 * Callback that receives one datagram's sender address, port, host name and text.
 */
package kr.lanrivex.so.state.callback;

public interface IReceived {
	void onReceived(String ip, int port, String hostname, String data);
}
