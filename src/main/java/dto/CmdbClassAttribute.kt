/*
 * Groups the attributes that belong to one class id.
 */
package dto

data class CmdbClassAttribute(val classId: String, val attributes: List<Attribute>)
