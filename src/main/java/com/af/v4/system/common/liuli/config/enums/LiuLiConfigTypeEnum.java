/*
 * Maps a type name from the LiuLi cloud to a config type by matching constant names
 * case-insensitively; a name with no match, null included, raises a ServiceException with code
 * 500.
 */
package com.af.v4.system.common.liuli.config.enums;

import com.af.v4.system.common.core.exception.ServiceException;

/**
 * 六里配置类型
 */
public enum LiuLiConfigTypeEnum {
    /**
     * JSON配置
     */
    JSON;

    /**
     * 由六里云返回的类型名得到配置类型
     *
     * @param type 类型名
     * @return 配置类型
     */
    public static LiuLiConfigTypeEnum toType(String type) {
        for (LiuLiConfigTypeEnum value : values()) {
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        throw new ServiceException("未知的配置类型：" + type, 500);
    }
}
