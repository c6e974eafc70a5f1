/*
 * Request for a graph query: statement, optional template parameters, language, query type and
 * target graph. Lombok generates the accessors, and check() validates the fields before execution.
 */
package com.alipay.tumakertugraphdb.components.tuservice.request;

import com.alipay.tumakertugraphdb.model.GraphLanguageTypeEnum;
import com.alipay.tumakertugraphdb.model.PluginPlatformErrorCodeEnum;
import com.alipay.tumakertugraphdb.model.Result;

import java.util.Map;

import lombok.Data;
import org.apache.commons.lang.StringUtils;

@Data
public class TuQueryExecuteRequest {
    /**
     * graph statement
     */
    private String gql;

    private Map<String, Object> parameters;

    private GraphLanguageTypeEnum languageType;

    /**
     * Defaults to a plain query, so parameters are only required when TEMPLATE_QUERY is set.
     */
    private TuQueryTypeEnum queryType = TuQueryTypeEnum.GQL_QUERY;

    private String graphName;

    private Long limit = 100L;

    /**
     * Applies its rules in order and returns the first failure with request_parameter_error. The
     * rules are a blank statement, then a template without parameters, then a null or UNKNOWN
     * language, then a blank graph name. Success carries null data.
     */
    public Result<Object> check() {
        if (StringUtils.isBlank(gql)) {
            return Result.failed(PluginPlatformErrorCodeEnum.request_parameter_error, "查询语句不能为空");
        }
        if (TuQueryTypeEnum.TEMPLATE_QUERY == this.queryType && (this.parameters == null || this.parameters.isEmpty())) {
            return Result.failed(PluginPlatformErrorCodeEnum.request_parameter_error, "查询参数不能为空");
        }
        if (this.languageType == null || GraphLanguageTypeEnum.UNKNOWN == this.languageType) {
            return Result.failed(PluginPlatformErrorCodeEnum.request_parameter_error, "不支持的语言类型");
        }

        if (StringUtils.isBlank(this.graphName)) {
            return Result.failed(PluginPlatformErrorCodeEnum.request_parameter_error, "图名称不能为空");
        }

        return Result.success(null);
    }
}
