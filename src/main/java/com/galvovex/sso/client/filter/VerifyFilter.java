/*
 * Loads the SSO client configuration into static fields in init, then in doFilter handles two
 * cases before passing the request on. A POST logout invalidates the session whose id is in sid. A
 * ticket parameter is sent to the SSO server for checking, and a successful answer becomes an
 * Assertion stored in the session. Checked sessions are kept in sessionMap by id so that a later
 * logout request can find them.
 */
package com.galvovex.sso.client.filter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class VerifyFilter implements Filter {
	
	private String ssoServerVerifyUrl;
	public static String ssoServerLogoutUrl;
	public static String localServerUrl;
	public static String ssoServerLoginUrl;

	/**
	 * Static, so every VerifyFilter instance shares it; getProperty returns any key from the
	 * loaded file, not only the four URLs.
	 */
	private static Properties properties = new Properties();
	
	/*存放sessionId和session的映射*/
	private static Map<String,HttpSession> sessionMap = new ConcurrentHashMap<String,HttpSession>();
	
	public VerifyFilter() {
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		String ssoConfigLocation = filterConfig.getServletContext().getInitParameter("ssoConfigLocation");
		// Without this context parameter nothing is loaded and the URL fields stay null.
		if(ssoConfigLocation == null){
			System.err.println("ssoConfigLocation is null");
			return;
		} else {
			try (InputStream is = filterConfig.getServletContext().getResourceAsStream(ssoConfigLocation)) {
				properties.load(is);
				ssoServerVerifyUrl = properties.getProperty("ssoServerVerifyUrl");
				localServerUrl = properties.getProperty("localServerUrl");
			    ssoServerLogoutUrl = properties.getProperty("ssoServerLogoutUrl");
			    ssoServerLoginUrl = properties.getProperty("ssoServerLoginUrl");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;
		
		//取出请求中的方法
		String method = request.getParameter("method");
		
		//判断是否登出
		if(request.getMethod().toUpperCase().equals("POST") && method!=null && method.equals("_LOG_OUT_")){
			//使对应的session失效
			String sid = request.getParameter("sid");
			if(sid==null||"".equals(sid)){
				System.out.println("sid is null,logout failed");
			}else{
				HttpSession session = sessionMap.get(sid);
				if(session!=null){
					session.invalidate();
				}
			}
			
			filterChain.doFilter(request, response);
			return;
		}
		//查看请求参数上是否含有ticket
		String stKey = request.getParameter("ticket");
		if(stKey != null){
			//验证stKey
			HttpSession session = request.getSession(); //创建session
			//取得sessionId
			String endUri = "?sid="+session.getId();
			//取得stKey
			endUri += "&stKey="+stKey;
			//取得service
			endUri += "&service="+URLEncoder.encode(localServerUrl, "utf-8");
			// The request is built as verify URL?sid=id&stKey=ticket&service=encoded local URL;
			// getSession() above creates the session first so its id can be sent and used later as
			// the logout key.
			String back = HttpUtil.sendGet(request,ssoServerVerifyUrl + endUri, null);
			// An empty body, which is also what sendGet returns on error, or the text fail leaves
			// the session without an Assertion, so SsoFilter redirects to login again.
			if(back == null ||"".equals(back)||"fail".equals(back)){
				//验证错误，无返回值or校验失败
			} else {
				//校验通过，将返回值（对象）放入成功认证的session中
				
				Assertion assertion = new Assertion();
				Map<String ,String> attributes = new HashMap<String, String>();
				String[] backs = back.split("&");
				for(int i=0;i<backs.length;i++){
					// Limit 2 keeps any later = in the value: userId=a=b gives key userId and
					// value a=b, and a bare name gives an empty value.
					String[] strs = backs[i].split("=", 2);
					attributes.put(URLDecoder.decode(strs[0],"utf-8"), strs.length > 1 ? URLDecoder.decode(strs[1],"utf-8") : "");
				}
				assertion.setAttributes(attributes);
				// Binding the Assertion fires AssertionAndSessionListener.attributeAdded, which
				// copies userId into the session.
				session.setAttribute(SsoFilter.CONST_SSO_ASSERTION, assertion);
				
				//放入sessionMap
				sessionMap.put(session.getId(), session);
			}
			
		}
		
		filterChain.doFilter(request, response);
		return;
	}

	public void destroy() {
	}
	
	public static Map<String,HttpSession> getSessionMap(){
		return sessionMap;
	}

}
