/*
 * Runs repeating tasks at a fixed rate on one shared daemon thread, which never keeps the JVM
 * alive; each Runnable is kept with its future so it can later be cancelled.
 */
package cn.xiaoneng.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

// 全局定时器：所有任务在同一个守护线程上按间隔执行
public class GlobalTimer {

    private static GlobalTimer _instance = null;

    private ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory(){
        public Thread newThread(Runnable r){
            Thread t = new Thread(r, "GlobalTimer");
            t.setDaemon(true);
            return t;
        }
    });
    private Map<Runnable, ScheduledFuture<?>> _runables = new HashMap<Runnable, ScheduledFuture<?>>();

    public static synchronized GlobalTimer getInstance(){
        if(_instance==null) _instance = new GlobalTimer();
        return _instance;
    }

    // 已加入的任务保持原有的一个计划
    public synchronized void addRunable(Runnable r, long interval){
        try{
            if(_runables.containsKey(r)) return;
            // The first run comes one interval after adding. An interval of zero or less makes
            // scheduleAtFixedRate throw, which is only printed, and nothing is added. If a run
            // throws, later runs stop but the entry stays, so adding the same Runnable again does
            // nothing.
            _runables.put(r, _executor.scheduleAtFixedRate(r, interval, interval, TimeUnit.MILLISECONDS));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public synchronized void removeRunable(Runnable r){
        try{
            ScheduledFuture<?> f = _runables.remove(r);
            if(f!=null) f.cancel(false);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
