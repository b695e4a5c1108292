// Stand-in for the framework's RemoteLogicService client interface, which can't be had.
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

/**
 * 调用另一服务的业务逻辑
 */
public interface RemoteLogicService {
    /**
     * @param logicName 逻辑名称
     * @param params    参数（JSON文本）
     * @param source    调用来源
     */
    R<Object> run(String logicName, String params, String source);
}
