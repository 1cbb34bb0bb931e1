/*
 * Integration tests run the cleaner handler against a Redis server at localhost:6379, configured
 * only by environment variables that each test overrides through annotations. Each call passes a
 * null event and a context whose log output lands in an in-memory buffer, so tests check that
 * buffer, thrown exceptions or the server's keyspace.
 */
package com.albedor.aws.lambda.redis.cleaner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.SetEnvironmentVariable;

@SetEnvironmentVariable(key = "REDIS_HOST", value = "localhost")
@SetEnvironmentVariable(key = "REDIS_PORT", value = "6379")
class AwsRedisCleanerLambdaTest {

    /**
     * A new buffer per test instance, so each test sees only its own invocation's log output.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private void invoke() {
        new AwsRedisCleanerLambda().handleRequest(null,
                LambdaRuntimeExample.context(new PrintStream(log)));
    }

    @Test
    @SetEnvironmentVariable(key = "REDIS_USERNAME", value = "nobody")
    void flushesEveryDatabaseWithoutAuthenticationForUsernameAlone() throws InterruptedException {
        RedisClient client = RedisClient.create("redis://localhost");
        RedisCommands<String, String> redis = client.connect().sync();
        redis.set("a", "1");
        // Keys in databases 0 and 3 show that the flush must cover every database, not just the
        // selected one.
        redis.select(3);
        redis.set("b", "2");
        invoke();
        String keyspace = redis.info("keyspace");
        client.shutdown();
        Thread.sleep(500);
        // After the pause, any surviving lettuce thread would mean a client, including the
        // handler's own, was left running.
        assertFalse(Thread.getAllStackTraces().toString().contains("lettuce"));
        assertFalse(keyspace.contains("keys="), keyspace);
        assertTrue(log.toString().contains("Redis cache successfully flushed."));
    }

    @Test
    @SetEnvironmentVariable(key = "REDIS_PORT", value = "1")
    void failureIsLoggedAndRethrown() {
        // Port 1 makes the connection fail, and the error must be both logged and still
        // propagated.
        assertThrows(RuntimeException.class, this::invoke);
        assertTrue(log.toString().contains("Unable to connect to redis"));
    }

    @Test
    @SetEnvironmentVariable(key = "REDIS_USERNAME", value = "nobody")
    @SetEnvironmentVariable(key = "REDIS_PASSWORD", value = "wrong")
    void credentialsAreUsedWhenBothAreSet() {
        assertThrows(RuntimeException.class, this::invoke);
    }

    @Test
    @SetEnvironmentVariable(key = "REDIS_USE_SSL", value = "TRUE")
    void sslSwitchIgnoresCase() {
        assertThrows(RuntimeException.class, this::invoke);
    }
}
