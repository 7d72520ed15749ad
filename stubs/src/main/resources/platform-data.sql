-- Platform stand-in: the platform's own rows: the sign-in service, the administrator and the cron instance set.
insert into maxservice (servicename, classname, active) values ('SECURITY', 'psdi.security.SecurityService', 1);
insert into maxuser (maxuserid, loginid, userid, personid, password, status, defsite) values (1, 'maxadmin', 'MAXADMIN', 'MAXADMIN', 'maxadmin', 'ACTIVE', null);
insert into maxobject (objectname, classname, entityname, persistent) values ('CRONTASKINSTANCE', 'psdi.app.system.CrontaskInstanceSet', 'CRONTASKINSTANCE', 1);
insert into maxrelationship (name, parent, child, whereclause, cardinality) values ('ASSETMETER', 'ASSET', 'ASSETMETER', 'assetnum = :assetnum and siteid = :siteid', 'MULTIPLE');
-- Platform stand-in (workflow): the workflow service and the set class of workflow instances.
insert into maxservice (servicename, classname, active) values ('WORKFLOW', 'psdi.workflow.WorkFlowService', 1);
insert into maxobject (objectname, classname, entityname, persistent) values ('WFINSTANCE', 'psdi.workflow.WFInstanceSet', 'WFINSTANCE', 1);
-- Platform stand-in (reports, sites, asset meters): the site and report services, the asset meter set class and its new-reading fields (not stored).
insert into maxservice (servicename, classname, active) values ('SITE', 'psdi.app.site.SiteService', 1);
insert into maxservice (servicename, classname, active) values ('BIRTREPORT', 'com.ibm.tivoli.maximo.report.birt.admin.ReportAdminService', 1);
insert into maxobject (objectname, classname, entityname, persistent) values ('ASSETMETER', 'psdi.app.asset.AssetMeterSet', 'ASSETMETER', 1);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('ASSETMETER', 'NEWREADING', 'ALN', 20, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('ASSETMETER', 'NEWREADINGDATE', 'DATETIME', 0, 0);
-- Platform stand-in (notifications): the push service, the administrator's e-mail (sender of notification mails), a person to notify.
insert into maxservice (servicename, classname, active) values ('PUSHNOTIFICATION', 'psdi.app.pushnotification.PushNotificationService', 1);
insert into maxpropvalue (propname, propvalue) values ('mxe.adminEmail', 'maxadmin@localhost');
insert into person (personid, primaryemail, primarysms, primaryphone) values ('MAXADMIN', 'maxadmin@localhost', '+15550100', '+15550101');
-- platform stand-in: condition types, the asset application
insert into synonymdomain (domainid, maxvalue, value, defaults) values ('CONDTYPE', 'EXPRESSION', 'EXPRESSION', 1);
insert into synonymdomain (domainid, maxvalue, value, defaults) values ('CONDTYPE', 'CLASS', 'CLASS', 1);
insert into maxapps (maxappsid, app, description, maintbname, apptype) values (1, 'ASSET', 'Assets', 'ASSET', 'RUN');
-- platform stand-in: a workflow process on assets
insert into wfprocess (wfprocessid, processname, processrev, active, objectname) values (1, 'ASSETWF', 1, 1, 'ASSET');
-- The tenant statuses and one active tenant.
insert into synonymdomain (domainid, maxvalue, value, defaults, description) values ('TENANTSTATUS', 'ACTIVE', 'ACTIVE', 1, 'Active'), ('TENANTSTATUS', 'INACTIVE', 'INACTIVE', 1, 'Inactive');
insert into tenantreg (tenantid, status, tenantcode) values (1, 'ACTIVE', 'T1');
