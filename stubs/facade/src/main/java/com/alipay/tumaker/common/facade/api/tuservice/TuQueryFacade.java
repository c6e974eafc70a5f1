package com.alipay.tumaker.common.facade.api.tuservice;

import com.alipay.tumaker.common.facade.model.request.TuQueryTemplateExecuteRequest;
import com.alipay.tumaker.common.facade.model.vo.PluginResult;
import com.alipay.tumaker.common.facade.model.vo.analysis.AggregatedResultVO;

/**
 * Stand-in for the host platform's query facade, which this plug-in implements.
 */
public interface TuQueryFacade {

    PluginResult<AggregatedResultVO> executeQueryTemplateFunction(TuQueryTemplateExecuteRequest request);
}
