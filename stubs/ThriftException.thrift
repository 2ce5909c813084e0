// Stand-in for the maker's core library, which can't be had: only the exception this project uses.
namespace java drametro.core.thrift.base

exception ThriftException {
    1: i32 code,
    2: string message
}
