/*
 * Finds configuration items whose date-typed attribute values fall inside a notification rule's
 * time window, then alerts each rule's target user by saving toast rows, sending mail, or both.
 * execute runs a fixed pipeline. It builds each class's attribute list, including attributes
 * inherited from ancestor classes, and loads the per-CI attribute values. It merges the two into
 * one attribute list per CI, loads the rules with their JSON conditions, matches rules against CIs
 * and sends notices. Every date comparison uses currentDate, which is captured once at
 * construction, so all rules in one run share the same instant. All database access goes through
 * SqlExecutor with queries that QueryBuilder looks up by name.
 */
package cmdb

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import constants.Constants
import dto.Attribute
import dto.CI
import dto.ClassNotification
import dto.CmdbCIAttributes
import dto.CmdbCIData
import dto.CmdbClass
import dto.CmdbClassAttribute
import dto.Condition
import dto.Response
import java.sql.Connection
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Properties
import org.slf4j.LoggerFactory
import provider.MailService
import provider.QueryBuilder
import provider.SqlExecutor
import provider.UtilProvider

class CmdbAlarm(private val props: Properties) {
    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * Unknown JSON fields are ignored, so a condition column with extra keys still parses into
     * Condition.
     */
    private val mapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule()).disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    private val sqlExecutor = SqlExecutor()
    private val queryBuilder = QueryBuilder()
    /**
     * Fixed when the object is built, in UTC and truncated to the minute; an instance kept around
     * for a later run still compares against this earlier time.
     */
    private val currentDate = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES)
    /**
     * A missing key gives null, which stringifies to "null" and toBoolean turns into false, so an
     * absent setting turns that channel off.
     */
    private val isToast = props["notify.toast.enable"].toString().toBoolean()
    private val isMail = props["notify.mail.enable"].toString().toBoolean()

    /**
     * The order is required: the CI merge needs the class attributes and the values, and matching
     * needs both the merged CIs and the rules.
     */
    fun execute() {
        val classAttributes = getClassAttributes()
        val ciAttributeValues = getCIAttributeValues()
        val ciAttributes = getCIAttributes(classAttributes, ciAttributeValues)
        val notifications = getNotifications()
        val responses = getValidNotifications(ciAttributes, notifications)
        notify(responses)
    }

    /**
     * Nothing is sent when no CI matched. The toast and mail channels are independent: if no
     * connection is available, toasts are skipped but mail is still attempted.
     */
    private fun notify(responses: List<Response>) {
        if (responses.isNotEmpty()) {
            if (isToast) {
                val conn = sqlExecutor.getConnection(props)
                if (conn != null) {
                    // Auto-commit is off so the batch insert in saveToast is committed only when
                    // the whole batch succeeds; on failure nothing is committed here. The connection
                    // is closed once the toasts are saved.
                    conn.autoCommit = false
                    conn.use { saveToast(it, responses) }
                }
            }
            if (isMail) sendMail(responses)
        }
    }

    private fun sendMail(responses: List<Response>) {
        logger.info("Send mail start")
        // The target value holds the user key before the first pipe; for example "u01|x" yields
        // "u01". A null target yields "null" as the key.
        val targetUserKeys = responses.map {
            it.target?.value.toString().split("|")[0]
        }
        // Converting to a set removes duplicate keys, so each user is queried only once even when
        // several responses target that user.
        val userList = sqlExecutor.executeQuery(props, queryBuilder.getQuery("getUserList", targetUserKeys.toSet()))
        val contents = ArrayList<LinkedHashMap<String, String>>()
        for (response in responses) {
            // Adds one mail entry for every pair of a response and a user row with the same key,
            // and uses the same message as both subject and body.
            for (user in userList) {
                if (response.target?.value.toString().split("|")[0] == user["user_key"].toString()) {
                    val content = linkedMapOf<String, String>()
                    content["subject"] = getMessage(response)
                    content["content"] = getMessage(response)
                    content["receiver"] = user["email"].toString()
                    contents.add(content)
                }
            }
        }
        if (contents.isNotEmpty()) {
            val mail = MailService(props)
            mail.sendMail(mail.mimeMessage, contents)
        }
        logger.info("Send mail end")
    }

    /**
     * Builds the message from the CI name, the attribute text, the period and localized unit and
     * option words. An unknown unit or option code leaves its word empty. For example, period 7
     * with DAY and BEFORE gives "[name]의 [text]이 [7일] 이전 입니다.".
     */
    private fun getMessage(response: Response): String {
        val message = StringBuilder()
        val unitMessage = when (response.condition?.unit) {
            Constants.Unit.DAY.code -> "일"
            Constants.Unit.MONTH.code -> "개월"
            else -> ""
        }
        val optionMessage = when (response.condition?.option) {
            Constants.Option.BEFORE.code -> "이전"
            Constants.Option.AFTER.code -> "이후"
            else -> ""
        }
        message.append("[" + response.ci?.ciName + "]의 [" + response.attribute?.attributeText + "]이 ")
        message.append("[" + response.condition?.period + unitMessage + "] " + optionMessage + " 입니다.")

        return message.toString()
    }

    /**
     * Queues one row per response and sends them in a single batch. It commits only when the batch
     * reports success and returns that result. If the list is empty, it returns true without
     * touching the database.
     */
    private fun saveToast(conn: Connection, responses: List<Response>): Boolean {
        logger.info("Save toast start")

        var isSuccess = true
        val query = queryBuilder.getQuery("insertNotification", emptySet())
        val valueArrayList = ArrayList<List<Any?>>()
        for (response in responses) {
            val valueArray = ArrayList<Any?>()
            // Each row gets a fresh id from a new UtilProvider, plus the user key parsed the same
            // way as in sendMail.
            valueArray.add(UtilProvider().getUUID())
            valueArray.add(response.target?.value.toString().split("|")[0])
            valueArray.add(getMessage(response))
            valueArray.add(getMessage(response))
            valueArray.add(Constants.NotifyType.CMDB.code)
            valueArray.add(props["notify.toast.createUserKey"])
            // The row timestamp is the moment the row is built, not currentDate, so it records
            // when the row was saved rather than the evaluation instant.
            valueArray.add(LocalDateTime.now(ZoneOffset.UTC))
            valueArrayList.add(valueArray)
        }
        if (valueArrayList.isNotEmpty()) {
            isSuccess = sqlExecutor.executeBatch(conn, query, valueArrayList)
            if (isSuccess) conn.commit()
        }
        logger.info("Save toast end")
        return isSuccess
    }

    private fun getCIAttributeValues(): List<CmdbCIData> {
        // Only date, date-time and custom-code attributes are loaded; getClassAttributes filters
        // on the same three types, so the values and definitions line up.
        val ciDataList = sqlExecutor.executeQuery(props, queryBuilder.getQuery("getCIData", setOf(Constants.AttributeType.DATE.code, Constants.AttributeType.DATE_TIME.code, Constants.AttributeType.CUSTOM_CODE.code)))
        val ciValues = ArrayList<CmdbCIData>()
        for (ciData in ciDataList) {
            // The two id columns must be non-null strings or the cast throws; the value is kept
            // untyped.
            ciValues.add(CmdbCIData(ciData["ci_id"] as String, ciData["attribute_id"] as String, ciData["value"]))
        }
        return ciValues
    }

    /**
     * Tests every rule against every CI. A match needs the rule's attribute on the CI with a value
     * inside the window, plus a target attribute that exists and is not the "none|" placeholder.
     * Only attribute ids are compared; the rule's class id is not used. One CI can therefore
     * produce several responses, one per matching rule.
     */
    private fun getValidNotifications(ciAttributes: List<CmdbCIAttributes>, notifications: List<ClassNotification>): List<Response> {
        val responses = ArrayList<Response>()
        for (notification in notifications) {
            for (ci in ciAttributes) {
                val response = Response()
                var isValid = false
                for (attribute in ci.attributes) {
                    // If the attribute id occurs more than once in a CI's list, the last
                    // occurrence decides isValid.
                    if (attribute.attributeId == notification.attributeId) {
                        isValid = isValidCondition(notification.condition, attribute.value)
                        if (isValid) response.attribute = attribute
                    }
                }
                if (isValid) {
                    val target = ci.attributes.firstOrNull { it.attributeId == notification.targetAttributeId }
                    isValid = target != null && target.value.toString().trim() != "none|"
                    response.target = target
                }
                if (isValid) {
                    response.ci = CI(ci.ciId, ci.ciNo, ci.ciName, ci.ciStatus, ci.ciDesc)
                    response.condition = notification.condition
                    responses.add(response)
                }
            }
        }
        return responses
    }

    /**
     * A null or empty value never matches. Otherwise the value must parse as an ISO date-time with
     * a time part, or the parse throws and aborts the run. BEFORE with period 3 in DAY units
     * matches values no earlier than three days before now, including every future value. AFTER
     * matches values up to three days after now, including every past value. Any other unit or
     * option code never matches.
     */
    private fun isValidCondition(condition: Condition, value: Any?): Boolean {
        var isValid = false
        if (value != null && value.toString().isNotEmpty()) {
            val dateValue = LocalDateTime.parse(value.toString(), DateTimeFormatter.ISO_DATE_TIME).truncatedTo(ChronoUnit.SECONDS)
            isValid = when (condition.unit) {
                Constants.Unit.DAY.code -> {
                    when (condition.option) {
                        Constants.Option.BEFORE.code -> {
                            currentDate.minusDays(condition.period.toLong()) <= dateValue
                        }
                        Constants.Option.AFTER.code -> {
                            currentDate.plusDays(condition.period.toLong()) >= dateValue
                        }
                        else -> false
                    }
                }
                Constants.Unit.MONTH.code -> {
                    when (condition.option) {
                        Constants.Option.BEFORE.code -> {
                            currentDate.minusMonths(condition.period.toLong()) <= dateValue
                        }
                        Constants.Option.AFTER.code -> {
                            currentDate.plusMonths(condition.period.toLong()) >= dateValue
                        }
                        else -> false
                    }
                }
                else -> false
            }
        }
        return isValid
    }

    /**
     * The condition column must hold JSON readable as Condition, or readValue throws. The id
     * columns must be strings and attribute_order must be a Long, or the casts throw.
     */
    private fun getNotifications(): List<ClassNotification> {
        val notificationList = sqlExecutor.executeQuery(props, queryBuilder.getQuery("getCmdbClassNotificationList", emptySet()))
        val notifications = ArrayList<ClassNotification>()
        for (notification in notificationList) {
            val condition = mapper.readValue(notification["condition"].toString(), Condition::class.java)
            notifications.add(ClassNotification(notification["class_id"] as String, notification["attribute_id"] as String, notification["attribute_order"] as Long, condition, notification["target_attribute_id"] as String))
        }
        return notifications.toList()
    }

    /**
     * For each class, this collects its own attributes and then each ancestor's attributes,
     * nearest ancestor first, and then reverses the whole list. For a class C under B under A, the
     * collected order C, B, A becomes A, B, C, and the order inside each group is reversed too.
     */
    private fun getClassAttributes(): List<CmdbClassAttribute> {
        val classList = getAllClassList()
        val classAttributeMapList = sqlExecutor.executeQuery(props, queryBuilder.getQuery("getCmdbClassAttributeMapList", setOf(Constants.AttributeType.DATE.code, Constants.AttributeType.DATE_TIME.code, Constants.AttributeType.CUSTOM_CODE.code)))
        val classAttributeList = ArrayList<CmdbClassAttribute>()
        for (cmdbClass in classList) {
            val parentClassIdList = getParentClassId(classList, cmdbClass.pClassId, ArrayList())
            val attributes = ArrayList<Attribute>()
            for (map in classAttributeMapList) {
                if (map["class_id"].toString() == cmdbClass.classId) {
                    attributes.add(Attribute(map["attribute_id"] as String, map["attribute_name"] as String, map["attribute_text"] as String, map["attribute_type"] as String))
                }
            }
            for (parentClassId in parentClassIdList) {
                for (map in classAttributeMapList) {
                    if (map["class_id"].toString() == parentClassId) {
                        attributes.add(Attribute(map["attribute_id"] as String, map["attribute_name"] as String, map["attribute_text"] as String, map["attribute_type"] as String))
                    }
                }
            }
            attributes.reverse()
            classAttributeList.add(CmdbClassAttribute(cmdbClass.classId, attributes))
        }
        return classAttributeList
    }

    /**
     * Follows parent ids upward and appends each ancestor, nearest first, until it reaches a null
     * or empty parent id. A parent id missing from classList is still added, but the walk stops
     * there. The hierarchy must be free of cycles, or the recursion never ends.
     */
    private fun getParentClassId(classList: List<CmdbClass>, pClassId: String?, recursiveClassList: MutableList<String>): List<String> {
        if (!pClassId.isNullOrEmpty()) {
            recursiveClassList.add(pClassId)
            for (cmdbClass in classList) {
                if (cmdbClass.classId == pClassId) {
                    getParentClassId(classList, cmdbClass.pClassId, recursiveClassList)
                }
            }
        }
        return recursiveClassList.toList()
    }

    private fun getAllClassList(): List<CmdbClass> {
        val classList = ArrayList<CmdbClass>()
        val results = sqlExecutor.executeQuery(props, queryBuilder.getQuery("getCmdbClassList", emptySet()))
        results.forEach {
            // Only p_class_id may be null; class_level must come back as a Long.
            classList.add(CmdbClass(it["class_id"] as String, it["class_name"] as String, it["class_level"] as Long, it["p_class_id"] as String?))
        }
        return classList.toList()
    }

    /**
     * For each CI row, gathers the attribute definitions of its class and fills in the CI's stored
     * values. If several value records match one attribute, the last one wins; an attribute with
     * no record keeps the value its copy already had.
     */
    private fun getCIAttributes(classAttributes: List<CmdbClassAttribute>, ciAttributeValues: List<CmdbCIData>): List<CmdbCIAttributes> {
        val ciAttributes = ArrayList<CmdbCIAttributes>()
        val ciList = sqlExecutor.executeQuery(props, queryBuilder.getQuery("getCIList", emptySet()))
        for (ci in ciList) {
            val attributeList = ArrayList<Attribute>()
            for (attribute in classAttributes) {
                if (ci["class_id"].toString() == attribute.classId) {
                    attributeList.addAll(attribute.attributes)
                }
            }
            val attributes = ArrayList<Attribute>()
            for (attribute in attributeList) {
                // Copying keeps the shared class definitions unchanged, since the same definition
                // objects are reused for every CI of that class.
                val dataAttribute = attribute.copy()
                for (ciData in ciAttributeValues) {
                    if (ciData.ciId == ci["ci_id"].toString() && attribute.attributeId == ciData.attributeId) {
                        dataAttribute.value = ciData.value
                    }
                }
                attributes.add(dataAttribute)
            }
            // All five CI columns must be non-null strings, or the cast throws.
            ciAttributes.add(CmdbCIAttributes(ci["ci_id"] as String, ci["ci_no"] as String, ci["ci_name"] as String, ci["ci_status"] as String, ci["ci_desc"] as String, attributes.toList()))
        }
        return ciAttributes.toList()
    }

}
