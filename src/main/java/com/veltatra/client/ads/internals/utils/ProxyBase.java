package com.veltatra.client.ads.internals.utils;

/**
 * Base of the objects handed to the host. The host calls dispatch with a function id and its
 * arguments.
 */
public abstract class ProxyBase {

    public abstract Object dispatch(int funcId, ProxyArgs args);

    /**
     * The host's arguments in call order. get returns null past the end.
     */
    public static class ProxyArgs {
        private final Object[] args;

        public ProxyArgs(Object... args) {
            this.args = args;
        }

        public Object get(int index) {
            // A negative index is not caught and throws ArrayIndexOutOfBoundsException. new
            // ProxyArgs() holds an empty array, not null.
            if (args == null || index >= args.length) {
                return null;
            }
            return args[index];
        }
    }
}
