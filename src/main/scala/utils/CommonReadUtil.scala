package utils

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object CommonReadUtil {
  /** The user, the cms id and the addresses to mail it to. */
  val mailsReads: Reads[(String, Int, Seq[String])] =
    ((JsPath \ "user").read[String] and (JsPath \ "id").read[Int] and (JsPath \ "mails").read[Seq[String]]).tupled
}
