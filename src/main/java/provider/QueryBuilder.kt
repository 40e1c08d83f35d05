package provider

import constants.Constants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** A query's SQL and the values bound, in order, to its placeholders. */
data class Query(val sql: String, val values: List<Any?>)

/**
 * Gives the queries of Constants.QUERY_FILE by id. A query's ":values" stands for the IN list: it
 * becomes one placeholder per given value, so the values are bound, never pasted into the SQL.
 */
class QueryBuilder {
    /**
     * Parsed once, on first use; the file must be on the classpath.
     */
    private val queries: Map<String, String> by lazy {
        val document = javaClass.classLoader.getResourceAsStream(Constants.QUERY_FILE).use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
        }
        // associate keeps the last entry, so a repeated id takes the later query.
        val nodes = document.getElementsByTagName("query")
        (0 until nodes.length).map { nodes.item(it) as Element }.associate { it.getAttribute("id") to it.textContent.trim() }
    }

    fun getQuery(id: String, values: Set<String>): Query {
        // An unknown id throws; the message starts with NOT_FOUND_QUERY's text, then the id.
        val sql = queries[id] ?: throw IllegalArgumentException(Constants.ERROR.NOT_FOUND_QUERY.msg + ": " + id)
        // E.g. values {a, b, c} turn ":values" into "?, ?, ?" and bind a, b, c in set order.
        return Query(sql.replace(":values", values.joinToString(", ") { "?" }), values.toList())
    }
}
