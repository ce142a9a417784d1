package app.headers

import okhttp3.Headers

import okio.BufferedSource

/**
 * Reads a block of HTTP headers one line at a time off a [source], enforcing a total byte cap
 * across every line.
 */
class HeaderReader(
    private val source: BufferedSource,
) {
    private var byteLimit = 256 * 1024L

    fun readHeaders(): Headers {
        val builder = Headers.Builder()
        while (true) {
            val line = readLine()
            // An empty line ends the header block.
            if (line.isEmpty()) break
            builder.add(line)
        }
        return builder.build()
    }

    fun readLine(): String {
        // The remaining budget is passed on each call, so the cap applies across all header lines
        // combined.
        val line = source.readUtf8LineStrict(byteLimit)
        byteLimit -= line.length
        return line
    }
}
