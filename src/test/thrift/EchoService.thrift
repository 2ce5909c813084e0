// Test service: echo turns its text into a result, null, a failure or a ThriftException code.
include "ThriftException.thrift"

namespace java drametro.thrift.test

service EchoService {
    string echo(1: string text) throws (1: ThriftException.ThriftException e),
    string slow(1: i32 millis)
}
