package com.telteno.common.lang;

import static java.lang.StackWalker.Option.RETAIN_CLASS_REFERENCE;

public abstract class ClassExtensionsKt {

    private static final StackWalker stackWalker = StackWalker.getInstance(RETAIN_CLASS_REFERENCE);

    /**
     * The class that calls this method, e.g. for its logger.
     */
    public static Class<?> thisClass() {
        // Needs RETAIN_CLASS_REFERENCE; without it getCallerClass throws
        // UnsupportedOperationException.
        return stackWalker.getCallerClass();
    }
}
