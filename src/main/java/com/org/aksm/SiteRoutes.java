/*
 * Chooses a working origin from a list supplied by a Directory. select fetches the list, forcing a
 * refresh when a failed origin is reported, and keeps the active origin unless that is the one
 * that failed. Otherwise it probes every other origin in parallel through HealthCheck and takes
 * the first healthy one in list order within 5 seconds. After a round in which every probe fails,
 * calls within the next 2 seconds fail at once.
 */
package com.org.aksm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class SiteRoutes {
    interface HealthCheck { void check(String origin) throws IOException; }
    interface Directory { String[] origins(boolean forceRefresh) throws IOException; }
    private volatile String[] origins; private final HealthCheck check; private final Directory directory; private final ExecutorService probes; private volatile String active; private long lastFailure;
    /**
     * Here the directory always returns the same fixed array and ignores the refresh flag.
     */
    SiteRoutes(String[] origins, HealthCheck check){ this(origins,check,force->origins); }
    SiteRoutes(String[] origins, HealthCheck check, Directory directory){ this.origins=origins.clone(); this.check=check; this.directory=directory; probes=Executors.newFixedThreadPool(8); }
    /**
     * Before any successful select this returns the first origin without taking the lock.
     */
    String current(){ String value=active; return value==null?origins[0]:value; }
    synchronized String select(String failedOrigin)throws IOException{
        // A changed list drops the active origin and the failure backoff.
        String[] fresh=directory.origins(failedOrigin!=null); if(!Arrays.equals(fresh,origins)){origins=fresh;active=null;lastFailure=0;}
        if(active!=null&&!active.equals(failedOrigin))return active; if(lastFailure!=0&&System.nanoTime()-lastFailure<TimeUnit.SECONDS.toNanos(2))throw unavailable(); active=null;
        // probe all other origins in parallel and keep the first healthy one in list order
        List<Future<String>> futures=new ArrayList<>(); for(String origin:origins)if(!origin.equals(failedOrigin))futures.add(probes.submit(()->{check.check(origin);return origin;}));
        if(futures.isEmpty())throw unavailable();
        try{
            long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(5);
            // Futures are awaited in list order against one shared deadline, so an earlier origin
            // wins even if a later one answered first; once the deadline passes, get with zero
            // wait still returns probes that have already finished.
            for(Future<String>future:futures) try{ active=future.get(Math.max(0,deadline-System.nanoTime()),TimeUnit.NANOSECONDS); lastFailure=0; return active; }catch(ExecutionException|TimeoutException ignored){}
            lastFailure=System.nanoTime(); throw unavailable();
        }catch(InterruptedException interrupted){ Thread.currentThread().interrupt(); throw new IOException("网络请求已中断",interrupted); }
        finally{ for(Future<String>future:futures)future.cancel(true); }
    }
    boolean known(String origin){ return Arrays.asList(origins).contains(origin); }
    /**
     * The origin is cleared only if it is still the active one, so the next select probes again.
     */
    synchronized void invalidate(String origin){ if(origin.equals(active))active=null; }
    private static IOException unavailable(){ return new IOException("当前网络未能连接站点，请检查网络后重试"); }
    void close(){ probes.shutdownNow(); }
}
