package com.albedor.aws.lambda.redis.cleaner;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;

import java.io.PrintStream;
import java.lang.reflect.Proxy;

/**
 * Stands in for the AWS Lambda runtime: invokes the handler once, with the
 * process's environment variables as settings, logging to standard output.
 */
public class LambdaRuntimeExample {

    public static void main(String[] args) {
        new AwsRedisCleanerLambda().handleRequest(null, context(System.out));
    }

    static Context context(PrintStream out) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
                new Class<?>[] {Context.class, LambdaLogger.class}, (proxy, method, args) -> {
                    if (args == null) {
                        return proxy;
                    }
                    out.print(args[0] instanceof byte[] bytes ? new String(bytes) : args[0]);
                    return null;
                });
    }
}
