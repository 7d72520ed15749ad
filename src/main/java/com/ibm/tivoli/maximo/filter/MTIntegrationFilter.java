/*
 * Servlet filter that, when multi-tenancy is enabled, works out the caller's login id and tenant
 * code from the request, installs a tenant user context for the rest of the chain, and removes it
 * afterwards. setTenantContext builds the UserInfo and sets the tenant code. doFilter chooses
 * where the credentials come from: the container principal under app-server security, otherwise
 * the MAXAUTH header, then the _lid/_lpwd parameters. A request carrying only an apikey header
 * passes on without a tenant context.
 */
package com.ibm.tivoli.maximo.filter;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import psdi.iface.util.SecurityUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.websession.WebAppEnv;

public class MTIntegrationFilter implements Filter {

	@Override
	public void destroy() {
	}

	/**
	 * loginidTenant[0] is the login id and [1] the tenant code; the password is not used under
	 * app-server security.
	 */
	private void setTenantContext(String[] loginidTenant, String password) throws MXException {
		UserInfo userInfo = null;
		if (WebAppEnv.useAppServerSecurity()) {
			userInfo = SecurityUtil.getNewUserInfo(loginidTenant);
		} else {
			userInfo = SecurityUtil.getNewUserInfo(loginidTenant, password);
		}

		SecurityUtil.setTenantUserInfo(userInfo);

		SecurityUtil.setTenantCodeContext(loginidTenant[1]);
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain fChain) throws IOException, ServletException {
		// Without multi-tenancy the request passes straight through, with no tenant context and no
		// login check.
		if (!MXServer.isMTEnabled()) {
			fChain.doFilter(req, resp);
			return;
		}

		// May be null; it is passed on as is in every branch.
		String tenantCode = req.getParameter("_tenantcode");
		String loginid = null;
		String password = null;

		String[] loginidTenant = new String[2];
		loginidTenant[1] = tenantCode;

		try {
			if (WebAppEnv.useAppServerSecurity()) {
				Principal principal = ((HttpServletRequest) req).getUserPrincipal();
				if (principal != null) {
					loginidTenant[0] = principal.getName();

					try {
						loginidTenant[1] = tenantCode;
						setTenantContext(loginidTenant, null);
					} catch (MXException e) {
						// A failed login is wrapped in ServletException, so the chain is never
						// called.
						e.printStackTrace();
						throw new ServletException(e);
					}

					fChain.doFilter(req, resp);
				} else {
					// With no principal the request continues without a tenant context.
					fChain.doFilter(req, resp);

				}

			} else {
				String maxAuth = ((HttpServletRequest) req).getHeader("MAXAUTH");
				String apikey = ((HttpServletRequest) req).getHeader("apikey");
				if (maxAuth != null && maxAuth.trim().length() > 0) {
					String authToken = null;

					// MAXAUTH is base64 of "user:password" in UTF-8. The split limit of 2 keeps
					// later colons in the password, so "user:pa:ss" gives login "user" and
					// password "pa:ss". A value with no colon gives an empty password.
					authToken = new String(DatatypeConverter.parseBase64Binary(maxAuth), "UTF-8");

					String[] userPassword = authToken.split(":", 2);

					loginid = userPassword[0];

					password = userPassword.length > 1 ? userPassword[1] : "";

					loginidTenant[0] = loginid;

					try {
						loginidTenant[1] = tenantCode;
						setTenantContext(loginidTenant, password);
					} catch (MXException e) {
						e.printStackTrace();
						throw new ServletException(e);
					}

					fChain.doFilter(req, resp);
				} else if (req.getParameter("_lid") != null && req.getParameter("_lpwd") != null) {

					loginid = req.getParameter("_lid");

					password = req.getParameter("_lpwd");

					loginidTenant[0] = loginid;

					try {
						loginidTenant[1] = tenantCode;
						setTenantContext(loginidTenant, password);
					} catch (MXException e) {
						e.printStackTrace();
						throw new ServletException(e);
					}

					fChain.doFilter(req, resp);

				} else if(apikey == null || apikey.isEmpty()){
					throw new ServletException(new MXApplicationException("system", "NoLogin"));
				} else {
					fChain.doFilter(req, resp);
				}
			}

		} finally {

			// Runs whether the chain returns or throws, so the tenant user info and tenant code
			// set for this request are removed in every case.
			SecurityUtil.cleanTenantUserInfo();

			SecurityUtil.clearTenantCodeContext();
		}
	}

	@Override
	public void init(FilterConfig arg0) throws ServletException {
	}

}
