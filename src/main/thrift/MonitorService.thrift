namespace java drametro.thrift.monitor

struct MonitorDataModel {
    1: string serviceName,
    2: string method,
    3: string host,
    4: i32 port,
    // "from" is reserved by the thrift compiler, so the field is From (getFrom/setFrom).
    5: i32 From,
    6: i32 success,
    7: i32 failure,
    8: i32 concurrent,
    9: i32 maxCouncurrent,
    10: i32 elapsed,
    11: i32 maxElapsed
}

service MonitorService {
    void collect(1: MonitorDataModel data)
}
