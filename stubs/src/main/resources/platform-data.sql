-- Platform stand-in: the platform's own rows: the sign-in service, the administrator and the cron instance set.
insert into maxservice (servicename, classname, active) values ('SECURITY', 'psdi.security.SecurityService', 1);
insert into maxuser (maxuserid, loginid, userid, personid, password, status, defsite) values (1, 'maxadmin', 'MAXADMIN', 'MAXADMIN', 'maxadmin', 'ACTIVE', null);
insert into maxobject (objectname, classname, entityname, persistent) values ('CRONTASKINSTANCE', 'psdi.app.system.CrontaskInstanceSet', 'CRONTASKINSTANCE', 1);
