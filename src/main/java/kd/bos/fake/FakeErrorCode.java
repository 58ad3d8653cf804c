/*
 * Holds the error codes the fakes raise. Each code's id is its short name with the prefix
 * "bos.fake." added. Each message is a template with one %s slot, except the not-implemented
 * message, which has none.
 */
package kd.bos.fake;

import java.util.function.Function;

import kd.bos.exception.ErrorCode;

public class FakeErrorCode {
    public static final ErrorCode redisTypeNotMatch = code("RedisTypeNotMatch",
            getStaticContent("Redis type not match, %s", content -> content));
    public static final ErrorCode redisIndexOutOfArray = code("RedisIndexOutOfArray",
            getStaticContent("Index out of range, %s", content -> content));

    public static final ErrorCode redisFakeMethodNotImpl = code("redisFakeMethodNotImpl",
            getStaticContent("This operation not support in Redis fake", content -> content));

    public static final ErrorCode redisArgInvalid = code("RedisArgumentInvalid",
            getStaticContent("Redis argument invalid, %s", content -> content));

    public static final ErrorCode mqFakeInitException = code("mqFakeInitException", "mq fake init exception, %s");

    /**
     * Adds the prefix to the short name, so "RedisTypeNotMatch" becomes the id
     * "bos.fake.RedisTypeNotMatch".
     */
    private static final ErrorCode code(String errorCode, String message) {
        return new ErrorCode("bos.fake." + errorCode, message);
    }

    /**
     * Applies the function to the text. All four callers pass the identity lambda, so the template
     * comes back unchanged.
     */
    private static String getStaticContent(String content, Function<String, String> function){
        return function.apply(content);
    }
}
