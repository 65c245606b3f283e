/*
 * Every constructor runs the Thread superclass constructor, then installs a fresh
 * CustomExceptionHandler as the JVM-wide default, wrapping the previous default; after three
 * constructions an uncaught error is logged three times.
 */
package com.vmware.mobile.thread;

public class CustomThread extends Thread {

    public CustomThread() {
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
    }

    public CustomThread(Runnable runnable) {
        super(runnable);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
    }

    public CustomThread(ThreadGroup group, Runnable runnable, String threadName) {
        super(group, runnable, threadName);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
    }

}
