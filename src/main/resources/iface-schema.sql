-- The integration framework's own tables (configuration of external systems, services, object structures).
create table maxextsystem (maxextsystemid bigint primary key, extsysname varchar(20) unique, description varchar(100), enabled smallint default 0, endpointname varchar(18), outseqqueuename varchar(80), inseqqueuename varchar(80), incontqueuename varchar(80), bidiconfig varchar(30), jmsmsgencoding varchar(30), userdefined smallint default 1, changeby varchar(30), changedate timestamp);
create table maxintobject (maxintobjectid bigint primary key, intobjectname varchar(20) unique, description varchar(100), usewith varchar(20), procclass varchar(256), defclass varchar(256), authapp varchar(10), app varchar(10), module varchar(10), selfreferencing smallint default 0, queryonly smallint default 0, flatsupported smallint default 0, aliasconflict smallint default 0, useossecurity smallint default 0, userdefined smallint default 1, changeby varchar(30), changedate timestamp);
create table maxintobjdetail (maxintobjdetailid bigint primary key, intobjectname varchar(20), objectname varchar(30), objectid integer, parentobjid integer, parentobjname varchar(30), relation varchar(50), hierarchypath varchar(500), objectorder integer, processorder integer, altkey varchar(254), skipkeyupdate smallint default 0, excludebydefault smallint default 0);
create table maxintobjcols (maxintobjcolsid bigint primary key, intobjectname varchar(20), objectname varchar(30), objectid integer, hierarchypath varchar(500), name varchar(50), intobjfldtype varchar(20));
create table maxintobjalias (maxintobjaliasid bigint primary key, intobjectname varchar(20), objectid integer, hierarchypath varchar(500), name varchar(50), aliasname varchar(50));
create table maxifacein (maxifaceinid bigint primary key, ifacename varchar(20) unique, description varchar(100), intobjectname varchar(20), messagetype varchar(20), ifaceexitclass varchar(256), ifaceuserexitclass varchar(256), ifacemapname varchar(256), replyexitclass varchar(256), replyuserexitclass varchar(256), replymapname varchar(256), ifacetbname varchar(30), ifacetype varchar(20) default 'MAXIMO', interpreter varchar(256), msgtrkenabled smallint default 0, storemsg smallint default 0, extmsgidfield varchar(254), searchfield varchar(254), userdefined smallint default 1, changeby varchar(30), changedate timestamp);
create table maxextifacein (maxextifaceinid bigint primary key, extsysname varchar(20), ifacename varchar(20), iscontinuousqueue smallint default 0, enabled smallint default 1);
-- Publish channels, outbound enablement, list controls and launch entries.
create table maxifaceout (maxifaceoutid bigint primary key, ifacename varchar(20) unique, description varchar(100), intobjectname varchar(20), messagetype varchar(20) default 'Publish', ifaceexitclass varchar(256), ifaceuserexitclass varchar(256), ifacemapname varchar(256), ifacetbname varchar(30), ifacetype varchar(20) default 'MAXIMO', eventfilterclass varchar(256), enablelistener smallint default 0, publishjson smallint default 0, templatename varchar(30), skipdiffobject smallint default 0, retainmbos smallint default 0, msgtrkenabled smallint default 0, storemsg smallint default 0, extmsgidfield varchar(254), searchfield varchar(254), pubxmldata clob);
create table maxextifaceout (maxextifaceoutid bigint primary key, extsysname varchar(20), ifacename varchar(20), enabled smallint default 1, endpointname varchar(18));
create table maxextsyscontrol (maxextsyscontrolid bigint primary key, extsysname varchar(20), ifacecontrol varchar(30), orgid varchar(8), siteid varchar(8), value varchar(50));
create table maxlaunchentry (maxlaunchentryid bigint primary key, launchentryname varchar(30) unique, consoleurl varchar(512), targetwindow varchar(20) default '_blank', ompproductname varchar(100));
create table omp (ompid bigint primary key, productname varchar(100), hostname varchar(100), description varchar(100));
-- API keys of users (REST and the integration servlets)
create table apikeytoken (apikeytokenid bigint primary key, apikey varchar(100) unique, userid varchar(50));
-- End points, their handlers and the invoke channels.
create table maxhandler (maxhandlerid bigint primary key, handlername varchar(18) unique, handlerclass varchar(256));
create table maxendpoint (maxendpointid bigint primary key, endpointname varchar(18) unique, handlername varchar(18), description varchar(100));
create table maxendpointdtl (maxendpointdtlid bigint primary key, endpointname varchar(18), property varchar(50), value varchar(4000));
create table maxifaceinvoke (maxifaceinvokeid bigint primary key, ifacename varchar(20) unique, description varchar(100), ifacetype varchar(20) default 'MAXIMO', intobjectname varchar(20), ifaceexitclass varchar(256), ifaceuserexitclass varchar(256), ifacemapname varchar(256), replyintobjname varchar(20), replyexitclass varchar(256), replyuserexitclass varchar(256), replymapname varchar(256), endpointname varchar(18), messagetype varchar(20), processresponse smallint default 0, bidiconfig varchar(30));
-- Web-service interactions: the interaction with its binding plan (OBP), and its mapping tables as the interaction export (DBC INT) reads them.
create table maxinteraction (maxinteractionid bigint primary key, interaction varchar(30) unique, description varchar(100), wsdlurl varchar(512), ignoreattributes smallint default 0, servicename varchar(100), portname varchar(100), obp clob, channelname varchar(20), operation varchar(100), reqosname varchar(20), resposname varchar(20), app varchar(10), mapoption varchar(30), endpointurl varchar(512), showrequest smallint default 0, showresponse smallint default 0, commitresponse smallint default 0, active smallint default 1);
create table maxintmapping (maxintmappingid bigint primary key, interaction varchar(30));
create table maxintmappingdetail (maxintmappingdetailid bigint primary key, interaction varchar(30));
-- Queues (psdi.iface.jms): the queues with their JNDI names, the failed messages that the error handler keeps, message tracking, and the notifications written with queued notification messages.
create table maxqueue (maxqueueid bigint primary key, queuename varchar(80) unique, isinbound smallint default 0, issequential smallint default 0, qconfactjndiname varchar(80), inconfactory varchar(256), providerurl varchar(256), emailaddr varchar(254), maxtrycount integer default 0, userid varchar(50), password varbinary(256), iscompress smallint default 0, istext smallint default 0, provideruser varchar(50), providerpassword varbinary(256), provider varchar(50), retentiontime integer, errorqueue varchar(80), userdefined smallint default 0, changedate timestamp, changeby varchar(30));
create table maxinterror (maxinterrorid bigint primary key, messageid varchar(100), queuename varchar(80), extsysname varchar(20), ifacename varchar(20), status varchar(20), deleteflag smallint default 0, msgproperties clob, errordate timestamp, changedate timestamp, changeby varchar(30));
create table maxinterrormsg (maxinterrormsgid bigint primary key, messageid varchar(100), msgid varchar(80), errmsg clob, errordata clob, intmsgdata blob, intmsglength integer, msgdata blob, msglength integer, changedate timestamp, changeby varchar(30));
create table maxintmsgtrk (maxintmsgtrkid bigint primary key, meamsgid varchar(100), extsysname varchar(20), ifacename varchar(20), integrationmode varchar(20), msgoperation varchar(20), queuename varchar(80), extmsgidfielddata varchar(250), searchfielddata varchar(250), origmsg clob, status varchar(20), initialdatetime timestamp, statusdatetime timestamp);
create table maxintmsgtrkdtl (maxintmsgtrkdtlid bigint primary key, maxintmsgtrkid bigint, status varchar(20), statusdatetime timestamp, errormsg clob);
create table osusernotification (osusernotificationid bigint primary key, eventname varchar(50), intobjectname varchar(20), eventforuser varchar(30), endpointname varchar(18), notificationtime timestamp, objectid bigint, dismissed smallint default 0);
-- JSON maps (fdmbo): maps between external JSON and object structures (JSONDATA: a sample of the JSON, analysed for the property lookup), their details, properties and conditional values; external JSON resources.
create table jsonmapping (jsonmappingid bigint primary key, mapname varchar(30) unique, intobjectname varchar(20), objectname varchar(30), maptype varchar(20), direction varchar(10), scriptname varchar(100), jsondata clob);
create table jsonmapdetail (jsonmapdetailid bigint primary key, mapname varchar(30), intobjectname varchar(20), objectname varchar(30), hierarchypath varchar(500), relproppath varchar(500), parentproppath varchar(500), relpropname varchar(254), objectid integer, parentobjid integer, processorder integer, condition varchar(4000), relation varchar(50), isarray smallint default 0, relpropindex integer);
create table jsonmapprops (jsonmappropsid bigint primary key, mapname varchar(30), objectid integer, processorder integer, attributename varchar(50), propertyname varchar(4000), dateformattype varchar(20), dateformat varchar(50), type varchar(20));
create table jsonmappropvalues (jsonmappropvaluesid bigint primary key, mapname varchar(30), objectid integer, processorder integer, attributename varchar(50), propertyname varchar(4000), condition varchar(4000), value varchar(4000));
create table jsonresource (jsonresourceid bigint primary key, resourcename varchar(30) unique, endpointname varchar(18), url varchar(512), httpmethod varchar(10));
-- SOAP web services (psdi.iface.webservices): the web-service registry.
create table maxwsregistry (maxwsregistryid bigint primary key, wsname varchar(100) unique, source varchar(30), sourcename varchar(100), servicename varchar(100), extsysname varchar(20), issynchronous smallint default 1, description varchar(100), description_longdescription clob, classname varchar(256), soapversion varchar(10) default 'SOAP11', deployed smallint default 0);
-- REST interface (oslc): routes, actions on object structures, HTTP status of errors, bus resources, restriction of a structure's top records.
create table apiroute (apirouteid bigint primary key, route varchar(50), httpmethod varchar(10), classname varchar(256), app varchar(10), optionname varchar(30));
create table oslcaction (actionname varchar(50) primary key, classname varchar(256));
create table oslcerror (msggroup varchar(20), msgkey varchar(50), httpcode integer);
create table busresource (resourcename varchar(50), parentresource varchar(50), keyproperty varchar(50), classname varchar(256));
alter table maxintobjdetail add column if not exists restrictwhere varchar(4000);
-- File import (psdi.iface.load): the error extract files of file imports (FileLoaderProcess writes a row per file with file extract).
create table if not exists maxinterrorextract (maxinterrorextractid bigint primary key, extractfileid varchar(100), sourcefile varchar(254), ifacename varchar(20), extsysname varchar(20), importedcount integer default 0, processedcount integer default 0, errorcount integer default 0, importdate timestamp, filetoqueue smallint default 0, fileformat varchar(10), changedate timestamp, changeby varchar(30), crontaskowner varchar(100), delimiter varchar(10), textqualifier varchar(10), fileattributes clob);
-- IoT (iotf/devicefeed): IoT organizations, their device types and meter mappings, the historians, the device feed maps.
create table if not exists iotfcfg (iotfcfgid bigint primary key, org varchar(64) unique, apikey varchar(100), authtoken varchar(100), historian varchar(30), active smallint default 1, processor varchar(256));
create table if not exists iotfdevicetypecfg (iotfdevicetypecfgid bigint primary key, org varchar(64), devicetype varchar(64), extsysname varchar(20), ifacename varchar(20), mapper varchar(30), histmapper varchar(30), usewith varchar(20));
create table if not exists iotfdevicemapping (iotfdevicemappingid bigint primary key, org varchar(64), devicetype varchar(64), metername varchar(10), feedmappingprop varchar(100), propaggregation varchar(20), grouplevel varchar(10), histquery varchar(512), rulename varchar(50), instancename varchar(50));
create table if not exists iotfhistorian (iotfhistorianid bigint primary key, historian varchar(30) unique, endpointname varchar(18), processor varchar(256), isdefault smallint default 0, isiothistorian smallint default 0);
create table if not exists devicefeedmapper (devicefeedmapperid bigint primary key, deviceorg varchar(64), devicetype varchar(64), deviceid varchar(100), mapper varchar(30), mappertype varchar(20), active smallint default 1, osname varchar(20));
-- Notifications: object structure events, message templates, the devices persons registered for push.
create table if not exists osevent (eventname varchar(50), intobjectname varchar(20), description varchar(254), primary key (eventname, intobjectname));
create table if not exists msgtemplate (templatename varchar(50) primary key, message clob);
create table if not exists userdevice (userdeviceid bigint primary key, personid varchar(30), deviceid varchar(254), devicetype varchar(20), active smallint default 1);
-- Configuration export (SQLConverter): the tables of the export jobs that no other part of this script defines: object structure applications, queries and actions; OSLC resources; enterprise service details, properties and controls; publish channel controls; processing rules; JSON resource types and maps.
create table if not exists maxintobjapp (maxintobjappid bigint primary key, intobjectname varchar(20), app varchar(10), usewith varchar(20), isdefault smallint default 0);
create table if not exists oslcquery (oslcqueryid bigint primary key, intobjectname varchar(20), querytype varchar(20), queryname varchar(100), description varchar(100));
create table if not exists ososlcaction (ososlcactionid bigint primary key, intobjectname varchar(20), name varchar(50), implementation varchar(20), description varchar(100));
create table if not exists oslcresource (oslcresourceid bigint primary key, intobjectname varchar(20), description varchar(100));
create table if not exists oslcresourcedetail (oslcresourcedetailid bigint primary key, intobjectname varchar(20), propertyname varchar(50), attributename varchar(50));
create table if not exists ososlcmap (ososlcmapid bigint primary key, intobjectname varchar(20), objectname varchar(30), attributename varchar(50), propertyname varchar(50));
create table if not exists maxifaceindetail (maxifaceindetailid bigint primary key, ifacename varchar(20), objectname varchar(30));
create table if not exists maxifacetypeprop (maxifacetypepropid bigint primary key, ifacename varchar(20), propname varchar(50), propvalue varchar(254));
create table if not exists maxifaceincntl (maxifaceincntlid bigint primary key, ifacename varchar(20), ifacecontrol varchar(30));
create table if not exists maxifaceoutcntl (maxifaceoutcntlid bigint primary key, ifacename varchar(20), ifacecontrol varchar(30));
create table if not exists maxifaceproc (maxifaceprocid bigint primary key, ifacename varchar(20), usewith varchar(20), objectname varchar(30), processorder integer, processtype varchar(20), enabled smallint default 1);
create table if not exists maxreplaceproc (maxreplaceprocid bigint primary key, ifacename varchar(20), usewith varchar(20), objectname varchar(30), processorder integer, attributename varchar(50), value varchar(254));
create table if not exists maxtransformproc (maxtransformprocid bigint primary key, ifacename varchar(20), usewith varchar(20), objectname varchar(30), processorder integer, classname varchar(256));
create table if not exists maxproccols (maxproccolsid bigint primary key, ifacename varchar(20), usewith varchar(20), objectname varchar(30), processorder integer, attributename varchar(50));
create table if not exists maxifacecond (maxifacecondid bigint primary key, ifacename varchar(20), usewith varchar(20), objectname varchar(30), processorder integer, condition varchar(30));
create table if not exists maxconddetail (maxconddetailid bigint primary key, ifacename varchar(20), usewith varchar(20), objectname varchar(30), processorder integer, condition varchar(30), attributename varchar(50), value varchar(254));
create table if not exists jsonresourcetype (jsonresourcetypeid bigint primary key, resourcetype varchar(30) unique, description varchar(100));
create table if not exists jsonobjectmap (jsonobjectmapid bigint primary key, resourcename varchar(30), objectname varchar(30), parentobjectname varchar(30), relation varchar(50));
create table if not exists jsonattributemap (jsonattributemapid bigint primary key, resourcename varchar(30), objectname varchar(30), attributename varchar(50), jsonpath varchar(254));
create table if not exists jsonmergeobject (jsonmergeobjectid bigint primary key, resourcename varchar(30), objectname varchar(30));
create table if not exists jsonmergeattribute (jsonmergeattributeid bigint primary key, resourcename varchar(30), objectname varchar(30), attributename varchar(50));
-- Object structures and channel definitions (intobject/invoke/intsrv): columns of the record classes, application links, object authorizations, integration modules (referenced by invoke channels); a unique id for MAXRELATIONSHIP rows, which the reporting-structure fields update.
alter table maxintobject add column if not exists configurable smallint default 1;
alter table maxintobjdetail add column if not exists tablelevel varchar(20);
alter table maxintobjcols add column if not exists intobjfldtype varchar(20);
alter table maxintobjcols add column if not exists changeby varchar(30);
alter table maxintobjcols add column if not exists changedate timestamp;
alter table maxintobjapp add column if not exists primaryobject varchar(30);
alter table maxintobjapp add column if not exists maxcount integer;
alter table maxintobjapp add column if not exists filetype varchar(10);
alter table maxintobjapp add column if not exists endpointname varchar(18);
alter table maxintobjapp add column if not exists userdefined smallint default 1;
alter table maxintobjapp add column if not exists changeby varchar(30);
alter table maxintobjapp add column if not exists changedate timestamp;
alter table maxifaceinvoke add column if not exists userdefined smallint default 1;
alter table maxifaceinvoke add column if not exists changeby varchar(30);
alter table maxifaceinvoke add column if not exists changedate timestamp;
alter table maxifaceinvoke add column if not exists reqxmldata clob;
alter table maxifaceinvoke add column if not exists respxmldata clob;
alter table maxifaceindetail add column if not exists intobjectname varchar(20);
create table if not exists maxobjectappauth (maxobjectappauthid bigint primary key, objectname varchar(30), authapp varchar(10));
create table if not exists maxim (maximid bigint primary key, imname varchar(30), maxchannelname varchar(20));
alter table maxrelationship add column if not exists maxrelationshipid bigint generated by default as identity;
-- Scheduled export: the delta stamp of each export.
create table exportdatats (exportdatatsid bigint primary key, exportid varchar(100), exportts bigint);
alter table maxproccols add column if not exists fieldname varchar(50);
-- REST servlet: licence keys that the object of a structure node needs (comma separated); the application and saved query of a structure's query record.
alter table maxintobjdetail add column if not exists licensekeys varchar(254);
alter table oslcquery add column if not exists app varchar(10);
alter table oslcquery add column if not exists clausename varchar(100);
