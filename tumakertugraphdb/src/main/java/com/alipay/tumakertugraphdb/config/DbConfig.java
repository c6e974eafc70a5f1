/*
 * Binds the connection settings db.url, db.userName, db.password and db.dbName into one Spring
 * bean; none has a default, so startup fails while any is unset.
 */
package com.alipay.tumakertugraphdb.config;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class DbConfig {
    @Value("${db.url}")
    private String dbUrl;

    @Value("${db.userName}")
    private String userName;

    @Value("${db.password}")
    private String password;

    /**
     * Graph used when a request names none.
     */
    @Value("${db.dbName}")
    private String dbName;
}
