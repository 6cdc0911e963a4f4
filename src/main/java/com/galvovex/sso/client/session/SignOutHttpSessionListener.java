/*
 * Keeps VerifyFilter's session map in step with the container by removing a session's entry when
 * it is destroyed, whether by logout invalidation or by timeout.
 */
package com.galvovex.sso.client.session;

import com.galvovex.sso.client.filter.VerifyFilter;

import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SignOutHttpSessionListener implements HttpSessionListener {
	
	//sessionId与session的映射，取自VerifyFilter
	private Map<String,HttpSession> sessionMap;
	
	
	public SignOutHttpSessionListener() {
	}

	public void sessionCreated(HttpSessionEvent httpSessionEvent) {
	}

	public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
		// Fetched on first use and kept, because VerifyFilter holds a single static map.
		if(sessionMap == null){
			sessionMap = getSessionMap();
		}
		HttpSession session = httpSessionEvent.getSession();
		sessionMap.remove(session.getId());
	}
	
	private static Map<String,HttpSession> getSessionMap(){
		return VerifyFilter.getSessionMap();
	}

}
