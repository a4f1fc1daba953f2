/*
 * Provides JSON readers for a Facebook post request and for the Graph API's reply; each element of
 * the reply tuple is None when its path is missing or null.
 */
package domain.facebook

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Json, Reads}

case class FacebookInput(content: String, user: Option[String], locationId: Option[String])

object FacebookInput {
  /**
   * Derived by the macro: content is required, while user and locationId may be missing or null
   * and then read as None.
   */
  val reads: Reads[FacebookInput] = Json.reads[FacebookInput]
}

object FbReply {
  /** The post's id; or the error's type and message. */
  val resultPublish: Reads[(Option[String], Option[String], Option[String])] =
    ((JsPath \ "id").readNullable[String] and (JsPath \ "error" \ "type").readNullable[String] and
      (JsPath \ "error" \ "message").readNullable[String]).tupled
}
