/*
 * Holds one attribute's stored value for one CI; the value may be null.
 */
package dto

data class CmdbCIData(val ciId: String, val attributeId: String, val value: Any?)
