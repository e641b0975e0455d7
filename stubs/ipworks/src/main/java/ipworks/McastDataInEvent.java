package ipworks;

/**
 * Stand-in for the IPWorks multicast component (see Mcast): one received datagram.
 */
public class McastDataInEvent {
	public byte[] datagram;
	public String sourceAddress;
	public int sourcePort;

	public McastDataInEvent(byte[] datagram, String sourceAddress, int sourcePort) {
		this.datagram = datagram;
		this.sourceAddress = sourceAddress;
		this.sourcePort = sourcePort;
	}
}
