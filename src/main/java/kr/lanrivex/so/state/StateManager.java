/*
 * Tracks which nodes of a group are alive and which one is active by trading JSON state over UDP
 * multicast. A two-level map, keyed by node ID and then by type code, holds one SystemInfo per
 * node. The node's own entry is refreshed through updateState and broadcast as a "$STATE" message,
 * and a master also broadcasts its whole map as "$STALL". Received messages are parsed and merged
 * into the same map. Scheduled tasks send state, drop silent peers, print the table, and restart
 * the component when nothing arrives for too long.
 */
package kr.lanrivex.so.state;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import kr.lanrivex.so.state.callback.IReceived;
import kr.lanrivex.so.state.callback.IState;
import kr.lanrivex.so.state.config.StateProperties;
import kr.lanrivex.so.state.model.SystemInfo;
import kr.lanrivex.so.state.model.SystemState;
import kr.lanrivex.so.state.model.SystemType;
import kr.lanrivex.so.state.udp.IMulticast;
import kr.lanrivex.so.state.udp.MulticastIpworks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("stateManager")
public class StateManager {
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Both message kinds use the form PREFIX|sender runtime name|JSON array, and parseData
	 * requires exactly these three fields.
	 */
	private final String PREFIX = "$STATE";
	private final String PREFIX_ALL = "$STALL";
	private final String SEPARATOR = "|";
	
	private StateProperties properties;
	private IMulticast mc;
	private ObjectMapper mapper;
	/**
	 * Maps ID to type code to SystemInfo. Both levels are ConcurrentHashMaps because the receive
	 * callback, the scheduler threads and public callers all read and change them.
	 */
	private Map<String, Map<Integer, SystemInfo>> StateMap = null;
	private ScheduledExecutorService scheduler;
	private IState Callback = null;
	/**
	 * Time of the last received message that held at least one non-null entry; DataRcvCheck
	 * restarts the component when this gets too old.
	 */
	private LocalDateTime UpdateDT;
	/**
	 * The JVM runtime name goes into each outgoing message so that parseData can drop this
	 * process's own messages when multicast loops them back.
	 */
	private String myID;
	private final String myVersion = "1.0.5";
	
	public StateManager(StateProperties properties) {
		this.properties = properties;
	}
	
	@PostConstruct
	private void initialize() {
		this.myID = getPID();
		logger.debug("[initialize] Start!!...{}, {}", this.myID, this.myVersion);
		
		this.UpdateDT = getNow();
		if(this.StateMap == null) {
			this.StateMap = new ConcurrentHashMap<String, Map<Integer, SystemInfo>>();
		}
		if(this.mapper == null) {
			this.mapper = new ObjectMapper();
			this.mapper.registerModule(new JavaTimeModule());
			// Dates travel as ISO text, and unknown JSON fields are ignored instead of failing the
			// whole message.
			this.mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
			this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		mc = new MulticastIpworks(this.properties.getGroupName()
				, this.properties.getPort(), this.properties.getTTL()
				, this.properties.getBuffer());
		mc.setRcecive(this.properties.isRcecive());
		mc.setSend(this.properties.isSend());
		mc.setCallBack(new IReceived() {
			@Override
			public void onReceived(String ip, int port, String hostname, String msg) {
				// Own entries are counted even though they are skipped, so a message carrying only
				// this node's entry still refreshes UpdateDT.
				int UpdateCnt = 0;
				List<SystemInfo> InfoList = parseData(msg);
				for(int i = 0 ; i < InfoList.size() ; i++) {
					SystemInfo info = InfoList.get(i);
					if(info != null) {
						// A $STALL list may include this node's own entry. That copy is older than the
						// local object, which only updateState refreshes, so it is not taken.
						if(!(info.getID().equals(properties.getID()) && info.getType().equals(properties.getType()))) {
							UpdateInfo(info);
						}
						UpdateCnt++;
					}
				}
				if(UpdateCnt > 0) {
					UpdateDT = getNow();
					logger.debug("[{}:{},{}] : {}", ip, port, hostname, msg);
				}
			}
		});
		// The first time through, updateState creates the entry as None and then sets it to Start.
		// On a restart it turns an existing entry back to Start. The next updateState call
		// promotes Start to Normal.
		this.updateState(SystemState.Start);
		// A master announces its full table at startup so the other nodes learn every known entry
		// at once.
		if(properties.isMaster()) {
			sendStateAll();
		} else {
			sendState();
		}
		
		Createschedules();
		
		logger.debug("[initialize] End!!");
	}
	
	public String getID() {
		return properties.getID();
	}
	
	public String getType() {
		// Only the first character of the type name is returned, for example "P" for a type named
		// "Primary".
		return properties.getType().getName().substring(0, 1);
	}
	
	/**
	 * Returns the None name when this node has no entry yet.
	 */
	public String getState() {
		SystemInfo si = getInfo(properties.getID(), properties.getType().getCode());
		if(si != null) {
			return si.getState().getName();
		}
		return SystemState.None.getName();
	}
	
	public boolean isActive() {
		return checkActive(properties.getID(), properties.getType());
	}
	
	public boolean isActive(String ID, SystemType Type) {
		return checkActive(ID, Type);
	}
	
	public void updateState() {
		updateState(SystemState.None);
	}
	
	/**
	 * Creates the own entry if it is missing. On every call a Start state becomes Normal, and then
	 * a state other than None overrides it. The timestamp is always refreshed. The scheduled sends
	 * never call this, so callers must call it often enough that peers don't judge this node
	 * stale.
	 */
	public void updateState(SystemState state) {
		SystemInfo si = getInfo(properties.getID(), properties.getType().getCode());
		if(si == null) {
			si = new SystemInfo(properties.getID(), properties.getType()
					, SystemState.None, getNow(), myVersion);
			UpdateInfo(si);
		}
		if(si.getState() == SystemState.Start) {
			si.setState(SystemState.Normal);
		}
		if(state != SystemState.None) {
			si.setState(state);
		}
		si.setDT(getNow());
	}
	
	public void setCallback(IState callback) {
		this.Callback = callback;
	}
	
	private LocalDateTime getNow() {
		// UTC keeps timestamps from different nodes comparable whatever their local time zones
		// are.
		return LocalDateTime.now(ZoneId.of("UTC"));
	}
	
	private void ScheduledTest() {
		updateState(SystemState.Normal);
		logger.debug("[{}] {} = {}", getID(), getType(), isActive());
		logger.debug("[{}] P = {}", "IC0101", isActive("IC0101", SystemType.Primary));
		logger.debug("[{}] S = {}", "IC0101", isActive("IC0101", SystemType.Secondary));
	}
	
	/**
	 * Only Normal entries seen within lostSeconds+5 qualify. For example, with lostSeconds 10 the
	 * window is 15 s, so a 16 s old entry is skipped. A kept candidate is replaced only by one
	 * whose state orders lower. The result is true only when the chosen candidate has the given
	 * type. If candidates exist but none qualify, the result is false even for Primary.
	 */
	private boolean checkActive(String ID, SystemType Type) {
		Map<Integer, SystemInfo> subMap = StateMap.get(ID);
		if(subMap != null && subMap.size() > 0) {
			LocalDateTime ldt = getNow();
			SystemInfo masterInfo = null;
			
			for(Map.Entry<Integer, SystemInfo> entry : subMap.entrySet()) {
				SystemInfo info = entry.getValue();
				if(info.getState() != SystemState.Normal) {
					continue;
				}
				Duration diff = Duration.between(info.getDT(), ldt);
				// The absolute value also counts timestamps ahead of the local clock, as a skewed
				// peer clock gives.
				double gapSeconds = Math.abs(diff.toMillis() / 1000.0);
				
				if(gapSeconds > properties.getLostSeconds() + 5) {
					continue;
				}
				
				if(masterInfo == null) {
					masterInfo = info;
				} else {
					if(masterInfo.getState().compareTo(info.getState()) > 0) {
						masterInfo = info;
					}
				}
			}
			if(masterInfo == null) {
				return false;
			}
			
			boolean bRet = (masterInfo.getID().equals(ID) && masterInfo.getType().equals(Type));
			if(bRet && masterInfo.getID().equals("IC0701")) {
				bRet = true;
			}
			
			return bRet;
		}
		//2진이 없을때 ACTIVE처리하기 위한 조건
		if(Type == SystemType.Primary) {
			return true;
		}
		
		return false;
	}
	
	private void checkLost() {
		LocalDateTime aNow = getNow();
		// With lostSeconds 10, an entry is deleted after 21 s, which is later than the 15 s after
		// which checkActive stops treating it as active.
		int LostSeconds = properties.getLostSeconds() * 2 + 1;
		
		for(Map.Entry<String, Map<Integer, SystemInfo>> rowEntry : StateMap.entrySet()) {
			Map<Integer, SystemInfo> rowData = rowEntry.getValue();
			for(Map.Entry<Integer, SystemInfo> columnEntry : rowData.entrySet()) {
				SystemInfo si = columnEntry.getValue();
				// The own entry is never deleted here; only updateState keeps its timestamp.
				if(si.getID().equals(properties.getID()) && si.getType().equals(properties.getType())) {
					continue;
				}
				Duration diff = Duration.between(si.getDT(), aNow);
				double gapSeconds = Math.abs(diff.toMillis() / 1000.0);
				if(gapSeconds > LostSeconds) {
					if(properties.isDeleteLog()) {
						logger.info("[Delete] {}|{}|{}|{}"
								, si.getID(), String.format("%-9s", si.getType()), String.format("%-6s", si.getState()), si.getDT().plusHours(9).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
					}
					// ConcurrentHashMap iterators are weakly consistent, so removing entries while
					// iterating does not throw.
					rowData.remove(columnEntry.getKey());
				}
			}
			// Emptied ID rows are dropped so that checkActive falls through to its branch for an
			// ID with no entries.
			if(rowData.isEmpty()) {
				StateMap.remove(rowEntry.getKey());
			}
		}
	}
	
	/**
	 * Returns an empty list when the prefix is wrong, when there are not exactly three fields, or
	 * when the sender is this process. JSON errors are logged and the initial empty list is
	 * returned. A "|" inside the JSON splits it into more than three fields, so such a message is
	 * dropped.
	 */
	private List<SystemInfo> parseData(String data) {
		List<SystemInfo> InfoList = new ArrayList<SystemInfo>();
		if(!data.startsWith(PREFIX) && !data.startsWith(PREFIX_ALL)) {
			return InfoList;
		}
		String[] strList = data.split("\\|");
		if(strList.length != 3) {
			return InfoList;
		}
		if(strList[1].equals(myID)) {
			return InfoList;
		}
		try {
			// A JSON null element becomes a null list entry, which the receive callback skips.
			InfoList = mapper.readValue(strList[2], new TypeReference<List<SystemInfo>>() {});
		} catch (JsonMappingException e) {
			logger.error("", e);
		} catch (JsonProcessingException e) {
			logger.error("", e);
		}
		return InfoList;
	}
	
	private SystemInfo getInfo(String ID, int Type) {
		Map<Integer, SystemInfo> subMap = StateMap.get(ID);
		if(subMap != null) {
			return subMap.get(Type);
		}
		return null;
	}
	
	private List<SystemInfo> getInfoAll() {
		List<SystemInfo> infoList = new ArrayList<SystemInfo>();
		for(Map.Entry<String, Map<Integer, SystemInfo>> entry : StateMap.entrySet()) {
			Map<Integer, SystemInfo> subMap = entry.getValue();
			for(Map.Entry<Integer, SystemInfo> subentry : subMap.entrySet()) {
				infoList.add(subentry.getValue());
			}
		}
		return infoList;
	}
	
	/**
	 * Each new message replaces the whole object stored for its ID and type code, so a peer's
	 * entry always reflects its latest message.
	 */
	private void UpdateInfo(SystemInfo info) {
		if(info == null) {
			return;
		}
		Map<Integer, SystemInfo> subMap = StateMap.get(info.getID());
		if(subMap == null) {
			subMap = new ConcurrentHashMap<Integer, SystemInfo>();
			StateMap.put(info.getID(), subMap);
			subMap.put(info.getType().getCode(), info);
		} else {
			subMap.put(info.getType().getCode(), info);
		}
	}
	
	/**
	 * Wraps the own entry in a one-element array, so receivers read "$STATE" and "$STALL" alike as
	 * a list.
	 */
	private String getStatData() {
		SystemInfo info = getInfo(properties.getID(), properties.getType().getCode());
		if(info == null) {
			return "";
		}
		String jsonResult = "";
		try {
			jsonResult = mapper.writeValueAsString(new SystemInfo[] {info});
		} catch (JsonProcessingException e) {
			logger.error("", e);
		}
		return PREFIX + this.SEPARATOR + myID + this.SEPARATOR + jsonResult;
	}
	
	private void sendState() {
		String message = getStatData();
		mc.send(message);
		// When a callback is set it gets the summary and the send log is skipped.
		if(this.Callback != null) {
			this.Callback.onState(getID(), getType(), getState(), isActive());
		} else {
			if(properties.isSendLog()) {
				logger.info("[{}] {},{},{} = {}"
					, this.getClass().getSimpleName()
					, getID(), getType(), isActive()
					, message);
			}
		}
	}
	
	/**
	 * The whole table is sent, including this node's entry; receivers ignore their own entry in
	 * it.
	 */
	private String getStatDataAll() {
		List<SystemInfo> infoList = getInfoAll(); 
		String jsonResult = "";
		try {
			jsonResult = mapper.writeValueAsString(infoList);
		} catch (JsonProcessingException e) {
			logger.error("", e);
		}
		return PREFIX_ALL + this.SEPARATOR + myID + this.SEPARATOR + jsonResult;
	}
	
	private void sendStateAll() {
		String message = getStatDataAll();
		mc.send(message);
		if(properties.isSendLog()) {
			logger.info("[{}] {},{},{} = {}"
				, this.getClass().getSimpleName()
				, getID(), getType(), isActive()
				, message);
		}
	}
	
	/**
	 * For example, with rcvLostSeconds 30, a gap of 31 s since the last received data tears down
	 * and rebuilds the multicast link and the schedules. initialize resets UpdateDT, which gives
	 * the new link a fresh window.
	 */
	private void DataRcvCheck() {
		Duration diff = Duration.between(UpdateDT, getNow());
		double Gap = Math.abs(diff.toMillis()) / 1000.0;
		if(this.properties.getRcvLostSeconds() < Gap) {
			finalize();
			initialize();
		}
	}
	
	private void Createschedules() {
		// Four threads cover up to four periodic tasks, so a slow send does not hold up the
		// lost-node check.
		scheduler = Executors.newScheduledThreadPool(4);
		
		Runnable ScheduledSendTask = () -> {
			if(properties.isSend()) {
				sendState();
			}
		};
		scheduler.scheduleAtFixedRate(ScheduledSendTask, properties.getSendPeriod(), properties.getSendPeriod(), TimeUnit.MILLISECONDS);
		
		Runnable ScheduledSendAllTask = () -> {
			if(properties.isSend()) {
				sendStateAll();
			}
		};
		if(properties.isMaster()) {
			// Periods are in milliseconds. The full table goes out every tenth period, for example
			// every 10 s with a 1000 ms period.
			scheduler.scheduleAtFixedRate(ScheduledSendAllTask, properties.getSendPeriod(), properties.getSendPeriod() * 10, TimeUnit.MILLISECONDS);
		}
		
		Runnable ScheduledDataRcv = () -> { DataRcvCheck(); };
		scheduler.scheduleAtFixedRate(ScheduledDataRcv, 5000, 5000, TimeUnit.MILLISECONDS);
		
		Runnable ScheduledDisplay = () -> {
			checkLost();
			PrintStateAll();
		};
		// checkLost runs just before printing, so the printed table excludes entries deleted in
		// the same run.
		scheduler.scheduleAtFixedRate(ScheduledDisplay, 5000, 5000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Prints the rows sorted by ID and then by type code, each marked Active or Standby through
	 * checkActive. Nothing is logged unless display logging is enabled.
	 */
	private void PrintStateAll() {
		List<String> keyList = new ArrayList<String>(StateMap.keySet());
		keyList.sort((s1, s2) -> s1.compareTo(s2));
		
		String NowString = getNow().plusHours(9).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		if(properties.isDisplayLog()) {
			logger.info("================== {} ==================", NowString);
		}
		for(String key : keyList) {
			Map<Integer, SystemInfo> submap = StateMap.get(key);
			List<Integer> subkeyList = new ArrayList<Integer>(submap.keySet());
			subkeyList.sort((s1, s2) -> s1.compareTo(s2));
			for(Integer subkey : subkeyList) {
				SystemInfo si = submap.get(subkey);
				String as = "N/A";
				if(checkActive(key, si.getType())) {
					as = "Active";
				} else {
					as = "Standby";
				}
				if(properties.isDisplayLog()) {
					logger.info("{}|{}|{}|{}|{}|{}", key, String.format("%-9s", si.getType()), String.format("%-6s", si.getState()), String.format("%-7s", as), si.getDT().plusHours(9).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), si.getVersion());
				}
			}
		}
		if(properties.isDisplayLog()) {
			logger.info("=========================================================");
		}
	}
	
	/**
	 * Builds one row per entry, sorted by ID and then by type code, with the keys id, name, dt,
	 * type, state and etc. The etc value holds "Active" or "Standby".
	 */
	public List<Map<String, String>> getStateAll() {
		List<Map<String, String>> Ret = new ArrayList<Map<String, String>>();
		List<String> keyList = new ArrayList<String>(StateMap.keySet());
		keyList.sort((s1, s2) -> s1.compareTo(s2));
		
		for(String key : keyList) {
			Map<Integer, SystemInfo> submap = StateMap.get(key);
			// checkLost may remove the ID or one of its types after the keys were copied.
			if(submap == null) {
				continue;
			}
			List<Integer> subkeyList = new ArrayList<Integer>(submap.keySet());
			subkeyList.sort((s1, s2) -> s1.compareTo(s2));
			for(Integer subkey : subkeyList) {
				SystemInfo si = submap.get(subkey);
				if(si == null) {
					continue;
				}
				String as = "N/A";
				if(checkActive(key, si.getType())) {
					as = "Active";
				} else {
					as = "Standby";
				}
				Map<String, String> data = new HashMap<String, String>();
				data.put("id", key);
				data.put("name", properties.getSystemName(key));
				data.put("dt", si.getDT().plusHours(9).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
				data.put("type", si.getType().getName());
				data.put("state", si.getState().getName());
				data.put("etc", as);
				Ret.add(data);
			}
		}
		return Ret;
	}
	
	private String getPID() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}
	
	/**
	 * Called by the container at shutdown and by DataRcvCheck before a restart. It waits at most
	 * 100 ms for running tasks, then releases the multicast link. Exceptions are logged rather
	 * than thrown, so a restart still goes on to initialize.
	 */
	@PreDestroy
	@Override
	public void finalize() {
		logger.debug("[finalize] Start!!");
		try {
			scheduler.shutdown();
			scheduler.awaitTermination(100, TimeUnit.MILLISECONDS);
			
			mc.release();
			mc = null;
		} catch (Exception e) {
			logger.error("", e);
		}
		logger.debug("[finalize] End!!");
	}
	
}
