package app

import java.sql.DriverManager

import com.rabbitmq.client.{ConnectionFactory, RpcClient, RpcClientParams}
import facebook.GraphApiStandIn
import fr.aquasys.rabbitmq.api.constant.{MailRouting, SSERouting}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import play.api.libs.json.Json

/** Sends each job's messages to the service as Main starts it, over the broker and database of services.sh. */
@TestInstance(Lifecycle.PER_CLASS)
class ServiceTest {
  /**
   * A single Statement serves every SQL call; the PostgreSQL driver accepts the several statements
   * joined by semicolons in start.
   */
  private val db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/cms", "postgres", "postgres").createStatement()
  private val broker = new ConnectionFactory().newConnection()
  private val events = broker.createChannel()
  /**
   * A queue declared with no arguments gets a server-chosen name and is exclusive, auto-deleted
   * and non-durable.
   */
  private lazy val eventQueue = events.queueDeclare().getQueue

  @BeforeAll def start(): Unit = {
    // RESTART IDENTITY resets the serial columns, so the three scheduler rows get ids 1, 2 and 3
    // and the two statistic rows get 1 and 2; the assertions depend on these ids.
    db.execute("""TRUNCATE cms, cms_scheduler, parameters, cms_survey, cms_survey_link, document_statistic RESTART IDENTITY;
      INSERT INTO cms VALUES (3, 'Flood alert', NULL, 'Levels rising', NULL, NULL);
      INSERT INTO cms_scheduler (idCms, date) VALUES (3, '2026-06-01Z'), (3, '2026-05-01Z'), (4, '2026-07-01Z');
      INSERT INTO parameters VALUES ('facebookPageId', '42'), ('facebookToken', 'secret');
      INSERT INTO cms_survey VALUES (1, 'Spring', '2026-04-01Z', '2026-06-30Z');
      INSERT INTO cms_survey_link VALUES (1, 3, NULL), (1, 4, 7), (1, 5, 8);
      INSERT INTO document_statistic (module, login, document, date) VALUES ('quality', 'ann', 'a', now()), ('water', 'bob', 'b', now())""")
    // The port, page id and token match the facebookPageId and facebookToken rows seeded above.
    GraphApiStandIn.main(Array("18080", "42", "secret"))
    Main.main(Array())
    // Bound only after Main has run, because the RabbitMQUtil built in Main declares the
    // cms.events exchange, and binding to an exchange that does not exist fails; the key # matches
    // every routing key.
    events.queueBind(eventQueue, "cms.events", "#")
  }

  /**
   * Each call gets a fresh channel; the RpcClient matches the reply by correlation id and throws
   * if none arrives within 20 seconds.
   */
  private def call(queue: String, body: String) = {
    val rpc = new RpcClient(new RpcClientParams().channel(broker.createChannel()).exchange("").routingKey(queue).timeout(20000))
    try rpc.stringCall(body) finally rpc.close()
  }

  /**
   * Collects the field at any depth, in document order, and joins the values: [{"id":1},{"id":2}]
   * gives "1,2".
   */
  private def ids(reply: String, field: String = "id") = (Json.parse(reply) \\ field).mkString(",")

  /**
   * The purge drops events left by earlier calls. Without a reply-to, Main answers nothing.
   * Polling runs up to 200 times at 50 ms, about 10 seconds, and get throws if no event came.
   */
  private def event(queue: String, body: String) = {
    events.queuePurge(eventQueue)
    events.basicPublish("", queue, null, body.getBytes)
    val event = Iterator.fill(200)({ Thread.sleep(50); events.basicGet(eventQueue, true) }).find(_ != null).get
    (event.getEnvelope.getRoutingKey, new String(event.getBody))
  }

  @Test def schedulers(): Unit = {
    assertEquals("1,2,3", ids(call("cms.scheduler.all", "{}")))
    // The scheduler row with id 3 is the third inserted row, whose idCms is 4.
    assertEquals("4", ids(call("cms.scheduler.get", """{"id":3}"""), "idCms"))
    // Of cms 3's two scheduler rows, the first inserted has the later date, so its id is 1.
    assertEquals("1", ids(call("cms.scheduler.last", """{"id":3}""")))
  }

  @Test def postFacebook(): Unit = {
    val id = (Json.parse(call("cms.facebook.post", """{"id":3,"user":"ann"}""")) \ "id").as[String]
    assertTrue(GraphApiStandIn.posts(id).contains("Flood alert"))
    // A cms id with no row and, below, a missing token parameter both give the same 404 reply.
    assertEquals("""{"error":404}""", call("cms.facebook.post", """{"id":9,"user":"ann"}"""))
    db.execute("DELETE FROM parameters WHERE parameter = 'facebookToken'")
    assertEquals("""{"error":404}""", call("cms.facebook.post", """{"id":3,"user":"ann"}"""))
    db.execute("INSERT INTO parameters VALUES ('facebookToken', 'secret')")
  }

  @Test def postMailAndPublishFacebook(): Unit = {
    // The blank address in the list must yield no second mail event.
    val (routingKey, mail) = event("cms.mail.post", """{"user":"ann","id":3,"mails":["a@x.org",""]}""")
    assertEquals((MailRouting.MAIL_SEND, "a@x.org"), (routingKey, (Json.parse(mail) \ "to").as[String]))
    assertNull(events.basicGet(eventQueue, true), "a blank address is dropped")
    assertEquals((SSERouting.FACEBOOK_EVENT_SUCCEEDED, """{"data":"","user":"ann"}"""),
      event("cms.facebook.publish", """{"content":"hi","user":"ann","locationId":"1"}"""))
    assertEquals((SSERouting.FACEBOOK_EVENT_FAILED, """{"data":"","user":"ann"}"""),
      event("cms.facebook.publish", """{"content":" ","user":"ann"}"""))
  }

  @Test def surveys(): Unit = {
    // The reply is the number of answer rows inserted, here 1.
    assertEquals("1", call("cms.survey.answers.update", """{"idSurvey":1,"recipientType":1,"recipientCode":5,"answers":[{"idCms":3,"answer":"yes"}]}"""))
    assertEquals("""{"error":400}""", call("cms.survey.answers.update", "{}"))
    // The visit date falls within survey 1's start and end dates.
    assertEquals("""{"idSurvey":1}""", call("cms.survey.visit", """{"visitDate":"2026-05-01T10:00:00Z"}"""))
    // A body that is not JSON gets no reply; the next call on the same queue shows that the
    // consumer still works.
    events.basicPublish("", "cms.survey.get", null, "not json".getBytes)
    assertEquals("3,4,5", ids(call("cms.survey.get", """{"id":1}"""), "idCms"))
    // Installation 7 sees the link with a null installation (cms 3) and its own link (cms 4), but
    // not cms 5, which belongs to installation 8.
    assertEquals("3,4", ids(call("cms.survey.restricted", """{"idSurvey":1,"idInstallation":7}"""), "idCms"))
  }

  @Test def documentStatistics(): Unit = {
    // The new row takes id 3, after the two seeded rows.
    assertEquals("3", ids(call("documents.statistics.create", """{"module":"quality","login":"ann","document":"c"}""")))
    assertEquals("1,2,3", ids(call("documents.statistics.all", "{}")))
    // Rows 1 and 3 are in the quality module; the same two rows also share a login, which the next
    // line checks.
    assertEquals("1,3", ids(call("documents.statistics.module", """{"module":"quality"}""")))
    assertEquals("1,3", ids(call("documents.statistics.login", """{"login":"ann"}""")))
  }
}
