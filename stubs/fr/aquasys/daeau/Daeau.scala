// Stand-in for the maker's unpublished data-access library: domain classes, and DAO traits that hold their
// PostgreSQL implementations over stubs/schema.sql, with Anorm.
package fr.aquasys.daeau

import java.sql.Connection

import anorm.JodaParameterMetaData._
import anorm.SqlParser.{get, int, scalar, str}
import anorm._
import fr.aquasys.utils.CommonReadUtil.{dateTimeReads, idReads}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.json.JodaWrites.JodaDateTimeWrites

package cms.domain {
  case class Cms(id: Int, title: String, subtitle: Option[String], comment: Option[String], footer: Option[String],
                 footerContent: Option[String])
  object Cms {
    val idAndUserRead: Reads[(Int, String)] = ((__ \ "id").read[Int] and (__ \ "user").read[String]).tupled
  }

  case class CmsScheduler(id: Int, idCms: Int, date: DateTime)
  object CmsScheduler {
    implicit val format = Json.format[CmsScheduler]
    val idRead: Reads[Int] = idReads
  }

  case class DocumentStatistic(id: Int, module: String, login: String, document: String, date: DateTime)
  object DocumentStatistic { implicit val format = Json.format[DocumentStatistic] }

  package input {
    case class DocumentStatisticInput(module: String, login: String, document: String)
    object DocumentStatisticInput { implicit val format = Json.format[DocumentStatisticInput] }
  }

  package survey {
    /** A cms shown to every installation, or to one. */
    case class CMSSurveyLink(idCms: Int, idInstallation: Option[Int])
    object CMSSurveyLink { implicit val format = Json.format[CMSSurveyLink] }

    case class CMSSurveyWithLinks(id: Int, title: String, startDate: DateTime, endDate: DateTime, links: Seq[CMSSurveyLink])
    object CMSSurveyWithLinks { implicit val format = Json.format[CMSSurveyWithLinks] }

    package answer {
      case class CmsSurveyAnswerInput(idCms: Int, answer: String)
      object CmsSurveyAnswerInput {
        implicit val format = Json.format[CmsSurveyAnswerInput]
        val updateParametersRead: Reads[(Int, Int, Int, Seq[CmsSurveyAnswerInput])] = ((__ \ "idSurvey").read[Int] and
          (__ \ "recipientType").read[Int] and (__ \ "recipientCode").read[Int] and (__ \ "answers").read[Seq[CmsSurveyAnswerInput]]).tupled
      }
    }
  }
}

trait PostgresDao { implicit val connection: Connection }

package cms.itf {
  import cms.domain._
  import cms.domain.input.DocumentStatisticInput
  import cms.domain.survey.{CMSSurveyLink, CMSSurveyWithLinks}
  import cms.domain.survey.answer.CmsSurveyAnswerInput

  trait CmsDao extends PostgresDao {
    def get(id: Int): Option[Cms] = SQL"SELECT * FROM cms WHERE id = $id".as(Macro.namedParser[Cms].singleOpt)
  }

  trait CmsSchedulerDao extends PostgresDao {
    private val scheduler = Macro.namedParser[CmsScheduler]

    def getAll: Seq[CmsScheduler] = SQL"SELECT * FROM cms_scheduler ORDER BY id".as(scheduler.*)
    def get(id: Int): Option[CmsScheduler] = SQL"SELECT * FROM cms_scheduler WHERE id = $id".as(scheduler.singleOpt)
    def getLast(idCms: Int): Option[CmsScheduler] =
      SQL"SELECT * FROM cms_scheduler WHERE idCms = $idCms ORDER BY date DESC LIMIT 1".as(scheduler.singleOpt)
  }

  trait CmsSurveyDao extends PostgresDao {
    private def survey(id: Long, links: List[CMSSurveyLink]) = SQL"SELECT * FROM cms_survey WHERE id = $id".as(
      (int("id") ~ str("title") ~ get[DateTime]("startDate") ~ get[DateTime]("endDate")).map {
        case id ~ title ~ start ~ end => CMSSurveyWithLinks(id, title, start, end, links)
      }.single)
    private val link = Macro.namedParser[CMSSurveyLink]

    def getCMSSurvey(id: Int): CMSSurveyWithLinks =
      survey(id, SQL"SELECT * FROM cms_survey_link WHERE idSurvey = $id ORDER BY idCms".as(link.*))
    def getRestrictedCMSSurvey(idSurvey: Long, idInstallation: Long): CMSSurveyWithLinks = survey(idSurvey, SQL"""SELECT *
      FROM cms_survey_link WHERE idSurvey = $idSurvey AND (idInstallation IS NULL OR idInstallation = $idInstallation)
      ORDER BY idCms""".as(link.*))
    def getCMSVisitSurvey(date: DateTime): Option[Int] =
      SQL"SELECT id FROM cms_survey WHERE $date BETWEEN startDate AND endDate ORDER BY id".as(scalar[Int].*).headOption

    def update(idSurvey: Int, recipientType: Int, recipientCode: Int, answers: Seq[CmsSurveyAnswerInput]): Int = {
      SQL"""DELETE FROM cms_survey_answer
        WHERE idSurvey = $idSurvey AND recipientType = $recipientType AND recipientCode = $recipientCode""".executeUpdate()
      answers.map(answer => SQL"""INSERT INTO cms_survey_answer
        VALUES ($idSurvey, $recipientType, $recipientCode, ${answer.idCms}, ${answer.answer})""".executeUpdate()).sum
    }
  }

  trait DocumentStatisticDao extends PostgresDao {
    private val statistic = Macro.namedParser[DocumentStatistic]

    def getAll(): Seq[DocumentStatistic] = SQL"SELECT * FROM document_statistic ORDER BY id".as(statistic.*)
    def getByModule(module: String): Seq[DocumentStatistic] =
      SQL"SELECT * FROM document_statistic WHERE module = $module ORDER BY id".as(statistic.*)
    def getByLogin(login: String): Seq[DocumentStatistic] =
      SQL"SELECT * FROM document_statistic WHERE login = $login ORDER BY id".as(statistic.*)
    def create(input: DocumentStatisticInput): DocumentStatistic = SQL"""INSERT INTO document_statistic
      (module, login, document, date) VALUES (${input.module}, ${input.login}, ${input.document}, now()) RETURNING *""".as(statistic.single)
  }
}

package administration.itf {
  trait SieauParametersDao extends PostgresDao {
    def getValue(parameter: String): Option[String] =
      SQL"SELECT value FROM parameters WHERE parameter = $parameter".as(scalar[String].singleOpt)
  }
}
