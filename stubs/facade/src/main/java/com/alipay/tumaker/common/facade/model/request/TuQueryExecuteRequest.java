package com.alipay.tumaker.common.facade.model.request;

import com.alipay.tumaker.common.facade.model.vo.common.Enum.GraphLanguageTypeEnum;

import lombok.Data;

/**
 * Stand-in for the host platform's query request.
 */
@Data
public class TuQueryExecuteRequest {
    private String gql;

    private GraphLanguageTypeEnum languageType;

    private String graphName;
}
