/*
 * Links a class's attribute, its order number and Condition to a target attribute id.
 */
package dto

data class ClassNotification(val classId: String, val attributeId: String, val attributeOrder: Long, val condition: Condition, val targetAttributeId: String)
