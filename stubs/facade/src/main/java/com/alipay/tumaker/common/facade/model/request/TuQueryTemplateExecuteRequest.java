package com.alipay.tumaker.common.facade.model.request;

import com.alipay.tumaker.common.facade.model.vo.common.Enum.GraphLanguageTypeEnum;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the host platform's template query request.
 */
@Data
public class TuQueryTemplateExecuteRequest {
    private String gql;

    private Map<String, Object> parameters = new HashMap<>();

    private GraphLanguageTypeEnum languageType;

    private String graphName;
}
