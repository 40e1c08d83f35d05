/*
 * Holds one CI's own fields together with its list of attributes.
 */
package dto

data class CmdbCIAttributes(val ciId: String, val ciNo: String, val ciName: String, val ciStatus: String, val ciDesc: String, val attributes: List<Attribute>)
