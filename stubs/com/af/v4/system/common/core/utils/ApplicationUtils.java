// Stand-in for the framework's ApplicationUtils, which can't be had: the application name and
// environment, read from the Spring settings.
package com.af.v4.system.common.core.utils;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ApplicationUtils {
    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    /**
     * 应用名称：spring.application.name
     */
    public String getApplicationName() {
        return environment.getRequiredProperty("spring.application.name");
    }

    /**
     * 环境类型：当前激活的Spring profile
     */
    public EnvType getEnvType() {
        return EnvType.valueOf(environment.getActiveProfiles()[0].toUpperCase());
    }

    public enum EnvType {
        DEV("dev"), TEST("test"), PROD("prod");

        private final String value;

        EnvType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
