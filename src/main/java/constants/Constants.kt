/*
 * Groups fixed string values: a query file name, enums that pair each constant with a lowercase
 * text code, and an enum of error message texts.
 */
package constants

object Constants {

    const val QUERY_FILE = "query.xml"

    enum class AttributeType(val code: String) {
        DATE("date"),
        DATE_TIME("datetime"),
        CUSTOM_CODE("custom-code")
    }

    enum class Unit(val code: String) {
        DAY("day"),
        MONTH("month")
    }

    enum class Option(val code: String) {
        BEFORE("before"),
        AFTER("after")
    }

    enum class NotifyType(val code: String) {
        CMDB("cmdb")
    }

    /**
     * Unlike the enums above, this one keeps its text in msg rather than code.
     */
    enum class ERROR(val msg: String) {
        FAILED_GET_CONNECTION("Failed to get connection"),
        NOT_FOUND_QUERY("Query does not exist")
    }

}
