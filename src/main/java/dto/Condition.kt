package dto

/** A notification rule's condition, read from its stored JSON, e.g. {"unit":"day","option":"before","period":3}. */
data class Condition(val unit: String, val option: String, val period: Int)
