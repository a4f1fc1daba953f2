// Stand-in for the maker's unpublished RabbitMQ library: only the members the controllers call.
package fr.aquasys.rabbitmq

import com.rabbitmq.client.Channel
import play.api.libs.json.Json

package api {
  trait Producer

  package constant {
    object MailRouting { val MAIL_SEND = "mail.send" }

    object SSERouting {
      val FACEBOOK_EVENT_SUCCEEDED = "sse.facebook.succeeded"
      val FACEBOOK_EVENT_FAILED = "sse.facebook.failed"
    }
  }
}

package util {
  class LogUtil { def error(message: String): Unit = System.err.println("ERROR " + message) }

  object ErrorUtil {
    def getJsonError(logUtil: LogUtil, message: String): String = {
      logUtil.error(message)
      Json.obj("error" -> 400).toString
    }
  }

  class RabbitMQUtil(channel: Channel) {
    channel.exchangeDeclare("cms.events", "topic")
    def sendTopic(routingKey: String, body: String): Unit = channel.basicPublish("cms.events", routingKey, null, body.getBytes("UTF-8"))
  }

  class SSEUtil(rabbitMQUtil: RabbitMQUtil) {
    def send(event: String, data: String, user: String): Unit =
      rabbitMQUtil.sendTopic(event, Json.obj("data" -> data, "user" -> user).toString)
  }
}
