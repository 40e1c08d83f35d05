/*
 * Holds one class with its level and parent id, which may be null.
 */
package dto

data class CmdbClass(val classId: String, val className: String, val classLevel: Long, val pClassId: String?)
