-- Platform stand-in: the platform's own tables (data dictionary, properties, services, cron tasks, users, messages).
create table maxobject (objectname varchar(30) primary key, classname varchar(256), entityname varchar(30), persistent smallint default 1, isview smallint default 0, siteorgtype varchar(30), uniquecolumnname varchar(30), description varchar(100));
create table maxattribute (objectname varchar(30), attributename varchar(50), maxtype varchar(10), length integer, required smallint default 0, persistent smallint default 1, classname varchar(256), defaultvalue varchar(100), title varchar(80), primary key (objectname, attributename));
create table maxrelationship (name varchar(50), parent varchar(30), child varchar(30), whereclause varchar(4000), cardinality varchar(10), dbjoinrequired smallint default 0, remarks varchar(254), primary key (parent, name));
create table alndomain (domainid varchar(18), value varchar(254), description varchar(100));
create table synonymdomain (domainid varchar(18), maxvalue varchar(50), value varchar(50), defaults smallint default 0, description varchar(100));
create table maxpropvalue (propname varchar(50) primary key, propvalue varchar(4000));
create table maxservice (servicename varchar(18) primary key, classname varchar(256), active smallint default 1);
create table crontaskdef (crontaskname varchar(30) primary key, classname varchar(256));
create table crontaskinstance (crontaskinstanceid bigint primary key, crontaskname varchar(30), instancename varchar(30), schedule varchar(254), active smallint default 0, runasuserid varchar(30));
create table crontaskparam (crontaskname varchar(30), instancename varchar(30), parameter varchar(30), value varchar(512));
create table maxuser (maxuserid bigint primary key, loginid varchar(50), userid varchar(30), personid varchar(30), password varchar(128), status varchar(20), defsite varchar(8));
create table maxmessages (msggroup varchar(20), msgkey varchar(50), value varchar(1000), primary key (msggroup, msgkey));
create table maxapps (maxappsid bigint primary key, app varchar(10) unique, description varchar(100), maintbname varchar(30), apptype varchar(10), readonly smallint default 0);
