package app.headers

import c4.t_2

import r4.k_2

/**
 * Reads a block of HTTP headers one line at a time off a [source], enforcing a total byte cap
 * across every line.
 */
class HeaderReader(
    private val source: k_2,
) {
    private var byteLimit = 256 * 1024L

    fun readHeaders(): t_2 {
        val builder = t_2.a_2()
        while (true) {
            val line = readLine()
            // An empty line ends the header block.
            if (line.isEmpty()) break
            builder.b(line)
        }
        return builder.e()
    }

    fun readLine(): String {
        // The remaining budget is passed on each call, so the cap applies across all header lines
        // combined.
        val line = source.P(byteLimit)
        byteLimit -= line.length
        return line
    }
}
