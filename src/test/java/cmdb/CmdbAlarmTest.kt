/*
 * Exercises whole alarm passes against a PostgreSQL schema rebuilt before each test and an
 * in-process GreenMail SMTP server. The seed gives two server CIs an expire date and an owner,
 * with a three-day before condition under which ci-1 is expected to match and ci-2 not. Each test
 * runs CmdbAlarm, then checks the notification table or the received mail. The helpers sql and
 * rows open their own connection per call.
 */
package cmdb

import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.ServerSetupTest
import constants.Constants
import java.io.File
import java.sql.DriverManager
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.RegisterExtension
import provider.QueryBuilder

/** Runs alarm passes against the schema alarm_test of the local `test` database, loaded from the shipped schema file. */
class CmdbAlarmTest {
    /**
     * RegisterExtension needs a field that is not private; JvmField exposes it as a field instead
     * of behind a getter.
     */
    @JvmField
    @RegisterExtension
    val greenMail = GreenMailExtension(ServerSetupTest.SMTP)

    /**
     * currentSchema makes the unqualified table names in this test's SQL resolve inside
     * alarm_test.
     */
    private val url = "jdbc:postgresql://127.0.0.1:5432/test?currentSchema=alarm_test"
    /**
     * Only the database URL and SMTP port are overridden, so a pass writes to the test schema and
     * mails GreenMail.
     */
    private val props = Properties().apply {
        File("src/main/resources/alarm.properties").reader().use { load(it) }
        setProperty("db.url", url)
        setProperty("mail.smtp.port", ServerSetupTest.SMTP.port.toString())
    }
    /**
     * Taken once per test instance, in UTC; every seeded date is this value shifted by days or
     * months, written as ISO-8601 text.
     */
    private val now = LocalDateTime.now(ZoneOffset.UTC)
    /**
     * Expected subject and content of ci-1's alarm, naming its CI name and the expire attribute's
     * text as seeded.
     */
    private val message = "[Server 1]의 [만료일]이 [3일] 이전 입니다."

    @BeforeEach
    fun loadSchema() {
        // CASCADE drops every table in the schema, so no rows from an earlier test remain.
        sql("DROP SCHEMA IF EXISTS alarm_test CASCADE; CREATE SCHEMA alarm_test")
        // The PostgreSQL driver runs several semicolon-separated statements passed in one execute
        // call.
        sql(File("src/main/resources/schema.sql").readText())
        // The expiry date is mapped on the root class only, so server CIs inherit it.
        sql("""
            INSERT INTO cmdb_class VALUES ('root', 'Root', 1, NULL), ('server', 'Server', 2, 'root');
            INSERT INTO cmdb_attribute VALUES ('expire', 'expire_date', '만료일', 'datetime'), ('owner', 'owner', '담당자', 'custom-code');
            INSERT INTO cmdb_class_attribute_map VALUES ('root', 'expire'), ('server', 'owner');
            INSERT INTO cmdb_ci VALUES ('ci-1', 'CI-001', 'Server 1', 'active', 'due', 'server'), ('ci-2', 'CI-002', 'Server 2', 'active', 'not due', 'server');
            INSERT INTO cmdb_ci_value VALUES ('ci-1', 'expire', '${now.plusDays(1)}'), ('ci-1', 'owner', 'u1|Kim'),
                ('ci-2', 'expire', '${now.minusDays(10)}'), ('ci-2', 'owner', 'u2|Lee');
            INSERT INTO cmdb_user VALUES ('u1', 'Kim', 'u1@example.com'), ('u2', 'Lee', 'u2@example.com');
            INSERT INTO cmdb_class_notification (class_id, attribute_id, condition, target_attribute_id)
                VALUES ('server', 'expire', '{"unit":"day","option":"before","period":3}', 'owner');
        """)
    }

    /**
     * With the shipped settings, only ci-1 is expected to match, as ci-2's date lies ten days
     * back.
     */
    @Test
    fun `a pass with toasts on stores one toast per due CI`() {
        CmdbAlarm(props).execute()

        // One row: ci-1's owner key u1, the message as subject and content, type cmdb, creator
        // system.
        assertEquals(listOf(listOf("u1", message, message, "cmdb", "system")),
            rows("SELECT user_key, subject, content, notify_type, create_user_key FROM notification"))
    }

    @Test
    fun `a pass with mail on mails the due CI's target user once`() {
        // JUnit builds a new instance for each test, so these overrides never reach the other
        // tests.
        props.setProperty("notify.toast.enable", "false")
        props.setProperty("notify.mail.enable", "true")
        CmdbAlarm(props).execute()

        // Only ci-1 matches, so exactly one mail goes to u1's address from cmdb_user.
        val mails = greenMail.receivedMessages
        assertEquals(1, mails.size)
        assertEquals("u1@example.com", mails[0].allRecipients.single().toString())
        assertEquals(message, mails[0].subject)
        assertEquals(message, mails[0].content.toString().trim())
        // With toasts off, a pass that mails still writes no notification row.
        assertEquals(0, rows("SELECT 1 FROM notification").size)
    }

    @Test
    fun `day and month conditions match before and after their period`() {
        // Each date pair holds one for ci-1 expected to match and one for ci-2 expected not to;
        // for day before 3, two days back matches and four does not.
        val cases = listOf(
            """{"unit":"day","option":"before","period":3}""" to listOf(now.minusDays(2), now.minusDays(4)),
            """{"unit":"day","option":"after","period":3}""" to listOf(now.plusDays(2), now.plusDays(4)),
            """{"unit":"month","option":"before","period":1}""" to listOf(now.minusDays(20), now.minusMonths(2)),
            """{"unit":"month","option":"after","period":1}""" to listOf(now.plusDays(20), now.plusMonths(2)),
        )
        for ((condition, dates) in cases) {
            // Clearing notification first limits each assertion to the rows of its own case.
            sql("DELETE FROM notification; UPDATE cmdb_class_notification SET condition = '$condition';" +
                "UPDATE cmdb_ci_value SET value = '${dates[0]}' WHERE ci_id = 'ci-1' AND attribute_id = 'expire';" +
                "UPDATE cmdb_ci_value SET value = '${dates[1]}' WHERE ci_id = 'ci-2' AND attribute_id = 'expire'")
            CmdbAlarm(props).execute()
            // The condition text is the failure message, so a failure names its case.
            assertEquals(listOf(listOf("u1")), rows("SELECT user_key FROM notification"), condition)
        }
    }

    @Test
    fun `a none target and an empty date match nothing`() {
        // ci-1's owner ' none| ' is expected to notify nobody, and ci-3's empty date matches
        // nothing, so ci-2, now dated now, gives the only row.
        sql("UPDATE cmdb_ci_value SET value = ' none| ' WHERE ci_id = 'ci-1' AND attribute_id = 'owner';" +
            "UPDATE cmdb_ci_value SET value = '${now}' WHERE ci_id = 'ci-2' AND attribute_id = 'expire';" +
            "INSERT INTO cmdb_ci VALUES ('ci-3', 'CI-003', 'Server 3', 'active', 'no date', 'server');" +
            "INSERT INTO cmdb_ci_value VALUES ('ci-3', 'expire', ''), ('ci-3', 'owner', 'u1|Kim')")
        CmdbAlarm(props).execute()

        assertEquals(listOf(listOf("u2")), rows("SELECT user_key FROM notification"))
    }

    @Test
    fun `an unknown query id fails and settings that cannot connect store nothing`() {
        // The unknown id fails inside getQuery before any database is touched.
        val error = assertThrows<IllegalArgumentException> { QueryBuilder().getQuery("noSuchQuery", emptySet()) }
        assertTrue(error.message!!.startsWith(Constants.ERROR.NOT_FOUND_QUERY.msg))

        // getConnection then logs and gives null, so queries return no rows; the check still reads
        // the real test schema through url.
        props.setProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/no_such_database")
        CmdbAlarm(props).execute()
        assertEquals(0, rows("SELECT 1 FROM notification").size)
    }

    /**
     * JDBC connections start in autocommit mode, so each text is committed as it runs.
     */
    private fun sql(text: String) = DriverManager.getConnection(url, "postgres", "").use { it.createStatement().execute(text) }

    /**
     * generateSequence stops once next() is false, giving each row's column values in column
     * order.
     */
    private fun rows(query: String): List<List<Any?>> = DriverManager.getConnection(url, "postgres", "").use { conn ->
        conn.createStatement().executeQuery(query).let { rs -> generateSequence { if (rs.next()) (1..rs.metaData.columnCount).map(rs::getObject) else null }.toList() }
    }
}
