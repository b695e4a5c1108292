// Stand-in for the framework's RedisService, which can't be had: the members this library calls,
// handed on to Redisson against a real Redis server (setting redis.address, localhost by default).
package com.af.v4.system.common.redis;

import java.util.function.Supplier;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class RedisService implements AutoCloseable {
    private final RedissonClient redisson;

    public RedisService(Environment environment) {
        Config config = new Config();
        config.useSingleServer().setAddress(environment.getProperty("redis.address", "redis://localhost:6379"));
        this.redisson = Redisson.create(config);
    }

    public Object get(String key) {
        return redisson.getBucket(key).get();
    }

    public void set(String key, Object value) {
        redisson.getBucket(key).set(value);
    }

    public void delete(String key) {
        redisson.getBucket(key).delete();
    }

    /**
     * 加锁执行。锁是Redis中另一个键，名称由key派生，以免与key的值冲突
     */
    public <T> T lock(String key, Supplier<T> supplier) {
        RLock lock = redisson.getLock(key + "@lock");
        lock.lock();
        try {
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }

    public void lock(String key, Runnable runnable) {
        lock(key, () -> {
            runnable.run();
            return null;
        });
    }

    @Override
    public void close() {
        redisson.shutdown();
    }
}
