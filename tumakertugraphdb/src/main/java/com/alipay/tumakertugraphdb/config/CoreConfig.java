/*
 * Loads core.properties from the classpath and binds its core.supportService entry into a list of
 * SupportServiceEnum values, which Lombok exposes through generated accessors.
 */
package com.alipay.tumakertugraphdb.config;

import com.alipay.tumakertugraphdb.model.SupportServiceEnum;

import java.util.List;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
@PropertySource("classpath:core.properties")
@Data
public class CoreConfig {
    @Value("${core.supportService}")
    private List<SupportServiceEnum> supportService;

    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }
}
