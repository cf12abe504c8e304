// Stand-in for the app's PHP backend, for tests and local runs: the standalone entry point.
// Usage: main [port (default 8080)] [seed file (default stubs/seed.json, relative to the working directory)]
package backend

import java.io.File

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val seed = File(args.getOrNull(1) ?: "stubs/seed.json")
    val stub = BackendStub.start(seedFile = seed, port = port)
    println(stub.baseUrl)
    Thread.currentThread().join() // serve until the process is killed
}
