package kr.lanrivex.so.example;

import kr.lanrivex.so.state.StateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * The host's part: the auto-configured StateManager does the rest. Without the heartbeat below a
 * node stays in Start and is never Active.
 */
@SpringBootApplication
@EnableScheduling
public class ExampleApplication {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private StateManager stateManager;

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Scheduled(fixedRate = 1000)
	public void heartbeat() {
		stateManager.updateState();
		logger.info("{} {} {} active={}", stateManager.getID(), stateManager.getType(), stateManager.getState(), stateManager.isActive());
	}
}
