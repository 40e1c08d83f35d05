/*
 * Mutable holder for a CI, two attributes and a condition; each starts null.
 */
package dto

class Response {
    var ci: CI? = null
    var attribute: Attribute? = null
    var target: Attribute? = null
    var condition: Condition? = null
}
