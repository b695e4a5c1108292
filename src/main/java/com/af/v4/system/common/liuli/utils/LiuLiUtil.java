/*
 * Keeps the config cloud's base URL in Redis, wrapped as a JSON object with a single "cloudUrl"
 * field, and offers a version check against that cloud. getCloudUrl seeds the default URL into
 * Redis on first use, updateCloudUrl replaces it, and checkV4Version builds its request path from
 * whatever getCloudUrl returns.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LiuLiUtil {
    private final static Logger LOGGER = LoggerFactory.getLogger(LiuLiUtil.class);

    /**
     * Uses the same prefix as the config cache keys but without the underscore-separated parts
     * they carry.
     */
    private final static String CLOUD_URL_KEY = "LiuLiConfigCache@CloudUrl";

    // 默认的云网址
    private final static String DEFAULT_CLOUD_URL = "http://config-cloud.example:31039";

    /**
     * 检查SystemV4版本
     */
    private final static String CHECK_V4_VERSION_PATH = "/liuli/logic/checkV4Version";

    private final RedisService redisService;

    public LiuLiUtil(RedisService redisService) {
        this.redisService = redisService;
    }

    /**
     * 检查SystemV4版本
     *
     * @param version 版本号
     * @return 是否有更新
     */
    public JSONObject checkV4Version(String version) {
        String requestPath = getCloudUrl() + CHECK_V4_VERSION_PATH;
        R<JSONObject> response = R.build(new JSONObject(RestTools.post(requestPath, new JSONObject().put("version", version))));
        // Only code 200 returns the cloud's data unchanged.
        if (response.getCode() == 200) {
            return response.getData();
        } else {
            LOGGER.warn("检查SystemV4版本失败：{}", response);
            // On any other code the caller gets an object with hasUpdate false instead of an
            // error.
            return new JSONObject().put("hasUpdate", false);
        }
    }

    /* ==================== 关于六里服务云地址 ==================== */

    /**
     * 获取六里云平台的网址
     * 如果没有获取到会设置并返回默认网址：DEFAULT_CLOUD_URL
     * 因此，一定会获得一个地址
     *
     * @return 云网址
     */
    public String getCloudUrl() {
        // A cached value is always a JSONObject, since both setters in this class store one.
        JSONObject url = (JSONObject) redisService.get(CLOUD_URL_KEY);
        String cloudUrl;
        // A missing entry is seeded with the default, so later reads find it in Redis. This write
        // is not locked, unlike updateCloudUrl.
        if (url == null) {
            // 没有获得缓存数据，使用默认地址
            cloudUrl = DEFAULT_CLOUD_URL;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cloudUrl", cloudUrl);
            // 添加到缓存中
            redisService.set(CLOUD_URL_KEY, jsonObject);
        } else {
            // 成功获取到缓存的地址
            cloudUrl = url.getString("cloudUrl");
        }
        return cloudUrl;
    }

    /**
     * 更新服务端网址
     *
     * @param cloudUrl 网址
     */
    public void updateCloudUrl(String cloudUrl) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cloudUrl", cloudUrl);
        // Locks on the same key that getCloudUrl reads.
        redisService.lock(CLOUD_URL_KEY, () -> {
            redisService.set(CLOUD_URL_KEY, jsonObject);
        });
    }

}
