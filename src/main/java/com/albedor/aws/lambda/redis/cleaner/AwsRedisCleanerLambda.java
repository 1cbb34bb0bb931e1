/*
 * Flushes every key from a Redis server when the Lambda is invoked, using connection settings read
 * from environment variables. handleRequest has buildRedisURI turn the host, port, optional
 * credentials and SSL flag into a RedisURI. It then opens a client and a master/replica
 * connection, issues FLUSHALL synchronously, and closes both. Any exception inside the connection
 * block is logged and rethrown, so the invocation is reported as failed.
 */
package com.albedor.aws.lambda.redis.cleaner;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestHandler;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.masterreplica.MasterReplica;
import io.lettuce.core.masterreplica.StatefulRedisMasterReplicaConnection;
import io.netty.util.internal.StringUtil;

/**
 * AWS lambda function that cleans a Redis cache by flushing all data
 * from it.
 */
public class AwsRedisCleanerLambda implements RequestHandler<Object, Void> {

    public static final String REDIS_HOST_ENV = "REDIS_HOST";
    public static final String REDIS_PORT_ENV = "REDIS_PORT";
    public static final String REDIS_USERNAME_ENV = "REDIS_USERNAME";
    public static final String REDIS_PASSWORD_ENV = "REDIS_PASSWORD";
    public static final String REDIS_USE_SSL_ENV = "REDIS_USE_SSL";

    @Override
    public Void handleRequest(Object input, Context context) {
        LambdaLogger logger = context.getLogger();

        // This runs before the try, so a missing or non-numeric REDIS_PORT throws
        // NumberFormatException without the connection-failure log line.
        RedisURI redisURI = this.buildRedisURI();

        // Resources close in reverse order, the connection first and then the client, whether the
        // flush succeeds or throws.
        try (RedisClient redisClient = RedisClient.create();
                StatefulRedisMasterReplicaConnection<String, String> connection = MasterReplica
                .connect(redisClient,
                StringCodec.UTF8, redisURI)) {

            logger.log(String.format("Connected to redis with URI: %s.\n", redisURI));

            RedisCommands<String, String> redisCommands = connection.sync();
            // FLUSHALL clears every database on the server, not only the selected one, and the
            // synchronous API blocks until Redis replies.
            redisCommands.flushall();

            logger.log("Redis cache successfully flushed.\n");
        } catch (Exception e) {
            logger.log(String.format("Unable to connect to redis with URI: %s\n", redisURI));
            // Rethrow so the invocation is reported as failed
            throw e;
        }

        return null;
    }

    private RedisURI buildRedisURI() {
        RedisURI.Builder builder = RedisURI.Builder.redis(System.getenv(REDIS_HOST_ENV),
                Integer.parseInt(System.getenv(REDIS_PORT_ENV)));

        String redisUsername = System.getenv(REDIS_USERNAME_ENV);
        String redisPassword = System.getenv(REDIS_PASSWORD_ENV);

        // Authentication is only used when both credentials are set
        if (!StringUtil.isNullOrEmpty(redisUsername) && !StringUtil.isNullOrEmpty(redisPassword)) {
            builder.withAuthentication(redisUsername, redisPassword);
        }

        // Only the text "true", in any letter case, enables SSL; an unset variable gives false.
        builder.withSsl(Boolean.parseBoolean(System.getenv(REDIS_USE_SSL_ENV)));

        return builder.build();
    }
}
