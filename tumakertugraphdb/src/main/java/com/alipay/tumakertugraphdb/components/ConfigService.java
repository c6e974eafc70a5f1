/*
 * Contract for reporting which services and graph query languages this deployment supports.
 */
package com.alipay.tumakertugraphdb.components;

import com.alipay.tumakertugraphdb.model.GraphLanguageTypeEnum;
import com.alipay.tumakertugraphdb.model.SupportServiceEnum;

import java.util.List;

public interface ConfigService {
    List<SupportServiceEnum> listSupportServices();

    List<GraphLanguageTypeEnum> listSupportLanguages();
}
