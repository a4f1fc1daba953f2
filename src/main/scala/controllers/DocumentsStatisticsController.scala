/*
 * Answers document-statistic requests given as JSON values, returning each reply as a JSON string.
 * Methods that need input validate the message first; on a parse failure they log the errors and
 * return {"error":400} instead of throwing, otherwise they call the injected DAO and serialize its
 * result.
 */
package controllers

import fr.aquasys.daeau.cms.domain.DocumentStatistic
import fr.aquasys.daeau.cms.domain.input.DocumentStatisticInput
import fr.aquasys.daeau.cms.itf.DocumentStatisticDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil
import javax.inject.{Inject, Singleton}
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

@Singleton()
class DocumentsStatisticsController @Inject()(implicit documentsStatisticsDao : DocumentStatisticDao,
                                              logUtil: LogUtil) {
  /**
   * Takes the string under key "module", so {"module":"x"} yields "x"; a missing or non-string
   * value fails validation.
   */
  val moduleRead: Reads[String] = (JsPath \ "module").read[String]

  /**
   * The message is ignored; every statistic the DAO returns is sent back.
   */
  def getAllDocumentsStats(message: JsValue): String = {
    Json.toJson(documentsStatisticsDao.getAll()).toString()
  }

  def getModuleDocumentsStats(message: JsValue): String = {
    message.validate[String](moduleRead).fold(error => {
      logUtil.error(s"Can't parse json to get module:\n${JsError.toJson(error).toString()}")
      Json.obj("error" -> 400).toString()
    }, read => {
      Json.toJson(documentsStatisticsDao.getByModule(read)).toString
    })
  }

  def getDocumentsStatsByLogin(message : JsValue) : String = {
    message.validate[String](CommonReadUtil.loginReads).fold(error => {
      logUtil.error(s"Can't parse json to get login:\n${JsError.toJson(error).toString()}")
      Json.obj("error" -> 400).toString()
    }, read => {
      Json.toJson(documentsStatisticsDao.getByLogin(read)).toString()
    })
  }

  /**
   * Validation relies on an implicit Reads for DocumentStatisticInput being in scope; the value
   * returned by create becomes the reply.
   */
  def createDocumentStat(message: JsValue): String = {
    message.validate[DocumentStatisticInput].fold(error => {
      logUtil.error(s"Can't parse json to get document stat:\n${JsError.toJson(error).toString()}")
      Json.obj("error" -> 400).toString()
    }, read => {
      Json.toJson(documentsStatisticsDao.create(read)).toString
    })
  }

}
