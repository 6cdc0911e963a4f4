/*
 * When VerifyFilter binds an Assertion to a session, copies the Assertion's userId attribute into
 * the session attribute userId.
 */
package com.galvovex.sso.client.session;

import com.galvovex.sso.client.filter.Assertion;
import com.galvovex.sso.client.filter.SsoFilter;

import java.util.Map;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

public class AssertionAndSessionListener implements HttpSessionAttributeListener{
	
	public AssertionAndSessionListener(){
	}

	public void attributeAdded(HttpSessionBindingEvent httpSessionBindingEvent) {
		//向session中放入userId
		if(httpSessionBindingEvent.getName().equals(SsoFilter.CONST_SSO_ASSERTION)){
			Assertion assertion = (Assertion)httpSessionBindingEvent.getSession().getAttribute(SsoFilter.CONST_SSO_ASSERTION);
			Map<String,String> map = assertion.getAttributes();
			// Only a first binding copies it; replacing an existing Assertion fires
			// attributeReplaced, which does nothing.
			httpSessionBindingEvent.getSession().setAttribute("userId", map.get("userId"));
		}
	}

	public void attributeRemoved(HttpSessionBindingEvent httpSessionBindingEvent) {
	}

	public void attributeReplaced(HttpSessionBindingEvent httpSessionBindingEvent) {
	}
	
}
