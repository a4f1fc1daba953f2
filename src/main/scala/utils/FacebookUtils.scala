/*
 * Posts a message to a page feed through the Graph API and returns JSON in every non-fatal case:
 * either the API's reply, or an object shaped like a Graph error, so one reader handles both.
 */
package utils

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.DefaultBodyWritables._
import play.api.libs.ws.WSClient

object FacebookUtils {
  val graphUrl = sys.env.getOrElse("FACEBOOK_URL", "https://graph.facebook.com")

  /** The Graph API's reply to the post, or a Graph-style error. */
  def postFacebook(message: String, pageId: String, userToken: String, params: Map[String, String] = Map.empty,
                   logUtil: LogUtil, ws: WSClient): JsValue = {
    // message and access_token are added last and so replace any same-named keys in params; each
    // value is wrapped in a Seq, which is the form-encoding shape.
    val form = (params ++ Map("message" -> message, "access_token" -> userToken)).map { case (k, v) => k -> Seq(v) }
    // Waits at most 30 seconds; a timeout, a connection failure or a body that is not JSON all end
    // up in recover.
    Try(Await.result(ws.url(s"$graphUrl/$pageId/feed").post(form), 30.seconds).json).recover { case e =>
      logUtil.error("Can't post on Facebook: " + e)
      Json.obj("error" -> Json.obj("message" -> e.toString))
    }.get
  }
}
