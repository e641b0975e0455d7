package ipworks;

/**
 * Stand-in for the IPWorks multicast component (see Mcast). The stand-in never fires this event.
 */
public class McastReadyToSendEvent {
}
