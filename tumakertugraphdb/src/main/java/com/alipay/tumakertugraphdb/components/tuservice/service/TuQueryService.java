/*
 * Runs a query request and returns aggregated nodes, edges and rows, either with template
 * substitution or as the statement stands.
 */
package com.alipay.tumakertugraphdb.components.tuservice.service;

import com.alipay.tumaker.common.facade.model.vo.analysis.AggregatedResultVO;
import com.alipay.tumakertugraphdb.components.tuservice.request.TuQueryExecuteRequest;
import com.alipay.tumakertugraphdb.model.Result;

public interface TuQueryService {

    Result<AggregatedResultVO> executeFunctionTemplate(TuQueryExecuteRequest request);

    Result<AggregatedResultVO> executeTuQuery(TuQueryExecuteRequest request);
}
