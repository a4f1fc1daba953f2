/*
 * Exposes CMS survey operations as handlers that each take a JSON message and return a JSON
 * string. Every handler decodes its parameters with a Reads, either a field of this class or one
 * defined on a domain type or common helper. Each one then calls one CmsSurveyDao method and
 * serializes the result. Any validation failure is passed to ErrorUtil.getJsonError along with
 * logUtil, so the caller receives that helper's error string instead of DAO output.
 */
package controllers

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.cms.domain.survey.CMSSurveyWithLinks
import fr.aquasys.daeau.cms.domain.survey.answer.CmsSurveyAnswerInput
import fr.aquasys.daeau.cms.itf.CmsSurveyDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax.toFunctionalBuilderOps
import play.api.libs.json.{JsPath, JsValue, Json, Reads}
import play.api.libs.ws.WSClient

@Singleton
class CmsSurveyController @Inject() (implicit ws : WSClient, cmsSurveyDao : CmsSurveyDao, logUtil : LogUtil){

  def updateSurveyAnswers(message : JsValue) = {
    // The parameter Reads produces a tuple of survey id, recipient type, recipient code and the
    // answers to store.
    message.validate[(Int, Int, Int, Seq[CmsSurveyAnswerInput])](CmsSurveyAnswerInput.updateParametersRead).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate parameters for update answers : " + error),
      read => {
        val (idSurvey, recipientType, recipientCode, answers) = read
        // Whatever the DAO update returns is serialized through its implicit Writes.
        Json.toJson(cmsSurveyDao.update(idSurvey, recipientType, recipientCode, answers)).toString()
      }
    )
  }

  /**
   * Reads only the visitDate field, using whatever implicit Reads[DateTime] is in scope.
   */
  val visitDateReads: Reads[DateTime] = (JsPath \ "visitDate").read[DateTime]
  def getCMSSurveyId(message : JsValue): String = {
    message.validate[DateTime](visitDateReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate parameters for update answers : " + error),
      visitDate => {
        // The DAO result is wrapped under an idSurvey key rather than returned bare.
        Json.obj("idSurvey" -> this.cmsSurveyDao.getCMSVisitSurvey(visitDate)).toString()
      }
    )
  }

  def getCMSSurvey(message : JsValue): String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate parameters for update answers : " + error),
      id =>
        Json.toJson(this.cmsSurveyDao.getCMSSurvey(id))(CMSSurveyWithLinks.format).toString()
    )
  }

  /**
   * Both fields are required as Long; a message such as {"idSurvey":3} without idInstallation
   * fails validation as a whole.
   */
  val idSurveyAndInstallationReads: Reads[(Long, Long)] =
    ((JsPath \ "idSurvey").read[Long] and
      (JsPath \ "idInstallation").read[Long]).tupled

  def getRestrictedCMSSurvey(message : JsValue): String = {
    message.validate[(Long, Long)](idSurveyAndInstallationReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate parameters for update answers : " + error),
      params => {
        val (idSurvey, idInstallation) = params
        Json.toJson(this.cmsSurveyDao.getRestrictedCMSSurvey(idSurvey, idInstallation))(CMSSurveyWithLinks.format).toString()
      }
    )
  }
}
