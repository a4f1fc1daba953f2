// Stand-in for the maker's unpublished read helpers: only the members the controllers call.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json.{JodaReads, JsPath, Reads}

object CommonReadUtil {
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]
  val loginReads: Reads[String] = (JsPath \ "login").read[String]
  /** ISO text or epoch millis. */
  implicit val dateTimeReads: Reads[DateTime] = JodaReads.DefaultJodaDateTimeReads
}
