/*
 * Records per-method call statistics around each chained invocation and pushes them to a monitor
 * service on a timer. invoke counts in-flight calls per method and times the rest of the chain.
 * collect then folds each result into a MonitorDataModel held in an AtomicReference per
 * "iface.method" key. A background task calls send after each interval; send posts every snapshot
 * and subtracts what it sent, so counts restart from whatever arrived meanwhile. Caller threads
 * and the timer thread share both maps and update them with compare-and-set loops, without locks.
 */
package drametro.thrift.filter;

import drametro.core.thrift.base.ThriftException;
import drametro.thrift.common.Invoker;
import drametro.thrift.common.utils.NamedThreadFactory;
import drametro.thrift.monitor.MonitorDataModel;
import drametro.thrift.monitor.MonitorService;
import drametro.thrift.spring.ServiceBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorFilter implements Filter {

  private static final Logger logger = LoggerFactory.getLogger(ServiceBean.class);

  /**
   * In-flight call count per method key. Entries are created on first use and never removed.
   */
  private final ConcurrentMap<String, AtomicInteger> concurrents = new ConcurrentHashMap<String, AtomicInteger>();

  private final ScheduledExecutorService scheduledExecutorService;

  /**
   * Statistics gathered since the last successful send. Every change swaps in a new model and does
   * not modify the current one.
   */
  private final ConcurrentMap<String, AtomicReference<MonitorDataModel>> statisticsMap = new ConcurrentHashMap<String, AtomicReference<MonitorDataModel>>();

  /**
   * Copied into every model sent; ClientBean passes 0.
   */
  private final int from;

  private MonitorService.Iface monitorService;

  /**
   * Read only when the constructor schedules the task, so changing it later has no effect.
   */
  private long monitorInterval = 60000;

  public MonitorFilter(int from, MonitorService.Iface monitorService) {
    this.from = from;
    this.monitorService = monitorService;
    this.scheduledExecutorService = Executors.newScheduledThreadPool(3,
        new NamedThreadFactory("MonitorSendTimer", true));
    // Fixed delay means the first send comes one interval after construction, and each later one
    // comes one interval after the previous send finished. The catch-all is needed because an
    // exception escaping a scheduled task cancels all its later runs.
    this.scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
      public void run() {
        try {
          send();
        } catch (Throwable t) { // 防御性容错
          logger.error("Unexpected error occur at send statistic, cause: " + t.getMessage(), t);
        }
      }
    }, monitorInterval, monitorInterval, TimeUnit.MILLISECONDS);
  }

  @Override
  public Object invoke(Invoker invoker, FilterChain filterChain) throws ThriftException {
    String methodName = invoker.getIfaceClass().getName() + "." + invoker.getMethod().getName();
    long start = System.currentTimeMillis();
    // The count includes this call. For example, two calls already running give 3.
    int concurrentCount = getConcurrent(methodName).incrementAndGet();
    try {

      Object result = filterChain.invoke(invoker);
      collect(invoker.getIfaceClass().getName(), invoker.getMethod().getName(), invoker.getHost(),
          invoker.getPort(), false, "", start, concurrentCount);
      return result;
    } catch (ThriftException ex) {
      // Only ThriftExceptions with a negative code are recorded as failures. Other
      // ThriftExceptions are rethrown without being recorded.
      if (ex.getCode() < 0) {// 被调方异常打点
        collect(invoker.getIfaceClass().getName(), invoker.getMethod().getName(), invoker.getHost(),
            invoker.getPort(), true, "", start, concurrentCount);
      }
      throw ex;
    } finally {
      // Sits in finally so the in-flight count drops on any exception, including unchecked ones.
      getConcurrent(methodName).decrementAndGet();
    }

  }

  private void collect(String interfaceName, String method, String host, int port, boolean error, String errorMsg,
      long start, int concurrentCount) {
    // Wall-clock milliseconds, truncated to int.
    int elapsed = (int) (System.currentTimeMillis() - start);
    String key = interfaceName + "." + method;
    // Get, then putIfAbsent, then get again makes racing threads all end up with the single
    // reference stored in the map.
    AtomicReference<MonitorDataModel> monitorDataModelAtomicReference = statisticsMap.get(key);
    if (monitorDataModelAtomicReference == null) {
      statisticsMap.putIfAbsent(key, new AtomicReference<MonitorDataModel>());
      monitorDataModelAtomicReference = statisticsMap.get(key);
    }
    MonitorDataModel current = null;
    MonitorDataModel update = new MonitorDataModel();
    // Each retry rebuilds the update from the latest model. The swap only succeeds if no other
    // thread replaced the model between the get and compareAndSet.
    do {
      current = monitorDataModelAtomicReference.get();
      if (current == null) {
        update.setServiceName(interfaceName);
        update.setMethod(method);
        update.setHost(host);
        update.setPort(port);
        update.setFrom(from);
        update.setSuccess(0);
        update.setFailure(0);
        if (error) {
          update.setFailure(1);
        } else {
          update.setSuccess(1);
        }
        update.setConcurrent(concurrentCount);
        update.setMaxCouncurrent(concurrentCount);
        update.setElapsed(elapsed);
        update.setMaxElapsed(elapsed);
      } else {
        update.setServiceName(interfaceName);
        update.setMethod(method);
        update.setHost(host);
        update.setPort(port);
        update.setFrom(from);
        if (error) {
          update.setFailure(current.getFailure() + 1);
          update.setSuccess(current.getSuccess());
        } else {
          update.setSuccess(current.getSuccess() + 1);
          update.setFailure(current.getFailure());
        }
        // A running pairwise average, not a true mean, and integer division truncates. For
        // example, current 4 and new 2 give 3; current 4 and new 3 also give 3.
        update.setConcurrent((concurrentCount + current.getConcurrent()) / 2);
        update.setMaxCouncurrent(concurrentCount > current.getMaxCouncurrent() ? concurrentCount : current
            .getMaxCouncurrent());
        // Total elapsed time, not an average. For example, 120 plus a 30 ms call gives 150; the
        // maximum is kept separately.
        update.setElapsed(elapsed + current.getElapsed());
        update.setMaxElapsed(elapsed > current.getMaxElapsed() ? elapsed : current.getMaxElapsed());
      }
    } while (!monitorDataModelAtomicReference.compareAndSet(current, update));
  }

  private AtomicInteger getConcurrent(String key) {
    AtomicInteger concurrent = concurrents.get(key);
    if (concurrent == null) {
      concurrents.putIfAbsent(key, new AtomicInteger());
      concurrent = concurrents.get(key);
    }
    return concurrent;
  }

  private void send() {
    if (logger.isInfoEnabled()) {
      logger.info("Send statistics to monitor");
    }
    String timestamp = String.valueOf(System.currentTimeMillis());
    for (Map.Entry<String, AtomicReference<MonitorDataModel>> entry : statisticsMap.entrySet()) {
      AtomicReference<MonitorDataModel> reference = entry.getValue();
      MonitorDataModel current = reference.get();
      if (current == null) {
        continue;
      }
      // The values actually sent are saved so that calls recorded during collect survive the
      // reset. For example, sent success 10 and current 13 leave 3.
      int success = current.getSuccess();
      int failure = current.getFailure();
      int elapsed = current.getElapsed();
      try {
        // A TException skips the reset below, so counts keep accumulating and are sent again next
        // time.
        monitorService.collect(current);
        MonitorDataModel update = new MonitorDataModel();
        do {
          current = reference.get();
          update.setServiceName(current.getServiceName());
          update.setMethod(current.getMethod());
          update.setHost(current.getHost());
          update.setPort(current.getPort());
          update.setFrom(from);
          update.setSuccess(current.getSuccess() - success);
          update.setFailure(current.getFailure() - failure);
          // Concurrency and the maxima restart at 0. The next collect then averages against 0: a
          // call with concurrency 2 gives (2+0)/2 = 1.
          update.setConcurrent(0);
          update.setMaxCouncurrent(0);
          update.setElapsed(current.getElapsed() - elapsed);
          update.setMaxElapsed(0);
        } while (!reference.compareAndSet(current, update));
      } catch (TException e) {
        logger.error("", e);
      }
    }
  }

}
