-- The integration framework's service, its users and a sample configuration: an external system
-- EXTSYS1 and the object structure MXASSET (ASSET with its ASSETMETER rows) with enterprise services.
insert into maxservice (servicename, classname, active) values ('MIC', 'psdi.iface.mic.EntMicService', 1);
insert into maxuser (maxuserid, loginid, userid, personid, password, status) values (2, 'mxintadm', 'MXINTADM', 'MXINTADM', 'mxintadm', 'ACTIVE');
insert into maxvars (varname, varvalue) values ('MXSYSID', 'MXSYS');
insert into maxpropvalue (propname, propvalue) values ('mxe.int.dfltuser', 'mxintadm');
insert into maxpropvalue (propname, propvalue) values ('mxe.int.xmlnamespace', 'urn:integration');
insert into maxextsystem (maxextsystemid, extsysname, description, enabled) values (1, 'EXTSYS1', 'Sample external system', 1);
insert into maxintobject (maxintobjectid, intobjectname, description, usewith) values (1, 'MXASSET', 'Assets with their meters', 'INTEGRATION');
insert into maxintobjdetail (maxintobjdetailid, intobjectname, objectname, objectid, parentobjid, parentobjname, relation, hierarchypath, objectorder, processorder) values (1, 'MXASSET', 'ASSET', 1, null, null, null, 'ASSET', 1, 1);
insert into maxintobjdetail (maxintobjdetailid, intobjectname, objectname, objectid, parentobjid, parentobjname, relation, hierarchypath, objectorder, processorder) values (2, 'MXASSET', 'ASSETMETER', 2, 1, 'ASSET', 'ASSETMETER', 'ASSET/ASSETMETER', 1, 2);
insert into maxifacein (maxifaceinid, ifacename, description, intobjectname, messagetype) values (1, 'MXASSETInterface', 'Sync assets', 'MXASSET', 'Sync');
insert into maxifacein (maxifaceinid, ifacename, description, intobjectname, messagetype) values (2, 'MXASSETCreate', 'Create assets', 'MXASSET', 'Create');
insert into maxifacein (maxifaceinid, ifacename, description, intobjectname, messagetype) values (3, 'MXASSETQuery', 'Query assets', 'MXASSET', 'Query');
insert into maxifacein (maxifaceinid, ifacename, description, intobjectname, messagetype) values (4, 'MXASSETDelete', 'Delete assets', 'MXASSET', 'Delete');
insert into maxextifacein (maxextifaceinid, extsysname, ifacename, enabled) values (1, 'EXTSYS1', 'MXASSETInterface', 1);
insert into maxextifacein (maxextifaceinid, extsysname, ifacename, enabled) values (2, 'EXTSYS1', 'MXASSETCreate', 1);
insert into maxextifacein (maxextifaceinid, extsysname, ifacename, enabled) values (3, 'EXTSYS1', 'MXASSETQuery', 1);
insert into maxextifacein (maxextifaceinid, extsysname, ifacename, enabled) values (4, 'EXTSYS1', 'MXASSETDelete', 1);
-- Publish channels (issue 7): the channel MXASSETPublish over MXASSET for EXTSYS1 (listener off until enabled),
-- the record classes of MAXIFACEOUT and OMP, and the launch-in-context service.
insert into maxobject (objectname, classname, entityname, persistent) values ('MAXIFACEOUT', 'psdi.iface.app.publish.MaxIfaceOutSet', 'MAXIFACEOUT', 1);
insert into maxobject (objectname, classname, entityname, persistent) values ('OMP', 'psdi.iface.app.omp.OmpSet', 'OMP', 1);
insert into maxservice (servicename, classname, active) values ('OMP', 'psdi.iface.omp.OmpService', 1);
insert into maxifaceout (maxifaceoutid, ifacename, description, intobjectname, messagetype) values (1, 'MXASSETPublish', 'Publish assets', 'MXASSET', 'Publish');
insert into maxextifaceout (maxextifaceoutid, extsysname, ifacename, enabled, endpointname) values (1, 'EXTSYS1', 'MXASSETPublish', 1, 'MXXMLFILE');
-- End points (issue 5): the handlers, an end point per handler (URL, HOST/PORTNO, USERNAME, PASSWORD are
-- set by a run or test to point at this machine; file end points write under the integration global folder),
-- the end point test object and the invoke channel MXASSETInvoke (MXASSET out, reply into MXASSET).
insert into maxhandler (maxhandlerid, handlername, handlerclass) values (1, 'HTTP', 'psdi.iface.router.HTTPHandler');
insert into maxhandler (maxhandlerid, handlername, handlerclass) values (2, 'XMLFILE', 'psdi.iface.router.XMLFileHandler');
insert into maxhandler (maxhandlerid, handlername, handlerclass) values (3, 'FLATFILE', 'psdi.iface.router.FlatFileHandler');
insert into maxhandler (maxhandlerid, handlername, handlerclass) values (4, 'SSH', 'psdi.iface.router.SSHHandler');
insert into maxhandler (maxhandlerid, handlername, handlerclass) values (5, 'TWILIOSMS', 'psdi.iface.router.TwilioHandler');
insert into maxendpoint (maxendpointid, endpointname, handlername, description) values (1, 'MXHTTP', 'HTTP', 'HTTP end point');
insert into maxendpoint (maxendpointid, endpointname, handlername, description) values (2, 'MXXMLFILE', 'XMLFILE', 'XML files in the integration global folder');
insert into maxendpoint (maxendpointid, endpointname, handlername, description) values (3, 'MXFLATFILE', 'FLATFILE', 'Flat files in the integration global folder');
insert into maxendpoint (maxendpointid, endpointname, handlername, description) values (4, 'MXSSH', 'SSH', 'Command on an SSH host');
insert into maxendpoint (maxendpointid, endpointname, handlername, description) values (5, 'TWILIOSMS', 'TWILIOSMS', 'SMS gateway');
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (1, 'MXHTTP', 'URL', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (2, 'MXHTTP', 'HTTPMETHOD', 'POST');
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (3, 'MXHTTP', 'HEADERS', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (4, 'MXHTTP', 'USERNAME', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (5, 'MXHTTP', 'PASSWORD', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (6, 'MXXMLFILE', 'FILEDIR', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (7, 'MXFLATFILE', 'FILEDIR', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (8, 'MXFLATFILE', 'DELIMITER', ',');
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (9, 'MXFLATFILE', 'TEXTQUALIFIER', '"');
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (10, 'MXSSH', 'HOST', 'localhost');
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (11, 'MXSSH', 'PORTNO', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (12, 'MXSSH', 'USERNAME', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (13, 'MXSSH', 'PASSWORD', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (14, 'MXSSH', 'CONNTIMEOUT', '10');
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (15, 'MXSSH', 'CMDTIMEOUT', '30');
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (16, 'TWILIOSMS', 'URL', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (17, 'TWILIOSMS', 'USERNAME', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (18, 'TWILIOSMS', 'PASSWORD', null);
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (19, 'TWILIOSMS', 'FROM', null);
insert into maxobject (objectname, classname, entityname, persistent) values ('MAXENDPOINTTEST', 'psdi.iface.app.endpoint.MaxEndPointTestSet', null, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('MAXENDPOINTTEST', 'TESTDATA', 'CLOB', 0, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('MAXENDPOINTTEST', 'RESPONSE', 'CLOB', 0, 0);
insert into maxrelationship (name, parent, child, whereclause, cardinality) values ('MAXENDPOINTTEST', 'MAXENDPOINT', 'MAXENDPOINTTEST', '1=1', 'UNIQUE');
insert into maxifaceinvoke (maxifaceinvokeid, ifacename, description, intobjectname, replyintobjname, endpointname, messagetype, processresponse) values (1, 'MXASSETInvoke', 'Sends an asset, writes the reply into it', 'MXASSET', 'MXASSET', 'MXHTTP', 'Invoke', 1);
-- Queues (area C): sequential outbound sqout, sequential inbound sqin, continuous inbound cqin (failed messages go to
-- its error queue cqinerr), the notification queue notf, all on connection factory intcf; EXTSYS1's queues; error statuses.
insert into maxqueue (maxqueueid, queuename, isinbound, issequential, qconfactjndiname, maxtrycount, errorqueue) values (1, 'jms/maximo/int/queues/sqout', 0, 1, 'jms/maximo/int/cf/intcf', 1, null);
insert into maxqueue (maxqueueid, queuename, isinbound, issequential, qconfactjndiname, maxtrycount, errorqueue) values (2, 'jms/maximo/int/queues/sqin', 1, 1, 'jms/maximo/int/cf/intcf', 1, null);
insert into maxqueue (maxqueueid, queuename, isinbound, issequential, qconfactjndiname, maxtrycount, errorqueue) values (3, 'jms/maximo/int/queues/cqin', 1, 0, 'jms/maximo/int/cf/intcf', 3, 'jms/maximo/int/queues/cqinerr');
insert into maxqueue (maxqueueid, queuename, isinbound, issequential, qconfactjndiname, maxtrycount, errorqueue) values (4, 'jms/maximo/int/queues/cqinerr', 1, 0, 'jms/maximo/int/cf/intcf', 1, null);
insert into maxqueue (maxqueueid, queuename, isinbound, issequential, qconfactjndiname, maxtrycount, errorqueue) values (5, 'jms/maximo/int/queues/notf', 0, 0, 'jms/maximo/int/cf/intcf', 1, null);
update maxextsystem set outseqqueuename = 'jms/maximo/int/queues/sqout', inseqqueuename = 'jms/maximo/int/queues/sqin', incontqueuename = 'jms/maximo/int/queues/cqin' where extsysname = 'EXTSYS1';
insert into synonymdomain (domainid, maxvalue, value, defaults, description) values ('INTERRORSTATUS', 'HOLD', 'HOLD', 1, 'Held until corrected or handled');
insert into synonymdomain (domainid, maxvalue, value, defaults, description) values ('INTERRORSTATUS', 'EXTRACT', 'EXTRACT', 1, 'Kept for a file extract');
-- JSON maps (area F, fdmbo): map record/field classes and relationships, in-memory lookup lists (TABLECOLUMN shared with the object-structure detail fields, hence merge), inbound map MXASSETJSON: {"assetId","site","desc"} to ASSET ASSETNUM, SITEID, DESCRIPTION.
merge into maxobject (objectname, classname, entityname, persistent) key (objectname) values ('TABLECOLUMN', null, null, 0);
merge into maxattribute (objectname, attributename, maxtype, length, persistent) key (objectname, attributename) values ('TABLECOLUMN', 'OBJECTID', 'ALN', 30, 0), ('TABLECOLUMN', 'TBNAME', 'ALN', 30, 0), ('TABLECOLUMN', 'HIERARCHYPATH', 'ALN', 500, 0);
insert into maxobject (objectname, classname, entityname, persistent) values ('JSONMAPDETAIL', 'com.ibm.tivoli.maximo.fdmbo.map.app.JSONMappingDetailSet', 'JSONMAPDETAIL', 1);
insert into maxobject (objectname, classname, entityname, persistent) values ('JSONMAPPINGOBJECTS', 'com.ibm.tivoli.maximo.fdmbo.map.app.MappingObjectsNPSet', null, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('JSONMAPPINGOBJECTS', 'PROPERTYNAME', 'ALN', 4000, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values ('JSONMAPPROPS', 'PROPERTYNAME', 'ALN', 4000, 1, 'com.ibm.tivoli.maximo.fdmbo.map.app.FldJSONPropertyName');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values ('JSONMAPDETAIL', 'PARENTOBJNAME', 'ALN', 30, 0, 'com.ibm.tivoli.maximo.fdmbo.map.app.FldJSONParentObjName');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values ('JSONMAPDETAIL', 'PARENTPATH', 'ALN', 500, 0, 'com.ibm.tivoli.maximo.fdmbo.map.app.FldJSONParentObjectPath');
insert into maxrelationship (name, parent, child, whereclause) values ('JSONMAPDETAIL', 'JSONMAPPING', 'JSONMAPDETAIL', 'mapname = :mapname');
insert into maxrelationship (name, parent, child, whereclause) values ('JSONMAPPROPS', 'JSONMAPDETAIL', 'JSONMAPPROPS', 'mapname = :mapname and objectid = :objectid and processorder = :processorder');
insert into jsonmapping (jsonmappingid, mapname, intobjectname, objectname, direction, jsondata) values (1, 'MXASSETJSON', 'MXASSET', 'ASSET', 'Inbound', '{"assetId":"A1","site":"S1","desc":"Pump"}');
insert into jsonmapdetail (jsonmapdetailid, mapname, intobjectname, objectname, hierarchypath, relproppath, relpropname, objectid, processorder, isarray) values (1, 'MXASSETJSON', 'MXASSET', 'ASSET', 'ASSET', '$', '$', 1, 1, 0);
insert into jsonmapprops (jsonmappropsid, mapname, objectid, processorder, attributename, propertyname) values (1, 'MXASSETJSON', 1, 1, 'ASSETNUM', '$.assetId');
insert into jsonmapprops (jsonmappropsid, mapname, objectid, processorder, attributename, propertyname) values (2, 'MXASSETJSON', 1, 1, 'SITEID', '$.site');
insert into jsonmapprops (jsonmappropsid, mapname, objectid, processorder, attributename, propertyname) values (3, 'MXASSETJSON', 1, 1, 'DESCRIPTION', '$.desc');
-- SOAP web services (area D): the registry's record classes, deployment into the JAX-WS container, and a registered
-- (not yet deployed) web service of each source: enterprise service MXASSETInterface from EXTSYS1, object structure MXASSET, standard service MIC.
insert into maxobject (objectname, classname, entityname, persistent) values ('MAXWSREGISTRY', 'psdi.iface.app.wsregistry.MaxWSRegistrySet', 'MAXWSREGISTRY', 1);
insert into maxpropvalue (propname, propvalue) values ('mxe.int.containerdeploy', '1');
insert into maxwsregistry (maxwsregistryid, wsname, source, sourcename, servicename, extsysname, issynchronous, description, classname, soapversion, deployed) values (1, 'EXTSYS1_MXASSETInterface', 'Enterprise Service', 'EXTSYS1_MXASSETInterface', 'MXASSETInterface', 'EXTSYS1', 1, 'Sync assets from EXTSYS1', 'psdi.iface.webservices.ESWebServiceProxy', 'SOAP11', 0);
insert into maxwsregistry (maxwsregistryid, wsname, source, sourcename, servicename, extsysname, issynchronous, description, classname, soapversion, deployed) values (2, 'MXASSET', 'Object Structure Service', 'MXASSET', 'MXASSET', null, 1, 'Assets with their meters', 'psdi.iface.webservices.OSWebServiceProxy', 'SOAP11', 0);
insert into maxwsregistry (maxwsregistryid, wsname, source, sourcename, servicename, extsysname, issynchronous, description, classname, soapversion, deployed) values (3, 'MIC', 'Standard Service', 'MIC', 'MIC', null, 1, 'Integration service', 'psdi.iface.webservices.ActionWebServiceProxy', 'SOAP11', 0);
-- queue consumers (cron tasks) and the notification system
insert into crontaskdef (crontaskname, classname) values ('JMSQSEQCONSUMER', 'psdi.iface.jms.JMSQueueCronTask');
insert into crontaskinstance (crontaskinstanceid, crontaskname, instancename, schedule, active, runasuserid) values (1, 'JMSQSEQCONSUMER', 'SEQQIN', '5s', 1, 'mxintadm');
insert into crontaskinstance (crontaskinstanceid, crontaskname, instancename, schedule, active, runasuserid) values (2, 'JMSQSEQCONSUMER', 'SEQQOUT', '5s', 1, 'mxintadm');
insert into crontaskparam (crontaskname, instancename, parameter, value) values ('JMSQSEQCONSUMER', 'SEQQIN', 'QUEUENAME', 'jms/maximo/int/queues/sqin');
insert into crontaskparam (crontaskname, instancename, parameter, value) values ('JMSQSEQCONSUMER', 'SEQQIN', 'MESSAGEPROCESSOR', 'psdi.iface.jms.QueueToMaximoProcessor');
insert into crontaskparam (crontaskname, instancename, parameter, value) values ('JMSQSEQCONSUMER', 'SEQQOUT', 'QUEUENAME', 'jms/maximo/int/queues/sqout');
insert into crontaskparam (crontaskname, instancename, parameter, value) values ('JMSQSEQCONSUMER', 'SEQQOUT', 'MESSAGEPROCESSOR', 'psdi.iface.jms.QueueToDestManagerProcessor');
insert into maxextsystem (maxextsystemid, extsysname, description, enabled, outseqqueuename) values (2, 'NOTIFICATION', 'Notifications', 1, 'jms/maximo/int/queues/notf');
insert into maxrelationship (name, parent, child, whereclause, cardinality) values ('MAXINTERRORMSG', 'MAXINTERROR', 'MAXINTERRORMSG', 'messageid = :messageid', 'MULTIPLE');
insert into maxrelationship (name, parent, child, whereclause, cardinality) values ('MAXINTMSGTRKDTL', 'MAXINTMSGTRK', 'MAXINTMSGTRKDTL', 'maxintmsgtrkid = :maxintmsgtrkid', 'MULTIPLE');
-- SOAP web services (area D): the use-with value of the object structures that the registry offers as web services.
insert into synonymdomain (domainid, maxvalue, value, defaults, description) values ('INTUSEWITH', 'INTEGRATION', 'INTEGRATION', 1, 'Integration');
-- REST interface (area F, oslc): the routes, the actions on structures, the HTTP status of errors, the JMS queue bus
-- resources, the INTUSEWITH values, the structure MXAPIASSET served over REST (usewith OSLC) and the REST messages.
insert into apiroute (apirouteid, route, httpmethod, classname) values (1, 'os', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.OSResourceRouteHandler');
insert into apiroute (apirouteid, route, httpmethod, classname) values (2, 'os', 'POST', 'com.ibm.tivoli.maximo.oslc.provider.OSResourceRouteHandler');
insert into apiroute (apirouteid, route, httpmethod, classname) values (3, 'bus', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.bus.BusRouteHandler');
insert into apiroute (apirouteid, route, httpmethod, classname) values (4, 'error', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.ErrorRouteHandler');
insert into apiroute (apirouteid, route, httpmethod, classname) values (5, 'messagehub', 'GET', 'psdi.iface.jms.BrowseMessageHubRouteHandler');
insert into oslcaction (actionname, classname) values ('genreport', 'com.ibm.tivoli.maximo.oslc.provider.action.GenReportActionHandler');
insert into oslcaction (actionname, classname) values ('importfile', 'com.ibm.tivoli.maximo.oslc.provider.action.ImportFileActionHandler');
insert into oslcerror (msggroup, msgkey, httpcode) values ('access', null, 401);
insert into oslcerror (msggroup, msgkey, httpcode) values ('access', 'notauthorized', 403);
insert into oslcerror (msggroup, msgkey, httpcode) values ('system', 'unknownobject', 404);
insert into oslcerror (msggroup, msgkey, httpcode) values ('oslc', 'invaliduricontext', 404);
insert into oslcerror (msggroup, msgkey, httpcode) values ('oslc', 'resourcenotfound', 404);
insert into oslcerror (msggroup, msgkey, httpcode) values ('oslc', 'invalidreport', 404);
insert into oslcerror (msggroup, msgkey, httpcode) values ('oslc', 'opdelnotallowed', 405);
insert into oslcerror (msggroup, msgkey, httpcode) values ('rest', 'notacceptable', 406);
insert into oslcerror (msggroup, msgkey, httpcode) values ('oslc', 'txconflict', 409);
insert into oslcerror (msggroup, msgkey, httpcode) values ('oslc', 'unsupportedtype', 415);
insert into oslcerror (msggroup, msgkey, httpcode) values ('oslc', 'notlicense', 403);
insert into oslcerror (msggroup, msgkey, httpcode) values ('oslc', 'invalidcsrftoken', 403);
insert into busresource (resourcename, parentresource, keyproperty, classname) values ('jmsqueue', null, 'queueName', null);
insert into busresource (resourcename, parentresource, keyproperty, classname) values ('messages', 'jmsqueue', null, 'com.ibm.tivoli.maximo.oslc.provider.bus.BrowseJMSQueueResourceHandler');
insert into busresource (resourcename, parentresource, keyproperty, classname) values ('testReadMessage', 'jmsqueue', null, 'com.ibm.tivoli.maximo.oslc.provider.bus.PingJMSQueueResourceHandler');
insert into busresource (resourcename, parentresource, keyproperty, classname) values ('testWriteMessage', 'jmsqueue', null, 'com.ibm.tivoli.maximo.oslc.provider.bus.PingJMSQueueResourceHandler');
insert into busresource (resourcename, parentresource, keyproperty, classname) values ('browseMessages', 'jmsqueue', null, 'com.ibm.tivoli.maximo.oslc.provider.bus.PingJMSQueueResourceHandler');
insert into busresource (resourcename, parentresource, keyproperty, classname) values ('testProviderConnection', 'jmsqueue', null, 'com.ibm.tivoli.maximo.oslc.provider.bus.PingJMSQueueResourceHandler');
insert into synonymdomain (domainid, maxvalue, value, defaults, description) values ('INTUSEWITH', 'INTEGRATION', 'INTEGRATION', 1, 'Integration');
insert into synonymdomain (domainid, maxvalue, value, defaults, description) values ('INTUSEWITH', 'OSLC', 'OSLC', 1, 'REST interface');
insert into synonymdomain (domainid, maxvalue, value, defaults, description) values ('INTUSEWITH', 'REPORTING', 'REPORTING', 1, 'Reporting');
insert into maxintobject (maxintobjectid, intobjectname, description, usewith) values (901, 'MXAPIASSET', 'Assets with their meters over REST', 'OSLC');
insert into maxintobjdetail (maxintobjdetailid, intobjectname, objectname, objectid, parentobjid, parentobjname, relation, hierarchypath, objectorder, processorder) values (901, 'MXAPIASSET', 'ASSET', 1, null, null, null, 'ASSET', 1, 1);
insert into maxintobjdetail (maxintobjdetailid, intobjectname, objectname, objectid, parentobjid, parentobjname, relation, hierarchypath, objectorder, processorder) values (902, 'MXAPIASSET', 'ASSETMETER', 2, 1, 'ASSET', 'ASSETMETER', 'ASSET/ASSETMETER', 1, 2);
insert into maxmessages (msggroup, msgkey, value, msgid) values ('oslc', 'invaliduricontext', 'The resource path {0} names no route.', 'OSLC0001E');
insert into maxmessages (msggroup, msgkey, value, msgid) values ('oslc', 'resourcenotfound', 'The resource {0} was not found.', 'OSLC0002E');
insert into maxmessages (msggroup, msgkey, value, msgid) values ('oslc', 'invalidaction', 'The action or method {0} is not available here.', 'OSLC0003E');
insert into maxmessages (msggroup, msgkey, value, msgid) values ('oslc', 'opdelnotallowed', 'A collection cannot be deleted.', 'OSLC0004E');
insert into maxmessages (msggroup, msgkey, value, msgid) values ('oslc', 'invalidcsrftoken', 'The request carries no valid CSRF token.', 'OSLC0005E');
insert into maxmessages (msggroup, msgkey, value, msgid) values ('rest', 'notacceptable', 'The asked format is not supported; supported types: {0}.', 'OSLC0006E');
-- File import (area C, psdi.iface.load; issue 8): the record classes of MAXEXTIFACEIN and of the import options MAXIFACELOAD (in memory, reached from an
-- enterprise service of an external system), extract part size, MXASSET importable from flat files.
merge into maxobject (objectname, classname, entityname, persistent) key (objectname) values ('MAXEXTIFACEIN', 'psdi.iface.app.extsystem.MaxExtIfaceInSet', 'MAXEXTIFACEIN', 1);
merge into maxobject (objectname, classname, entityname, persistent) key (objectname) values ('MAXIFACELOAD', 'psdi.iface.app.common.MaxIfaceLoadSet', null, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent, defaultvalue) values ('MAXIFACELOAD', 'FILENAME', 'ALN', 254, 0, null), ('MAXIFACELOAD', 'FILETYPE', 'ALN', 10, 0, null), ('MAXIFACELOAD', 'DELIMITER', 'ALN', 10, 0, ','), ('MAXIFACELOAD', 'TEXTQUALIFIER', 'ALN', 10, 0, '"'), ('MAXIFACELOAD', 'ISPREVIEW', 'YORN', 0, 0, '0'), ('MAXIFACELOAD', 'ISFILEEXTRACT', 'YORN', 0, 0, '0'), ('MAXIFACELOAD', 'INTOBJECTNAME', 'ALN', 20, 0, null), ('MAXIFACELOAD', 'ACTION', 'ALN', 20, 0, null), ('MAXIFACELOAD', 'MAXCOUNT', 'INTEGER', 0, 0, null), ('MAXIFACELOAD', 'TOTALDOC', 'INTEGER', 0, 0, null), ('MAXIFACELOAD', 'VALIDDOC', 'INTEGER', 0, 0, null), ('MAXIFACELOAD', 'INVALIDDOC', 'INTEGER', 0, 0, null), ('MAXIFACELOAD', 'WARNINGMSG', 'CLOB', 0, 0, null);
merge into maxrelationship (name, parent, child, whereclause, cardinality) key (parent, name) values ('MAXEXTIFACEIN', 'MAXEXTSYSTEM', 'MAXEXTIFACEIN', 'extsysname = :extsysname', 'MULTIPLE');
merge into maxrelationship (name, parent, child, whereclause, cardinality) key (parent, name) values ('MAXIFACELOAD', 'MAXEXTIFACEIN', 'MAXIFACELOAD', '1=1', 'UNIQUE');
merge into maxpropvalue (propname, propvalue) key (propname) values ('mxe.int.maxextractdocs', '100');
update maxintobject set flatsupported = 1 where intobjectname = 'MXASSET';
-- IoT (issue 15, area F iotf/devicefeed): service IOTF and its messages; end points of the IoT platform (mxe.int.iotfep), the historian database and the AMOC services on this machine (a run or test sets the port); historians; organizations IOTORG1 (type PUMP: asset meter RUNHOURS fed by runhours) and ATT_AMOC (meter TEMP fed by temperature); the historian rule; the AMOC alerts cron (inactive); a device feed map.
insert into maxservice (servicename, classname, active) values ('IOTF', 'com.ibm.tivoli.maximo.iotf.IoTFService', 1);
insert into maxpropvalue (propname, propvalue) values ('mxe.int.iotfep', 'IOTPLATFORM');
insert into maxmessages (msggroup, msgkey, value, msgid) values ('iotf', 'noep', 'No end point of the IoT platform is set (property mxe.int.iotfep).', 'IOTF0001E'), ('iotf', 'invalidresponse', 'The service replied with status {0}: {1}', 'IOTF0002E'), ('iotf', 'missingresource', 'The JSON resource {0} does not exist.', 'IOTF0003E'), ('iotf', 'devicemappingexists', 'Meter mappings exist for the organization; the historian cannot be changed.', 'IOTF0004E'), ('iotf', 'missingurl', 'The URL is missing.', 'IOTF0005E'), ('iotf', 'missingusername', 'The user name is missing.', 'IOTF0006E'), ('iotf', 'missingpassword', 'The password is missing.', 'IOTF0007E'), ('iotf', 'invalidbacketsize', 'The bucket size {0} is not MONTH, WEEK or DAY.', 'IOTF0008E'), ('iotf', 'missigdbname', 'The database name is missing.', 'IOTF0009E'), ('iotf', 'deletedevicetype', 'Meters use the device type; it cannot be deleted.', 'IOTF0010E'), ('iotf', 'deleteorgleavetype', 'Meters use device types of the organization; it cannot be deleted.', 'IOTF0011E'), ('iotf', 'deleteremovetype', 'Meters use device types of the organization; remove them from the meters first.', 'IOTF0012E');
insert into maxhandler (maxhandlerid, handlername, handlerclass) values (1501, 'IOTCLOUDANT', 'com.ibm.tivoli.maximo.iotf.IoTCloudantHTTPHandler');
insert into maxendpoint (maxendpointid, endpointname, handlername, description) values (1501, 'IOTPLATFORM', 'HTTP', 'IoT platform API'), (1502, 'CLOUDANT', 'IOTCLOUDANT', 'Historian database of device data'), (1503, 'AMOC_ALERTS', 'HTTP', 'AMOC alerts of a device'), (1504, 'ATT_AMOC', 'HTTP', 'AMOC telemetry');
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (1501, 'IOTPLATFORM', 'URL', 'http://localhost:8088/iot/ctx:iotforg/api'), (1502, 'CLOUDANT', 'URL', 'http://localhost:8088/cloudant'), (1503, 'CLOUDANT', 'USERNAME', 'iotuser'), (1504, 'CLOUDANT', 'PASSWORD', 'iotpass'), (1505, 'CLOUDANT', 'DATABASENAME', 'maximo'), (1506, 'CLOUDANT', 'BUCKETSIZE', 'MONTH'), (1507, 'AMOC_ALERTS', 'URL', 'http://localhost:8088/amoc/assets/attr:-owner-$deviceid/alerts?limit=100&since=ctx:ts'), (1508, 'AMOC_ALERTS', 'HEADERS', 'Content-Type:application/json'), (1509, 'AMOC_ALERTS', 'HTTPMETHOD', 'POST'), (1510, 'ATT_AMOC', 'URL', 'http://localhost:8088/amoc'), (1511, 'ATT_AMOC', 'HEADERS', 'Accept:application/json'), (1512, 'ATT_AMOC', 'HTTPMETHOD', 'POST');
insert into jsonresource (jsonresourceid, resourcename, endpointname, url, httpmethod) values (1501, 'ATT_AMOC', 'ATT_AMOC', 'http://localhost:8088/amoc/telemetry/search', 'POST');
insert into iotfhistorian (iotfhistorianid, historian, endpointname, processor, isdefault, isiothistorian) values (1501, 'CLOUDANT', 'CLOUDANT', null, 1, 1), (1502, 'ATT_AMOC', 'ATT_AMOC', 'com.ibm.tivoli.maximo.iotf.AMOCProcessor', 0, 1);
insert into iotfcfg (iotfcfgid, org, apikey, authtoken, historian, active, processor) values (1501, 'IOTORG1', 'key1', 'token1', 'CLOUDANT', 1, null), (1502, 'ATT_AMOC', 'amockey', 'amoctoken', 'ATT_AMOC', 1, null);
insert into iotfdevicetypecfg (iotfdevicetypecfgid, org, devicetype, extsysname, ifacename, mapper, histmapper, usewith) values (1501, 'IOTORG1', 'PUMP', 'EXTSYS1', 'MXASSETInterface', null, null, 'ASSETS'), (1502, 'ATT_AMOC', 'AMOCDEVICE', 'EXTSYS1', 'MXASSETInterface', null, null, 'ASSETS');
insert into iotfdevicemapping (iotfdevicemappingid, org, devicetype, metername, feedmappingprop, propaggregation, grouplevel, histquery, rulename, instancename) values (1501, 'IOTORG1', 'PUMP', 'RUNHOURS', 'runhours', 'max', '5', null, null, null), (1502, 'ATT_AMOC', 'AMOCDEVICE', 'TEMP', 'temperature', null, null, null, null, null);
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values ('IOTFCFG', 'HISTORIAN', 'ALN', 30, 1, 'com.ibm.tivoli.maximo.iotf.FldHistorian');
insert into crontaskdef (crontaskname, classname) values ('AMOCALERTS', 'com.ibm.tivoli.maximo.iotf.AMOCAlertsCronTask');
insert into crontaskinstance (crontaskinstanceid, crontaskname, instancename, schedule, active, runasuserid) values (1501, 'AMOCALERTS', 'AMOCALERTS01', '1h', 0, 'mxintadm');
insert into crontaskparam (crontaskname, instancename, parameter, value) values ('AMOCALERTS', 'AMOCALERTS01', 'ASSETS_TO_PROCESS_CONDITION', null), ('AMOCALERTS', 'AMOCALERTS01', 'AMOC_ATTRIBUTE_TO_METERNAME', 'temperature=TEMP');
insert into devicefeedmapper (devicefeedmapperid, deviceorg, devicetype, deviceid, mapper, mappertype, active, osname) values (1501, 'IOTORG1', 'PUMP', null, 'MXASSETJSON', 'JSON', 1, 'MXASSET');
-- Message reprocessing, tracking and interface tables (issue 12, area A): record classes of the error, error-extract and tracking tables (DELETEFLAG holds 0/1/2, so a number); the interface tables of an external system (non-persistent list MAXIFACETBDATA).
insert into maxobject (objectname, classname, entityname, persistent) values ('MAXINTERROR', 'psdi.iface.app.interror.MaxIntErrorSet', 'MAXINTERROR', 1);
insert into maxobject (objectname, classname, entityname, persistent) values ('MAXINTERRORMSG', 'psdi.iface.app.interror.MaxIntErrorMsgSet', 'MAXINTERRORMSG', 1);
insert into maxobject (objectname, classname, entityname, persistent) values ('MAXINTERROREXTRACT', 'psdi.iface.app.interror.MaxIntErrorExtractSet', 'MAXINTERROREXTRACT', 1);
insert into maxobject (objectname, classname, entityname, persistent) values ('MAXINTMSGTRK', 'psdi.iface.app.intmsgtrk.MaxIntMsgTrkSet', 'MAXINTMSGTRK', 1);
insert into maxobject (objectname, classname, entityname, persistent) values ('MAXIFACETBDATA', 'psdi.iface.app.extsystem.MaxIfaceTbDataSet', null, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('MAXINTERROR', 'DELETEFLAG', 'INTEGER', 0, 1);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('MAXIFACETBDATA', 'IFACENAME', 'ALN', 20, 0), ('MAXIFACETBDATA', 'IFACETBNAME', 'ALN', 30, 0), ('MAXIFACETBDATA', 'INTOBJECTNAME', 'ALN', 20, 0), ('MAXIFACETBDATA', 'ENDPOINTNAME', 'ALN', 18, 0);
insert into maxrelationship (name, parent, child, whereclause, cardinality) values ('MAXIFACETBDATA', 'MAXEXTSYSTEM', 'MAXIFACETBDATA', '1=1', 'MULTIPLE');
-- Notifications (area C, notification): the notification options, an event of MXASSET, the Android push end point (URL set by a run or test), a device of MAXADMIN.
insert into synonymdomain (domainid, maxvalue, value, defaults, description) values ('NOTFTYPE', 'EMAIL', 'EMAIL', 1, 'E-mail'), ('NOTFTYPE', 'SMS', 'SMS', 1, 'Text message'), ('NOTFTYPE', 'PUSHNOTIFICATION', 'PUSHNOTIFICATION', 1, 'Push notification'), ('NOTFTYPE', 'SILENT', 'SILENT', 1, 'No message');
insert into osevent (eventname, intobjectname, description) values ('MXASSETCHANGE', 'MXASSET', 'An asset has changed');
insert into maxendpoint (maxendpointid, endpointname, handlername, description) values (601, 'ANDROIDPUSH', 'HTTP', 'Push service for Android devices');
insert into maxendpointdtl (maxendpointdtlid, endpointname, property, value) values (601, 'ANDROIDPUSH', 'URL', null), (602, 'ANDROIDPUSH', 'HTTPMETHOD', 'POST'), (603, 'ANDROIDPUSH', 'HEADERS', 'Content-Type:application/json');
insert into userdevice (userdeviceid, personid, deviceid, devicetype, active) values (1, 'MAXADMIN', 'DEVICE1', 'Android', 1);
