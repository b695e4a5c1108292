// Stand-in for the af-system service, which can't be had: the logics getLiuLiConfig and
// addLiuLiConfig over configs kept in memory, registered under the service name af-system.
package com.af.v4.system.stub;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.common.core.domain.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component("af-system")
public class AfSystemService implements RemoteLogicService {
    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();

    @Override
    public R<Object> run(String logicName, String params, String source) {
        JSONObject param = new JSONObject(params);
        String key = param.getString("namespaceName") + "_" + param.getString("environment") + "_" + param.getString("configName");
        JSONObject reply = new JSONObject().put("code", 200);
        switch (logicName) {
            case "addLiuLiConfig" -> configs.put(key, param.getJSONObject("configContent"));
            case "getLiuLiConfig" -> {
                JSONObject content = configs.get(key);
                reply.put("data", content == null ? null : new JSONObject().put("content", content));
            }
            default -> reply.put("code", 404).put("msg", "unknown logic: " + logicName);
        }
        return R.build(reply);
    }
}
