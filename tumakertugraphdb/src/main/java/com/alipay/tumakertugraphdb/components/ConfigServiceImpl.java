/*
 * Reports supported services from CoreConfig and supported languages from GraphLanguageTypeEnum.
 * The service list falls back to a one-element UNKNOWN list when nothing is configured.
 */
package com.alipay.tumakertugraphdb.components;

import com.alipay.tumakertugraphdb.config.CoreConfig;
import com.alipay.tumakertugraphdb.model.GraphLanguageTypeEnum;
import com.alipay.tumakertugraphdb.model.SupportServiceEnum;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ConfigServiceImpl implements ConfigService {

    private final CoreConfig coreConfig;

    /**
     * Spring injects CoreConfig through this single constructor.
     */
    public ConfigServiceImpl(CoreConfig coreConfig) {
        this.coreConfig = coreConfig;
    }

    @Override
    public List<SupportServiceEnum> listSupportServices() {
        List<SupportServiceEnum> supportService = coreConfig.getSupportService();
        // A null or empty configured list yields an immutable singleton [UNKNOWN], so callers
        // never receive null or an empty list.
        if (CollectionUtils.isEmpty(supportService)) {
            return Collections.singletonList(SupportServiceEnum.UNKNOWN);
        }
        return supportService;
    }

    @Override
    public List<GraphLanguageTypeEnum> listSupportLanguages() {
        return GraphLanguageTypeEnum.getAllLaguageTypeList();
    }
}
