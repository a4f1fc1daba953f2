/*
 * Wires the service: one RabbitMQ channel and one JDBC connection, both set from environment
 * variables with local defaults, are shared by every controller and DAO. Each queue named in jobs
 * is bound to one controller method. A delivery's body is parsed as JSON and handed to that
 * method; a String result goes to the message's reply-to queue under the same correlation id, so
 * RPC callers can match it. A parse or handler exception is logged with the queue name, and no
 * reply is sent. main returns once the consumers are registered, and deliveries then run on the
 * RabbitMQ client's threads.
 */
package app

import java.sql.DriverManager

import akka.actor.ActorSystem
import com.rabbitmq.client.{AMQP, ConnectionFactory, Delivery}
import controllers._
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.cms.itf._
import fr.aquasys.rabbitmq.util.{LogUtil, RabbitMQUtil, SSEUtil}
import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.ahc.AhcWSClient

/** Starts the service: a queue per job, answered on reply-to. */
object Main {
  /**
   * Gives the environment variable's value, or the default when the variable is unset; a variable
   * that is set but empty is kept as the empty string.
   */
  def setting(name: String, default: String) = sys.env.getOrElse(name, default)

  def main(args: Array[String]): Unit = {
    val factory = new ConnectionFactory
    factory.setHost(setting("RABBITMQ_HOST", "localhost"))
    val channel = factory.newConnection().createChannel()
    val db = DriverManager.getConnection(setting("DB_URL", "jdbc:postgresql://localhost:5432/cms"),
      setting("DB_USER", "postgres"), setting("DB_PASSWORD", "postgres"))
    implicit val system: ActorSystem = ActorSystem()
    val ws = AhcWSClient()

    val logUtil = new LogUtil
    val rabbitMQUtil = new RabbitMQUtil(channel)
    val scheduler = new CmsSchedulerController(new CmsSchedulerDao { val connection = db }, logUtil)
    val socialNetwork = new CmsSocialNetworkController(new CmsDao { val connection = db }, logUtil, new SSEUtil(rabbitMQUtil),
      new SieauParametersDao { val connection = db }, ws, rabbitMQUtil)
    val survey = new CmsSurveyController()(ws, new CmsSurveyDao { val connection = db }, logUtil)
    val statistics = new DocumentsStatisticsController()(new DocumentStatisticDao { val connection = db }, logUtil)

    // Handlers return Any, and only String results are answered, so a method returning anything
    // else makes its queue fire-and-forget.
    val jobs = Seq[(String, JsValue => Any)](
      "cms.scheduler.all" -> scheduler.getCmsScheduler,
      "cms.scheduler.get" -> scheduler.getCmsSchedulerById,
      "cms.scheduler.last" -> scheduler.getLastCmsScheduler,
      "cms.facebook.post" -> socialNetwork.postFacebook,
      "cms.mail.post" -> socialNetwork.postMail,
      "cms.facebook.publish" -> socialNetwork.publishFacebook,
      "cms.survey.answers.update" -> survey.updateSurveyAnswers,
      "cms.survey.visit" -> survey.getCMSSurveyId,
      "cms.survey.get" -> survey.getCMSSurvey,
      "cms.survey.restricted" -> survey.getRestrictedCMSSurvey,
      "documents.statistics.all" -> statistics.getAllDocumentsStats,
      "documents.statistics.module" -> statistics.getModuleDocumentsStats,
      "documents.statistics.login" -> statistics.getDocumentsStatsByLogin,
      "documents.statistics.create" -> statistics.createDocumentStat)

    jobs.foreach { case (queue, handler) =>
      // The queue is declared non-durable, non-exclusive and not auto-deleted before consuming,
      // since consuming from an undeclared queue fails; declaring it again with the same arguments
      // changes nothing.
      channel.queueDeclare(queue, false, false, false, null)
      // With auto-ack, a message counts as handled as soon as it is delivered, so one whose
      // handler throws is not delivered again.
      channel.basicConsume(queue, true, (_: String, delivery: Delivery) => {
        val request = delivery.getProperties
        try handler(Json.parse(delivery.getBody)) match {
          case reply: String if request.getReplyTo != null => channel.basicPublish("", request.getReplyTo,
            new AMQP.BasicProperties.Builder().correlationId(request.getCorrelationId).build, reply.getBytes("UTF-8"))
          case _ =>
        } catch { case e: Exception => logUtil.error(s"Can't handle the message on $queue: $e") }
      }, (_: String) => ())
    }
  }
}
