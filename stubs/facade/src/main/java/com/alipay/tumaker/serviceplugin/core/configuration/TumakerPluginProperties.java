package com.alipay.tumaker.serviceplugin.core.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Stand-in for the host platform's plug-in settings, bound under "tumaker".
 */
@ConfigurationProperties(prefix = "tumaker")
public class TumakerPluginProperties {
}
