/*
 * Handles JSON-driven CMS actions: posting a stored CMS entry's text to a Facebook page, mailing
 * its comment to a list of addresses through the message broker, and publishing free content to
 * Facebook. The Facebook paths read the page id and token from the stored parameters
 * "facebookPageId" and "facebookToken" and need both. Unreadable input yields a 400 JSON string
 * and missing data a 404 one. postFacebook and postMail return those strings, while
 * publishFacebook only logs and reports its outcome as a server-sent event.
 */
package controllers

import javax.inject.{Inject, Singleton}

import domain.facebook.{FacebookInput, FbReply}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.cms.domain.Cms
import fr.aquasys.daeau.cms.itf.CmsDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.{MailRouting, SSERouting}
import fr.aquasys.rabbitmq.util.{LogUtil, RabbitMQUtil, SSEUtil}
import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.WSClient
import utils.{CommonReadUtil, FacebookUtils}

@Singleton
class CmsSocialNetworkController @Inject()(cmsDao: CmsDao, logUtil: LogUtil, sseUtil: SSEUtil,
                                           sieauParametersDao: SieauParametersDao, ws : WSClient, rabbitMQUtil : RabbitMQUtil) extends Producer {

  /**
   * Adds a newline after present text so each optional field ends its own line; None gives an
   * empty string, for example Some("a") becomes "a\n".
   */
  def getContent(content: Option[String]): String = content match {
    case Some(text) => text + "\n"
    case _ => ""
  }

  def postFacebook(message : JsValue) : String = {
    // The input must read as an (id, user) pair; only the id is used, to load the CMS entry.
    message.validate[(Int, String)](Cms.idAndUserRead).fold(
      error => {
        logUtil.error("Can't get cms:\n" + error)
        Json.obj("error" -> 400).toString()
      },
      idAndUserRead => {
        val pageId = sieauParametersDao.getValue("facebookPageId")
        val userToken = sieauParametersDao.getValue("facebookToken")

        if (pageId.isDefined && userToken.isDefined)
          cmsDao.get(idAndUserRead._1) match{
            case Some(cms) =>
              // The interpolated multiline string keeps its inner indentation and blank lines, so
              // they are posted along with the title and fields.
              val message = s"""
                                    ${cms.title}\n
                                    ${getContent(cms.subtitle)}\n
                                    ${getContent(cms.comment)}
                                    ${getContent(cms.footer)}
                                    ${getContent(cms.footerContent)}
                                  """

              FacebookUtils.postFacebook(message, pageId.get, userToken.get, logUtil = logUtil, ws = ws).toString
            case None => Json.obj("error" -> 404).toString
          }
        else
          Json.obj("error" -> 404).toString
      }
    )
  }

  def postMail(message : JsValue): String = {
    // The input must read as a triple whose second element is the CMS id and third the recipient
    // list; the first is not used here.
    message.validate[(String,Int,Seq[String])](CommonReadUtil.mailsReads).fold(
      error => {
        println("test error")
        logUtil.error("Can't get cms:\n" + error)
        Json.obj("error" -> 400).toString()
      },
      mailsIdRead => {
        cmsDao.get(mailsIdRead._2) match {
          case Some(cms) =>
            // Empty addresses are dropped and each remaining one gets its own broker message, so
            // ["a@x", ""] sends exactly one mail, carrying the CMS comment as body and title as
            // subject.
            mailsIdRead._3.filter(email => email.nonEmpty).foreach(email =>{
              val body = Json.obj(
                "message" -> cms.comment,
                "subject" -> cms.title,
                "from" -> "noreply@mailer.example",
                "to" -> email,
                "isHtml" -> false
              )

              rabbitMQUtil.sendTopic(MailRouting.MAIL_SEND, body.toString())
            })
            // Echoes the CMS id even when every address was empty and nothing was sent.
            Json.obj("send" -> mailsIdRead._2).toString()

          case _ =>
            logUtil.error("No cms found")
            Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  def publishFacebook(message : JsValue): Unit = {
    message.validate[FacebookInput](FacebookInput.reads).fold(
      error => {
        logUtil.error("Can't read cms Input:\n" + error)
        Json.obj("error" -> 400).toString()
      },
      fbInput => {
        val pageId = sieauParametersDao.getValue("facebookPageId")
        val userToken = sieauParametersDao.getValue("facebookToken")
        if (pageId.isDefined && userToken.isDefined) {
          // locationId is forwarded as an extra parameter only when the input carries one.
          val params = fbInput.locationId match {
            case Some(locationId) => Map("locationId" -> locationId)
            case _ => Map.empty[String, String]
          }
          // The reply is read as a triple whose third element is an optional error message; a
          // reply that fails to read is only logged and sends no event.
          FacebookUtils.postFacebook(
            fbInput.content, pageId.get, userToken.get, params, logUtil, ws
          ).validate(FbReply.resultPublish).fold(
            error => logUtil.error("An error occured sending content to facebook for user " +
              fbInput.user.getOrElse("") + " : " + error),
            {
              case (_, _, message) =>
                if(message.isDefined)
                  logUtil.error("Error when publishing on Facebook : " + message)
                // Runs whether or not Facebook returned an error, since the message decides which
                // event is sent.
                eventPublished(fbInput.user, message)
            }
          )

        }
        else
          Json.obj("error" -> 404).toString()

        sieauParametersDao.getValue("facebookToken") match {
          case Some(facebookToken) => ;
          case _ => ;
        }
      }
    )
  }

  /**
   * Chooses the failed event when an error message exists, else the succeeded one, and sends it
   * with an empty payload to the user; with no user nothing is sent.
   */
  private def eventPublished(user: Option[String], error: Option[String]) {
    val event = error match {
      case Some(message) => SSERouting.FACEBOOK_EVENT_FAILED
      case _ => SSERouting.FACEBOOK_EVENT_SUCCEEDED
    }

    user match {
      case Some(usr) =>
        sseUtil.send(event, "", usr)
      case _ => ;
    }
  }

}
