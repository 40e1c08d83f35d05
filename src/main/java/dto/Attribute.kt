/*
 * Holds one attribute's definition; value sits outside the constructor, so equality and copy
 * ignore it.
 */
package dto

data class Attribute(val attributeId: String, val attributeName: String, val attributeText: String, val attributeType: String) {
    var value: Any? = null
}
