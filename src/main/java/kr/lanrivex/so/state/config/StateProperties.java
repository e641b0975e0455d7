/*
 * Holds the settings bound from keys under the state prefix, each with a default that applies when
 * the key is absent. The settings cover the multicast group, port, TTL, buffer size, send period,
 * send and receive switches, loss timeouts, log switches and a list of known systems. The
 * constructor replaces the default ID with the local host's address, and getSystemName maps an ID
 * to a display name through SystemList.
 */
package kr.lanrivex.so.state.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.lanrivex.so.state.model.SystemType;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "state")
public class StateProperties {
	/**
	 * Holds the local host address once the constructor runs; "000000" remains only when that
	 * lookup fails and the exception is printed.
	 */
	private String ID = "000000";
	private SystemType Type = SystemType.None;
	private String GroupName = "239.1.2.3";
	private int Port = 18181;
	private int TTL = 2;
	private int Buffer = 65535;
	private int SendPeriod = 500;
	private boolean Master = false;
	private boolean Rcecive = true;
	private boolean Send = true;
	private int LostSeconds = 3;
	private int RcvLostSeconds = 2;
	/**
	 * Each entry is expected to hold "id" and "name" keys, which getSystemName reads.
	 */
	private List<Map<String, String>> SystemList = new ArrayList<Map<String, String>>();
	private boolean SendLog = false;
	private boolean DisplayLog = false;
	private boolean DeleteLog = false;

	public StateProperties() {
		try {
			ID = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans SystemList in order and returns the name of the first entry whose id equals SysID, or
	 * SysID itself when nothing matches or the list is empty; with entries [{id:"A1",
	 * name:"Gate"}], "A1" gives "Gate" and "B2" comes back as "B2".
	 */
	public String getSystemName(String SysID) {
		Iterator<Map<String, String>> iter = SystemList.iterator();
		while (iter.hasNext()) {
			Map<String, String> map = iter.next();
			if (map.get("id").equals(SysID)) {
				return map.get("name");
			}
		}
		return SysID;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public SystemType getType() {
		return Type;
	}

	public void setType(SystemType type) {
		Type = type;
	}

	public String getGroupName() {
		return GroupName;
	}

	public void setGroupName(String groupName) {
		GroupName = groupName;
	}

	public int getPort() {
		return Port;
	}

	public void setPort(int port) {
		Port = port;
	}

	public int getTTL() {
		return TTL;
	}

	public void setTTL(int tTL) {
		TTL = tTL;
	}

	public int getBuffer() {
		return Buffer;
	}

	public void setBuffer(int buffer) {
		Buffer = buffer;
	}

	public int getSendPeriod() {
		return SendPeriod;
	}

	public void setSendPeriod(int sendPeriod) {
		SendPeriod = sendPeriod;
	}

	public boolean isMaster() {
		return Master;
	}

	public void setMaster(boolean master) {
		Master = master;
	}

	public boolean isRcecive() {
		return Rcecive;
	}

	public void setRcecive(boolean rcecive) {
		Rcecive = rcecive;
	}

	public boolean isSend() {
		return Send;
	}

	public void setSend(boolean send) {
		Send = send;
	}

	public int getLostSeconds() {
		return LostSeconds;
	}

	public void setLostSeconds(int lostSeconds) {
		LostSeconds = lostSeconds;
	}

	public int getRcvLostSeconds() {
		return RcvLostSeconds;
	}

	public void setRcvLostSeconds(int rcvLostSeconds) {
		RcvLostSeconds = rcvLostSeconds;
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it are seen by
	 * getSystemName.
	 */
	public List<Map<String, String>> getSystemList() {
		return SystemList;
	}

	public void setSystemList(List<Map<String, String>> systemList) {
		SystemList = systemList;
	}

	public boolean isSendLog() {
		return SendLog;
	}

	public void setSendLog(boolean sendLog) {
		SendLog = sendLog;
	}

	public boolean isDisplayLog() {
		return DisplayLog;
	}

	public void setDisplayLog(boolean displayLog) {
		DisplayLog = displayLog;
	}

	public boolean isDeleteLog() {
		return DeleteLog;
	}

	public void setDeleteLog(boolean deleteLog) {
		DeleteLog = deleteLog;
	}

}
