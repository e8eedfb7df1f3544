/*
 * Keeps a process-wide singleton that hands out thread pools by key. Each pool is created lazily
 * on first request and cached in a map, so later calls with the same key get the same executor.
 * Only the local-image key creates a pool; that pool runs tasks one at a time on a
 * background-priority thread. Every thread created by PriorityThreadFactory is named from one
 * shared counter.
 */
package common.utils;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolFactory {
 
    private static ThreadPoolFactory mInstance = new ThreadPoolFactory();
 
    /** 无用等待时间，意思就是如果空闲线程等待alive_deley时间，如果无事件发生就结束该线程 **/
    private static final long KEEP_ALIVE_DELAY = 5000l;
 
    // 保存多个线程通道
    private HashMap<String, ThreadPoolExecutor> mExecutorMap = null;
 
    /**
     * Holds whatever the last obtainThreadPool call returned.
     */
    ThreadPoolExecutor threadPoolExecutor;
 
    /** 此类变量每次都会自动自增1返回...避免使用锁策略，效率比较高 */
    private static final IncrementInteger sIncrementInteger = new IncrementInteger();
 
    private ThreadPoolFactory() {
        mExecutorMap = new HashMap<String, ThreadPoolExecutor>();
    }
 
    public static ThreadPoolFactory getInstance() {
        return mInstance;
    }
 
    public interface THREAD_POOL_TYPE {
        final String IMAGE_LOAD_FROM_LOCAL = "imgage_load_from_local";// 加载本地图片通道
    }
 
    /**
     * 将全部线程变通成自定义的优先权线程
     */
    private static class PriorityThreadFactory implements ThreadFactory {
 
        private final String mName;
        private final int mPriority;
 
        public PriorityThreadFactory(String name, int priority) {
            mName = name;
            mPriority = priority;
        }
 
        @Override
        public Thread newThread(Runnable r) {
            // Names take the form name-N; the caller below passes null, so string concatenation
            // yields "null-1", "null-2" and so on.
            return new Thread(r, mName + '-' + sIncrementInteger.getAndIncrement()) {
                @Override
                public void run() {
                    // This is set inside run because setThreadPriority(int) applies to the calling
                    // thread, so it must execute on the new thread before the task starts.
                    android.os.Process.setThreadPriority(mPriority);
                    super.run();
                }
            };
        }
    }
 
    /**
     * 用于生成线程名中的自增序号
     */
    private static class IncrementInteger {
 
        // 由mInt返回的最大值
        private final int MAX_SIZE = (1 << 30) - 1;
 
        private final AtomicInteger mInt;
 
        private IncrementInteger() {
            mInt = new AtomicInteger(1);
        }
 
        public int getAndIncrement() {
            // Wraps back to 1 once the counter reaches (1 << 30) - 1 = 1073741823, so the sequence
            // numbers never overflow int.
            if (mInt.get() >= MAX_SIZE) {
                mInt.set(1);
            }
            return mInt.getAndIncrement();
        }
    }
 
    /**
     * 获取线程池，保证线程池唯一。
     */
    public ThreadPoolExecutor obtainThreadPool(String type) {
        // A type other than IMAGE_LOAD_FROM_LOCAL returns null and stores nothing.
        threadPoolExecutor = mExecutorMap.get(type);
        if (threadPoolExecutor == null) {
            if (type.equals(THREAD_POOL_TYPE.IMAGE_LOAD_FROM_LOCAL)) {
                // One core thread, one maximum thread and an unbounded queue mean tasks run
                // strictly in submission order; keep-alive only affects threads above the core
                // size, and here there are none.
                threadPoolExecutor = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_DELAY, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory(null,android.os.Process.THREAD_PRIORITY_BACKGROUND), new ThreadPoolExecutor.DiscardPolicy() {
                            // Defers to DiscardPolicy, so tasks rejected after shutdown are
                            // dropped silently without an exception.
                            @Override
                            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                                super.rejectedExecution(r, e);
                            }
                        });
                mExecutorMap.put(THREAD_POOL_TYPE.IMAGE_LOAD_FROM_LOCAL, threadPoolExecutor);// 存入
            }
        }
        return threadPoolExecutor;
    }
}
