/*
 * Tests the config service and LiuLiUtil in a Spring context built by scanning com.af.v4, against
 * a Redis server and a LiuLiCloudServer on loopback. The application name and profile set at start
 * become the namespace and environment under which configs are looked up and cached. Each test
 * first points LiuLiUtil at the loopback cloud. Redis keeps its contents between tests and runs,
 * so most tests clear their config's cache before acting.
 */
package com.af.v4.system.common.liuli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.stub.LiuLiCloudServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The jobs through the Spring context a service builds, a real Redis and the cloud stand-in.
 */
class LiuLiConfigServiceTest {
    private static final String APP = "liuli-test";
    private static final String ENV = "test";
    private static AnnotationConfigApplicationContext context;
    private static LiuLiCloudServer cloud;
    private static LiuLiConfigService configService;
    private static LiuLiUtil liuLiUtil;
    private static RedisService redisService;

    @BeforeAll
    static void start() throws Exception {
        // Set before the context is built so that its Environment sees this name and the active
        // profile.
        System.setProperty("spring.application.name", APP);
        System.setProperty("spring.profiles.active", ENV);
        context = new AnnotationConfigApplicationContext("com.af.v4");
        // The cloud reports 4.2.0 as the newest version, which checkV4Version compares against.
        cloud = new LiuLiCloudServer("4.2.0");
        configService = context.getBean(LiuLiConfigService.class);
        liuLiUtil = context.getBean(LiuLiUtil.class);
        redisService = context.getBean(RedisService.class);
    }

    @AfterAll
    static void stop() {
        cloud.close();
        context.close();
    }

    @BeforeEach
    void pointAtCloud() {
        // Needed before every test because updateCloudUrlReplacesTheAddress and
        // getCloudUrlStoresTheDefaultWhenNothingIsCached change the stored address, and JUnit does
        // not fix the order of tests.
        liuLiUtil.updateCloudUrl(cloud.getUrl());
    }

    private static JSONObject config(String value) {
        return new JSONObject().put("value", value);
    }

    private static Object cached(String configName) {
        // Builds the Redis key of a cached config, for example
        // LiuLiConfigCache@liuli-test_test_get.
        return redisService.get("LiuLiConfigCache@" + APP + "_" + ENV + "_" + configName);
    }

    @Test
    void getFetchesFromCloudAndCachesInRedisAndDatabase() {
        // Clearing Redis first makes this get reach past the Redis cache, so the value has to come
        // from the cloud.
        configService.removeCache(APP, ENV, "get");
        cloud.addConfig(APP, ENV, "get", "json", config("cloud"));
        assertEquals(config("cloud").toString(), configService.get("get").toString());
        assertEquals(config("cloud").toString(), cached("get").toString());

        // the cloud changes, but the database copy now answers once Redis is cleared
        cloud.addConfig(APP, ENV, "get", "json", config("newer"));
        configService.removeCache(APP, ENV, "get");
        // Getting the older value shows that the af-system copy written by the first get is
        // consulted before the cloud.
        assertEquals(config("cloud").toString(), configService.get("get").toString());
    }

    @Test
    void missingConfigGivesNull() {
        configService.removeCache(APP, ENV, "missing");
        // Without the throw flag, a config the cloud answers with 404 comes back as null.
        assertNull(configService.get("missing"));
    }

    @Test
    void missingConfigThrowsWithCloudMessageAndCode() {
        configService.removeCache(APP, ENV, "missing");
        // With the flag set, the cloud's 404 reply is raised as a ServiceException carrying the
        // cloud's own message and code.
        ServiceException e = assertThrows(ServiceException.class, () -> configService.get("missing", true));
        assertEquals("config not found: missing", e.getMessage());
        assertEquals(404, e.getCode());
    }

    @Test
    void unknownConfigTypeIsRefused() {
        configService.removeCache(APP, ENV, "yaml");
        // The cloud type yaml has no LiuLiConfigTypeEnum constant, so toType throws and the
        // message names the type.
        cloud.addConfig(APP, ENV, "yaml", "yaml", config("cloud"));
        ServiceException e = assertThrows(ServiceException.class, () -> configService.get("yaml"));
        assertTrue(e.getMessage().contains("yaml"));
    }

    @Test
    void addRedisCacheIsServedByGet() {
        // No removeCache is needed here, because addRedisCache writes over whatever Redis held.
        configService.addRedisCache(APP, ENV, "redis", config("redis"));
        assertEquals(config("redis").toString(), configService.get("redis").toString());
    }

    @Test
    void addDatabaseCacheIsServedByGetAndRefillsRedis() {
        // Redis is cleared so that get has to find the af-system copy, and it then writes that
        // copy back into Redis.
        configService.removeCache(APP, ENV, "database");
        configService.addDatabaseCache(APP, ENV, "database", config("database"));
        assertEquals(config("database").toString(), configService.get("database").toString());
        assertEquals(config("database").toString(), cached("database").toString());
    }

    @Test
    void removeCacheClearsRedis() {
        configService.addRedisCache(APP, ENV, "remove", config("redis"));
        configService.removeCache(APP, ENV, "remove");
        assertNull(cached("remove"));
    }

    @Test
    void checkV4Version() {
        // The cloud compares version strings for equality, so any version other than 4.2.0, older
        // or newer, reports an update.
        assertTrue(liuLiUtil.checkV4Version("4.1.0").getBoolean("hasUpdate"));
        assertFalse(liuLiUtil.checkV4Version("4.2.0").getBoolean("hasUpdate"));
        // the cloud refuses a check without a version: reported as no update
        assertFalse(liuLiUtil.checkV4Version(null).getBoolean("hasUpdate"));
    }

    @Test
    void getCloudUrlStoresTheDefaultWhenNothingIsCached() {
        // With the key gone, getCloudUrl falls back to the default address and stores it as a JSON
        // object under cloudUrl.
        redisService.delete("LiuLiConfigCache@CloudUrl");
        assertEquals("http://config-cloud.example:31039", liuLiUtil.getCloudUrl());
        assertEquals("http://config-cloud.example:31039",
                ((JSONObject) redisService.get("LiuLiConfigCache@CloudUrl")).getString("cloudUrl"));
    }

    @Test
    void updateCloudUrlReplacesTheAddress() {
        // Nothing listens on port 1; pointAtCloud restores the real address before the next test.
        liuLiUtil.updateCloudUrl("http://localhost:1");
        assertEquals("http://localhost:1", liuLiUtil.getCloudUrl());
    }
}
