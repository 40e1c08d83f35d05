/*
 * Holds the id, number, name, status and description of one CI.
 */
package dto

data class CI(val ciId: String, val ciNo: String, val ciName: String, val ciStatus: String, val ciDesc: String)
