/*
 * Holds a name-to-value map of user attributes; the setter stores the caller's map itself, not a
 * copy.
 */
package com.galvovex.sso.client.filter;

import java.util.Map;

/*登录凭证，存放SSO服务器返回的用户属性*/
public class Assertion {
	
	private Map<String,String> attributes;

	public Map<String,String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String,String> attributes) {
		this.attributes = attributes;
	}

}
