/*
 * Serves three read requests for CMS schedulers: each takes a JSON message and returns a JSON
 * string built from CmsSchedulerDao results. The by-id and last lookups first extract an integer
 * with CmsScheduler.idRead. If that extraction fails, the handler logs the validation errors and
 * returns a fixed error object instead of querying the DAO.
 */
package controllers

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.cms.domain.CmsScheduler
import fr.aquasys.daeau.cms.itf.CmsSchedulerDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}

@Singleton
class CmsSchedulerController @Inject()(cmsSchedulerDao: CmsSchedulerDao, logUtil : LogUtil) extends Producer {

  /**
   * The message is ignored, and every scheduler the DAO returns is serialized.
   */
  def getCmsScheduler(message: JsValue): String = {
    Json.toJson(this.cmsSchedulerDao.getAll).toString()
  }

  def getCmsSchedulerById(message: JsValue): String ={
    message.validate[Int](CmsScheduler.idRead).fold(
      error => {
        logUtil.error("Can't get cms scheduler:\n" + JsError.toJson(error).toString())
        // Validation failure yields the string {"error":400}, not an exception, so callers must
        // inspect the payload to detect the failure.
        Json.obj("error" -> 400).toString
      },
      read => Json.toJson(this.cmsSchedulerDao.get(read)).toString()
    )
  }

  def getLastCmsScheduler(message: JsValue): String ={
    message.validate[Int](CmsScheduler.idRead).fold(
      error => {
        logUtil.error("Can't get last cms scheduler:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      read => Json.toJson(this.cmsSchedulerDao.getLast(read)).toString()
    )
  }
}
