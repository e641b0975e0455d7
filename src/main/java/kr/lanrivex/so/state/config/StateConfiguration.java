/*
 * Spring configuration that binds StateProperties from the state-prefixed settings and registers a
 * StateManager built from them, unless the context already defines a StateManager bean.
 */
package kr.lanrivex.so.state.config;

import kr.lanrivex.so.state.StateManager;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(StateProperties.class)
public class StateConfiguration {
	@Bean
	@ConditionalOnMissingBean
	public StateManager getStateManager(StateProperties properties) {
		return new StateManager(properties);
	}
}
