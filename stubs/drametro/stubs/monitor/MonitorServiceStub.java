// Stand-in for the monitor server, another program of the maker's that can't be had: it prints
// each MonitorDataModel it receives and keeps nothing.
package drametro.stubs.monitor;

import drametro.thrift.monitor.MonitorDataModel;
import drametro.thrift.monitor.MonitorService;

public class MonitorServiceStub implements MonitorService.Iface {

    @Override
    public void collect(MonitorDataModel data) {
        System.out.println("monitor: " + data.getServiceName() + "." + data.getMethod() + " at " + data.getHost()
                + ":" + data.getPort() + " from=" + data.getFrom() + " success=" + data.getSuccess() + " failure="
                + data.getFailure() + " elapsed=" + data.getElapsed() + " maxElapsed=" + data.getMaxElapsed()
                + " concurrent=" + data.getConcurrent() + " maxConcurrent=" + data.getMaxCouncurrent());
    }
}
