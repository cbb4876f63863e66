/*
 * Spring calls addInterceptors once while it sets up MVC, and the interceptors registered here
 * then see every request.
 */
package com.selnenia.emc.nw.monitoring.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers the request language and the JWT check for the REST endpoints.
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

	@Autowired
	private JWTValidatorInterceptor jwtValidatorInterceptor;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Registered before the JWT check, so its preHandle runs first and the request language is
		// already in place when the token is checked.
		registry.addInterceptor(new LocaleChangeInterceptor());
		registry.addInterceptor(jwtValidatorInterceptor);
	}
}
