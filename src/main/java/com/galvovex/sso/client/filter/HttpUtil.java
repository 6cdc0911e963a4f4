/*
 * Performs a blocking HTTP GET and returns the response body as one string, copying the incoming
 * servlet request's headers onto the outgoing connection except those in SKIPPED_HEADERS;
 * VerifyFilter uses it to have the SSO server check a ticket.
 */
package com.galvovex.sso.client.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class HttpUtil{
	/*不转发给SSO服务器的请求头：浏览器的凭证、主机名和压缩编码*/
	private static final List<String> SKIPPED_HEADERS = Arrays.asList("cookie", "authorization", "proxy-authorization", "host", "accept-encoding");

	public static String sendGet(HttpServletRequest request ,String url, String param) {
		String result = "";
		BufferedReader in = null;
		try {
			String urlName = url;
			// Appended only when non-empty, so a caller that already built the query into url, as
			// VerifyFilter does, passes null.
			if(param!=null&&!"".equals(param)){
				urlName = urlName + "?" + param;
			}
			URL realUrl = new URL(urlName);
			URLConnection conn = realUrl.openConnection();
			// 设置通用的请求属性
			Enumeration<String> headerNames = request.getHeaderNames();  
			while (headerNames.hasMoreElements()) {  
				String key = headerNames.nextElement();  
				if (SKIPPED_HEADERS.contains(key.toLowerCase(Locale.ROOT))) {
					continue;
				}
				String value = request.getHeader(key);
				conn.setRequestProperty(key, value);  
			} 
			// 建立实际的连接
			conn.connect();
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Lines are joined with no separator: a two-line body a, b comes back as ab.
				result += line;
			}
		} catch (Exception e) {
			// Failures are printed, not thrown, so the method returns whatever was read so far,
			// often the empty string.
			System.out.println("发送GET请求出现异常！" + e);
			e.printStackTrace();
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
}
