/*
 * Gives a new random version-4 UUID as a string on each call.
 */
package provider

import java.util.UUID

class UtilProvider {
    fun getUUID(): String = UUID.randomUUID().toString()
}
