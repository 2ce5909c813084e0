/*
 * Holds a consumer's service interface type, its reference, a timeout and a maximum retry count as
 * private fields.
 */
package drametro.thrift.common;

public class ConsumerInfo<T> {

    private Class<T> serviceInterface;
    /**
     * 接口引用
     */
    private T ref;
    /**
     * 超时时间
     */
    private int timeout;
    /**
     * 最大重试次数
     */
    private int retries;

}
