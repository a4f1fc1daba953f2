-- Stand-in: the tables of stubs/fr/aquasys/daeau.
CREATE TABLE cms (id serial PRIMARY KEY, title text NOT NULL, subtitle text, comment text, footer text, footerContent text);
CREATE TABLE cms_scheduler (id serial PRIMARY KEY, idCms int NOT NULL, date timestamptz NOT NULL);
CREATE TABLE parameters (parameter text PRIMARY KEY, value text NOT NULL);
CREATE TABLE cms_survey (id serial PRIMARY KEY, title text NOT NULL, startDate timestamptz NOT NULL, endDate timestamptz NOT NULL);
CREATE TABLE cms_survey_link (idSurvey int NOT NULL, idCms int NOT NULL, idInstallation int);
CREATE TABLE cms_survey_answer (idSurvey int, recipientType int, recipientCode int, idCms int, answer text);
CREATE TABLE document_statistic (id serial PRIMARY KEY, module text NOT NULL, login text NOT NULL, document text NOT NULL, date timestamptz NOT NULL);
