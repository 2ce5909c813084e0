package drametro.thrift.example;

import drametro.thrift.monitor.MonitorDataModel;
import drametro.thrift.monitor.MonitorService;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Calls the monitor's collect once for each argument, through the client bean of
 * monitor-client-example.xml.
 */
public class MonitorClientExample {

    public static void main(String[] args) throws Exception {
        // Loading the file builds the client bean, which the finally block closes on every path,
        // including a failed collect.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("monitor-client-example.xml");
        try {
            MonitorService.Iface monitor = (MonitorService.Iface) context.getBean("monitorClient");
            // Sends one record per argument; with no arguments nothing is sent, but the context
            // still starts and closes.
            for (String arg : args) {
                MonitorDataModel data = new MonitorDataModel();
                data.setServiceName("example");
                data.setMethod(arg);
                data.setHost("127.0.0.1");
                // Counts the record as one successful call.
                data.setSuccess(1);
                monitor.collect(data);
                System.out.println("sent " + arg);
            }
        } finally {
            // Removes the consumer node from the registry.
            context.close();
        }
    }
}
