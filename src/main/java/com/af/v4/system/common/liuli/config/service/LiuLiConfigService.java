/*
 * Looks up a named configuration as a JSON object through three tiers: Redis, then a database
 * record fetched from the af-system service, then the remote config cloud. get builds nested
 * callbacks so that each tier is called only on a miss in the tier before it. A hit in the
 * database is written back to Redis, and a cloud hit is parsed by type and written to both Redis
 * and the database. All tiers share one key scheme: application name, environment type and config
 * name. removeCache clears only the Redis entry, so the next get refills it from the database.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 获取六里配置
 */
@Service
public class LiuLiConfigService {
    /**
     * 六里配置接口
     */
    private final static String GET_CONFIG_PATH = "/liuli/logic/getConfigByClient";
    private final static Logger LOGGER = LoggerFactory.getLogger(LiuLiConfigService.class);
    private final LiuLiUtil liuLiUtil;
    private final RedisService redisService;
    private final ApplicationUtils applicationUtils;
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

    public LiuLiConfigService(
            LiuLiUtil liuLiUtil,
            RedisService redisService,
            ApplicationUtils applicationUtils,
            DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory) {
        this.liuLiUtil = liuLiUtil;
        this.redisService = redisService;
        this.applicationUtils = applicationUtils;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
    }

    /**
     * Uses the non-throwing mode: a config missing from all three tiers logs a warning and returns
     * null.
     */
    public JSONObject get(String configName) {
        return get(configName, false);
    }

    /**
     * 获取六里配置
     * <p>
     * 1、从Redis中获取
     * 2、从Database中获取
     * 3、从六里云获取
     *
     * @param configName 配置名称
     * @return 配置文本内容
     */
    public JSONObject get(String configName, Boolean isThrowExceptionOnConfigNotFound) {
        // 构建查询Redis的回调方法
        Function<String, JSONObject> redisGetConfigCallback = key -> {
            // 构建查询Database的回调方法
            Supplier<JSONObject> databaseGetConfigCallback = () -> {
                // 构建查询六里云的回调方法
                Function<R<JSONObject>, JSONObject> systemGetConfigCallback =
                        result -> {
                            // 未获取到配置时的处理
                            if (!isThrowExceptionOnConfigNotFound) {
                                // Reached only after Redis, the database and the cloud have all
                                // missed.
                                LOGGER.warn("获取配置失败，相关信息：" + result);
                                return null;
                            } else {
                                // Passes the cloud response's message and code through to the
                                // caller.
                                throw new ServiceException(result.getMsg(), result.getCode());
                            }
                        };

                // The cloud is the last tier; its failure callback decides between null and an
                // exception.
                return getConfigByRequest(configName, systemGetConfigCallback);
            };

            // Runs on a Redis miss; on a database miss it goes on to the cloud lookup.
            return getConfigByDatabase(configName, databaseGetConfigCallback);
        };

        // The first Redis read takes no lock; a miss runs the next step, which reads Redis again
        // inside redisService.lock on the same key and only then falls through to the database and
        // cloud.
        return getConfigByRedis(configName, key -> {
            return redisService.lock(key, () -> getConfigByRedis(configName, redisGetConfigCallback));
        });
    }

    /**
     * 从Redis中获取配置
     *
     * @param configName   配置名称
     * @param notFoundFun  未找到配置时的处理
     * @return 配置数据
     */
    private JSONObject getConfigByRedis(String configName, Function<String, JSONObject> notFoundFun) {
        // Namespace and environment are computed the same way in every tier, so the key read here
        // matches the one written by addRedisCache.
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();

        String configRedisKey = getConfigRedisKey(namespaceName, environment, configName);

        // Values are stored by addRedisCache as JSONObject, so the cast matches what this class
        // writes.
        JSONObject configContent = (JSONObject) redisService.get(configRedisKey);

        if (configContent != null) {
            // 如果redis有缓存，则直接返回
            return configContent;
        }

        // 为空则交由下一步处理
        return notFoundFun.apply(configRedisKey);
    }

    /**
     * 从Database中获取配置
     *
     * @param configName   配置名称
     * @param notFoundFun  未找到配置时的处理
     * @return 配置数据
     */
    private JSONObject getConfigByDatabase(String configName, Supplier<JSONObject> notFoundFun) {
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();

        JSONObject params = new JSONObject();
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);

        // 远程调用system接口，从数据库获取
        RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
        // Asks the af-system logic "getLiuLiConfig" for the stored record, sent as a JSON string.
        R<Object> result = remoteLogicService.run("getLiuLiConfig", params.toString(), "inner");
        // Only code 200 with non-null data counts as a hit; any other outcome falls through to the
        // cloud.
        if (result.getCode() == 200) {
            Object data = result.getData();
            if (data != null) {
                // The record holds the config under "content"; org.json throws if that key is
                // missing or is not an object.
                JSONObject content = ((JSONObject) data).getJSONObject("content");

                // 写入redis缓存
                addRedisCache(namespaceName, environment, configName, content);

                // 返回数据
                return content;
            }
        }

        // 为空则交由下一步处理
        return notFoundFun.get();
    }

    /**
     * 从六里云获取配置
     *
     * @param configName   配置名称
     * @param notFoundFun  未找到配置时的处理
     * @return 配置数据
     */
    private JSONObject getConfigByRequest(String configName, Function<R<JSONObject>, JSONObject> notFoundFun) {
        // A missing tenant UUID gives a null here, and org.json put with a null value leaves the
        // key out of params.
        String tenantUUID = (String) redisService.get("System@tenantUUID");
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();

        JSONObject params = new JSONObject();
        params.put("tenantUUID", tenantUUID);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);

        // getCloudUrl always yields a base URL, falling back to its default when Redis has none.
        String requestPath = liuLiUtil.getCloudUrl() + GET_CONFIG_PATH;

        // 发送请求
        String cloudConfig = RestTools.post(requestPath, params);
        // The whole response body is parsed as JSON, so a non-JSON body throws instead of reaching
        // notFoundFun.
        R<JSONObject> result = R.build(new JSONObject(cloudConfig));
        if (result.getCode() == 200) {
            // 根据类型转换
            JSONObject data = result.getData();
            // The "type" field picks the parser. The parsed result, not the raw content, is what
            // both caches store, so later hits need no parsing.
            LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.toType(data.getString("type"));
            JSONObject content = ConfigParser.build(type).parse(data.getJSONObject("content"));

            // 写入redis缓存
            addRedisCache(namespaceName, environment, configName, content);
            // 写入database缓存
            addDatabaseCache(namespaceName, environment, configName, content);

            // 返回数据
            return content;
        }

        // Any code other than 200 passes the full response to the callback, which logs it or
        // throws with its message and code.
        return notFoundFun.apply(result);
    }

    /**
     * 添加Redis缓存
     *
     * @param namespaceName 命名空间
     * @param environment   环境类型
     * @param configName    配置名称
     * @param content       配置内容
     */
    public void addRedisCache(String namespaceName, String environment, String configName, JSONObject content) {
        String configRedisKey = getConfigRedisKey(namespaceName, environment, configName);
        // Overwrites any existing entry; no expiry is set here.
        redisService.set(configRedisKey, content);
    }

    /**
     * 添加Database缓存
     *
     * @param namespaceName 命名空间
     * @param environment   环境类型
     * @param configName    配置名称
     * @param content       配置内容
     */
    public void addDatabaseCache(String namespaceName, String environment, String configName, JSONObject content) {
        JSONObject params = new JSONObject();
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        // The content object is embedded in params and sent as part of its string form.
        params.put("configContent", content);

        // 远程调用system接口，写入数据库
        RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
        // The remote call's result is ignored, so a failed database write leaves only the Redis
        // copy.
        remoteLogicService.run("addLiuLiConfig", params.toString(), "inner");
    }

    /**
     * 移除配置缓存
     *
     * @param namespaceName 命名空间
     * @param environment   环境类型
     * @param configName    配置名称
     */
    public void removeCache(String namespaceName, String environment, String configName) {
        String configRedisKey = getConfigRedisKey(namespaceName, environment, configName);
        // Deletes under the same lock that get uses for its locked re-read. The database copy
        // remains, so the next get reloads Redis from it.
        redisService.lock(configRedisKey, () -> {
            redisService.delete(configRedisKey);
        });
    }

    /**
     * 获取配置Redis key
     *
     * @param namespaceName 命名空间
     * @param environment   环境类型
     * @param configName    配置名称
     * @return 配置key
     */
    private String getConfigRedisKey(String namespaceName, String environment, String configName) {
        // Example: namespace "app", environment "dev", config "pay" gives
        // "LiuLiConfigCache@app_dev_pay".
        return "LiuLiConfigCache@" + namespaceName + "_" + environment + "_" + configName;
    }

}
