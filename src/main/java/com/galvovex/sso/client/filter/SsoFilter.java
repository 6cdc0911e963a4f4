/*
 * Lets a request through only when its session already holds an Assertion under
 * CONST_SSO_ASSERTION, and otherwise redirects the browser to the SSO login page. The login and
 * service URLs come from VerifyFilter's static fields, which are filled when VerifyFilter.init
 * loads its configuration.
 */
package com.galvovex.sso.client.filter;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SsoFilter implements Filter {
	
	/**
	 * Session key shared with VerifyFilter, which stores the Assertion, and
	 * AssertionAndSessionListener, which reacts when it is added.
	 */
	public static final String CONST_SSO_ASSERTION = "_const_sso_assertion";
	
	public SsoFilter() {
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		return;
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		//检查session中是否含有登录凭证
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;
		// getSession(false) checks without creating a session; no session counts as not logged in.
		HttpSession session = request.getSession(false);
		Assertion assertion = null;
		if(session != null){
			assertion = (Assertion)session.getAttribute(CONST_SSO_ASSERTION);
		}
		if(assertion != null){
			//已登录
			filterChain.doFilter(request, response);
			return;
		}
		// service carries this application's URL-encoded address, telling the SSO server where to
		// send the browser back with a ticket.
		String url = VerifyFilter.ssoServerLoginUrl + "?service=" + URLEncoder.encode(VerifyFilter.localServerUrl,"utf-8");
		response.sendRedirect(url);
		return;
	}
	
	public void passFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		//检查session中是否含有登录凭证
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;
		HttpSession session = request.getSession(false);
		String uri = request.getRequestURI();
		// Only URIs ending in auth.pass are checked: /app/auth.pass is, while /app/page.do goes
		// straight down the chain.
		if(!uri.endsWith("auth.pass")){
			filterChain.doFilter(request, response);
			return;
		}
		Assertion assertion = null;
		if(session != null){
			assertion = (Assertion)session.getAttribute(CONST_SSO_ASSERTION);
		}
		if(assertion != null){
			//已登录
			filterChain.doFilter(request, response);
			return;
		}
		String url = VerifyFilter.ssoServerLoginUrl + "?service=" + URLEncoder.encode(VerifyFilter.localServerUrl,"utf-8");
		// Also sends the full requested URL as auth, so the redirect carries both the service
		// address and the page that was asked for.
		url = url + "&auth=" + URLEncoder.encode(request.getRequestURL().toString(),"utf-8");
		response.sendRedirect(url);
		return;
	}

	public void destroy() {
	}

}
