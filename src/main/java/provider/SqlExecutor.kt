package provider

import constants.Constants
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Properties
import org.slf4j.LoggerFactory

/** Runs queries on PostgreSQL over JDBC, connecting with the settings db.url, db.user and db.password. */
class SqlExecutor {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Logs and gives null instead of throwing when no connection can be had.
     */
    fun getConnection(props: Properties): Connection? {
        return try {
            DriverManager.getConnection(props.getProperty("db.url"), props.getProperty("db.user"), props.getProperty("db.password"))
        } catch (e: SQLException) {
            logger.error(Constants.ERROR.FAILED_GET_CONNECTION.msg, e)
            null
        }
    }

    /** Gives the rows as maps from column label to value; no rows when no connection can be had. */
    fun executeQuery(props: Properties, query: Query): List<Map<String, Any?>> {
        val rows = ArrayList<Map<String, Any?>>()
        // A new connection per call, closed by use; a null connection skips the query and leaves
        // rows empty.
        getConnection(props)?.use { conn ->
            conn.prepareStatement(query.sql).use { statement ->
                query.values.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
                statement.executeQuery().use { resultSet ->
                    val meta = resultSet.metaData
                    while (resultSet.next()) {
                        // Keys are column labels, so SQL aliases name them; a repeated label keeps
                        // the last column's value.
                        rows.add((1..meta.columnCount).associate { meta.getColumnLabel(it) to resultSet.getObject(it) })
                    }
                }
            }
        }
        return rows
    }

    /** Binds each row's values in order and runs them as one batch; on failure logs, rolls back and gives false. */
    fun executeBatch(conn: Connection, query: Query, rows: List<List<Any?>>): Boolean {
        // The caller owns conn: it is neither committed nor closed here.
        return try {
            conn.prepareStatement(query.sql).use { statement ->
                for (row in rows) {
                    // JDBC parameters are 1-based, hence index + 1.
                    row.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
                    statement.addBatch()
                }
                // Nothing reaches the database before this call; an empty rows list sends an empty
                // batch.
                statement.executeBatch()
            }
            true
        } catch (e: SQLException) {
            logger.error("Failed to execute batch", e)
            // Rolls back all uncommitted work on conn, not only this batch.
            conn.rollback()
            false
        }
    }
}
