/*
 * Walks through the config service and LiuLiUtil once against a loopback LiuLiCloudServer and
 * prints each result. Two configs are put in the cloud and their caches cleared, then repeated
 * gets show one config served from the cloud, from Redis, and from af-system after removeCache. It
 * finishes with a missing config, fetched with and without throwing, and two version checks.
 */
package com.af.v4.system.common.liuli;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.stub.LiuLiCloudServer;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：如同服务一样扫描com.af.v4构建Spring上下文，再调用各项功能。Redis需已启动。
 */
public class LiuLiExample {
    public static void main(String[] args) throws Exception {
        System.setProperty("spring.application.name", "example");
        System.setProperty("spring.profiles.active", "dev");
        // Try-with-resources closes the cloud server first and then the context.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4");
             LiuLiCloudServer cloud = new LiuLiCloudServer("4.2.0")) {
            LiuLiConfigService configService = context.getBean(LiuLiConfigService.class);
            LiuLiUtil liuLiUtil = context.getBean(LiuLiUtil.class);
            cloud.addConfig("example", "dev", "print", "json", new JSONObject().put("paper", "A4"));
            cloud.addConfig("example", "dev", "order", "json", new JSONObject().put("pageSize", 20));
            // Must come before the first get so that lookups reach the loopback server.
            liuLiUtil.updateCloudUrl(cloud.getUrl());
            System.out.println("cloud url: " + liuLiUtil.getCloudUrl());
            // Clears Redis entries left by an earlier run, so the first gets cannot be answered
            // from Redis.
            configService.removeCache("example", "dev", "print");
            configService.removeCache("example", "dev", "order");

            System.out.println("print (from the cloud): " + configService.get("print"));
            System.out.println("print (from Redis): " + configService.get("print"));
            // Only the Redis entry goes; the af-system copy stored by the first get answers next.
            configService.removeCache("example", "dev", "print");
            System.out.println("print after removeCache (from af-system): " + configService.get("print"));
            System.out.println("order: " + configService.get("order"));
            System.out.println("missing: " + configService.get("missing"));
            try {
                // The true flag turns the cloud's 404 into a ServiceException instead of null.
                configService.get("missing", true);
            } catch (ServiceException e) {
                System.out.println("missing, throwing: " + e.getMessage() + " (code " + e.getCode() + ")");
            }
            // 4.1.0 differs from the cloud's 4.2.0, so hasUpdate is true; the next check gives
            // false.
            System.out.println("check 4.1.0: " + liuLiUtil.checkV4Version("4.1.0"));
            System.out.println("check 4.2.0: " + liuLiUtil.checkV4Version("4.2.0"));
        }
    }
}
