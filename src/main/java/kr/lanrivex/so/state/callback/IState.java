package kr.lanrivex.so.state.callback;

public interface IState {
	/**
	 * Receives a system's type, ID and state text, plus an isLost flag.
	 */
	void onState(String systemType, String systemID, String state, boolean isLost);
}
