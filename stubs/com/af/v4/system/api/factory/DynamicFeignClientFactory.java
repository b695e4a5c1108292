// Stand-in for the framework's DynamicFeignClientFactory, which can't be had: it hands out the
// client registered in the Spring context under the service's name.
package com.af.v4.system.api.factory;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DynamicFeignClientFactory<T> {
    private final ApplicationContext applicationContext;

    public DynamicFeignClientFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public T getFeignClient(Class<T> type, String serviceName) {
        return applicationContext.getBean(serviceName, type);
    }
}
