package cmdb

import java.io.File
import java.util.Properties

/** Runs one alarm pass with the settings file named by the first argument. */
fun main(args: Array<String>) {
    val props = Properties()
    // Read as UTF-8, so non-ASCII values in the settings file load intact.
    File(args[0]).reader(Charsets.UTF_8).use { props.load(it) }
    CmdbAlarm(props).execute()
}
