package kr.lanrivex.so.state.callback;

public interface IState {
	/**
	 * Receives the own system's ID, type letter and state name, plus its active flag.
	 */
	void onState(String systemID, String systemType, String state, boolean isActive);
}
