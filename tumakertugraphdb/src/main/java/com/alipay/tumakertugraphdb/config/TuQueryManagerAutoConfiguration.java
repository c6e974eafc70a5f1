/*
 * Registers a TuQueryManagerImpl bean during Spring Boot auto-configuration, provided
 * TumakerPluginProperties is on the classpath, and binds those properties for injection elsewhere.
 */
package com.alipay.tumakertugraphdb.config;

import com.alipay.tumaker.serviceplugin.core.configuration.TumakerPluginProperties;
import com.alipay.tumakertugraphdb.components.tuservice.service.impl.TuQueryManagerImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 查询管理器自动配置类，仅在存储引擎为 tugraph-db 时生效
 *
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties({TumakerPluginProperties.class})
@ConditionalOnClass({TumakerPluginProperties.class})
@ConditionalOnProperty(name = "tumaker.store.engine", havingValue = "tugraph-db")
public class TuQueryManagerAutoConfiguration {
    // With no arguments, the missing-bean check matches on the return type TuQueryManagerImpl, so
    // any application-defined bean of that type replaces this default.
    @Bean
    @ConditionalOnMissingBean
    public TuQueryManagerImpl tuQueryManager() {
        // The instance is built with no injected dependencies.
        return new TuQueryManagerImpl();
    }
}
