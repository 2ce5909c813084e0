package drametro.thrift;

import drametro.thrift.monitor.MonitorDataModel;
import drametro.thrift.monitor.MonitorService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' MonitorService.Iface bean: keeps a copy of each statistics record it receives.
 */
public class RecordingMonitor implements MonitorService.Iface {

    /**
     * Safe to iterate while server threads add.
     */
    final List<MonitorDataModel> received = new CopyOnWriteArrayList<MonitorDataModel>();

    @Override
    public void collect(MonitorDataModel data) {
        // Keeps a copy, independent of the passed object.
        received.add(data.deepCopy());
    }
}
