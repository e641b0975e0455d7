package ipworks;

/**
 * Stand-in for the IPWorks multicast component (see Mcast): the events a listener receives.
 */
public interface McastEventListener {
	void readyToSend(McastReadyToSendEvent e);
	void error(McastErrorEvent e);
	void dataIn(McastDataInEvent e);
}
