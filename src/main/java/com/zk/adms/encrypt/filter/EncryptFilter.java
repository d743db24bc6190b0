package com.zk.adms.encrypt.filter;

import com.zk.common.util.ClassUtil;
import com.zk.common.util.Redis;
import com.zkteco.ZKCryptoClientService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * 加密解密
 */
@WebFilter(value = "/iclock/*")
public class EncryptFilter implements Filter {

	private static final Logger logger = Logger.getLogger(EncryptFilter.class);

	private static ConcurrentHashMap<String, SimpleDeviceInfo> devicesMap;
	private static ConcurrentHashMap<String, Long> devicesConnectMap;

	static {
		String dllPath = ClassUtil.getClassPath() + "dll/"
				+ System.getProperty("sun.arch.data.model") + "/";
		System.load(dllPath + "ZKCryptoClient.dll");

		devicesMap = new ConcurrentHashMap<String, SimpleDeviceInfo>();
		devicesConnectMap = new ConcurrentHashMap<String, Long>();
	}

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest hRequest = (HttpServletRequest) request;
		HttpServletResponse hResponse = (HttpServletResponse) response;
		String url = hRequest.getRequestURI();
		String sn = hRequest.getParameter("SN");
		String requestPath = hRequest.getPathInfo();
		boolean isPos = requestPath.startsWith("/cpos")
				|| requestPath.startsWith("/posrequest")
				|| requestPath.startsWith("/posdevicecmd");

		if ("all".equals(hRequest.getParameter("options")) && !isPos) {
			String pushVer = hRequest.getParameter("pushver");
			String language = hRequest.getParameter("language");
			boolean isAtt = false;
			if (pushVer != null && language != null)
				isAtt = true;

			SimpleDeviceInfo simpleDeviceInfo = new SimpleDeviceInfo();

			if (isAtt) {
				simpleDeviceInfo.setIsAtt(true);

				if (compareVersion(pushVer, "2.3.0") >= 0)
					simpleDeviceInfo.setEncrypt(true);
				else
					simpleDeviceInfo.setEncrypt(false);

			} else {
				simpleDeviceInfo.setIsAtt(false);
				if (pushVer != null) {
					if (compareVersion(pushVer, "3.1.1") >= 0)
						simpleDeviceInfo.setEncrypt(true);
					else
						simpleDeviceInfo.setEncrypt(false);
				} else {
					simpleDeviceInfo.setEncrypt(false);
				}
			}

			devicesMap.put(sn, simpleDeviceInfo);

			if (devicesMap.get(sn).getEncrypt()) {
				InitResponseWrapper responseWrapper = new InitResponseWrapper(
						hResponse, sn);
				chain.doFilter(hRequest, responseWrapper);
			} else {
				chain.doFilter(hRequest, hResponse);
			}

		} else if (url.endsWith("exchange")) {
			String type = request.getParameter("type");
			if (type.equals("publickey")) {
				doExchangeKey(hRequest, hResponse);
				return;
			} else if (type.equals("factors")) {
				doExchangeFactor(hRequest, hResponse);
				return;
			}
		} else {
			String contentLength = StringUtils.trimToEmpty(hRequest
					.getHeader("content-length"));
			Boolean encrypt = devicesMap.get(sn) != null ? devicesMap.get(
					sn).getEncrypt() : false;

			if (contentLength.equals("") || Integer.parseInt(contentLength) == 0) {
				if (encrypt) {
					chain.doFilter(hRequest, new MyResponseWrapper(hResponse,
							sn));
				} else {
					chain.doFilter(hRequest, hResponse);
				}
				return;
			} else {
				if (encrypt != null && encrypt) {
					MyRequestWrapper requestWrapper = new MyRequestWrapper(
							hRequest);
					MyResponseWrapper responseWrapper = new MyResponseWrapper(
							hResponse, sn);
					chain.doFilter(requestWrapper, responseWrapper);
				} else {
					chain.doFilter(hRequest, hResponse);
				}
			}
		}
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {

		ZKCryptoClientService.init();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private void doExchangeKey(HttpServletRequest request,
			HttpServletResponse response) {
		String sn = request.getParameter("SN");
		Long connect = devicesConnectMap.get(sn);
		if (connect == null) {
			connect = ZKCryptoClientService.init();
			devicesConnectMap.put(sn, connect);
			
		}

		String publicKey = getStreamData(request);

		publicKey = publicKey.substring(10);

		// 随机数
		int r2 = 54321;
		int ret = ZKCryptoClientService.setParameter(
				connect, 4, intToByteArray(r2), 4);
		if (0 != ret) {
			return;
		}

		byte publicKeyClient[] = new byte[2048];
		int retPubKeyClientSize[] = new int[1];
		retPubKeyClientSize[0] = 2048;
		ret = ZKCryptoClientService.getParameter(
				connect, 2, publicKeyClient, retPubKeyClientSize);
		String publicKeyFinal = "";
		if (0 != ret) {
			return;
		}
		publicKeyFinal = new String(publicKeyClient, 0,
				retPubKeyClientSize[0]);

		byte[] keyBytes = publicKey.getBytes();
		byte[] keyBuffer = new byte[2048];
		if (keyBytes.length > keyBuffer.length) {
			return;
		}
		try {
			System.arraycopy(keyBytes, 0, keyBuffer, 0, keyBytes.length);

			ret = ZKCryptoClientService.setParameter(
					connect, 3, keyBuffer, publicKey.length());
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (0 != ret) {
			return;
		}
		try {
			response.getWriter().write("PublicKey=" + publicKeyFinal);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void doExchangeFactor(HttpServletRequest request,
			HttpServletResponse response) {
		String sn = request.getParameter("SN");

		String factors = getStreamData(request);
		long connect = devicesConnectMap.get(sn);
		factors = factors.substring(8);

		byte[] factorBytes = factors.getBytes();
		byte[] factorBuffer = new byte[1024];
		if (factorBytes.length > factorBuffer.length) {
			return;
		}
		System.arraycopy(factorBytes, 0, factorBuffer, 0, factorBytes.length);
		int ret = ZKCryptoClientService.setParameter(
				connect, 1, factorBuffer, 172 * 2);

		if (ret != 0) {
			return;
		}

		byte r2Encrypted[] = new byte[1024];
		int nR2EncryptedLen[] = new int[1];
		nR2EncryptedLen[0] = 1024;
		ret = ZKCryptoClientService.getParameter(
				connect, 4, r2Encrypted, nR2EncryptedLen);
		String factor = "";
		if (0 != ret) {
			return;
		}
		factor = new String(r2Encrypted, 0, nR2EncryptedLen[0]);

		try {
			response.getWriter().write("Factors=" + factor);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static String getStreamData(HttpServletRequest request) {
		StringBuilder bufferData = new StringBuilder();
		BufferedReader br = null;
		try {
			String sn = request.getParameter("SN");
			String code = "UTF-8";
			if (devicesMap.get(sn).getIsAtt()) {
				String devOptionJson = Redis.getInstance().getFromHash(
						"ADMS_ATT_DEVICES", sn);
				JSONObject opJson = new JSONObject(devOptionJson);
				String language = opJson.has("language") ? opJson
						.getString("language") : "";

				if (language.equals("83"))
					code = "GBK";
			}
			request.setCharacterEncoding(code);

			br = new BufferedReader(new InputStreamReader(
					request.getInputStream(), code));
			String inline = "";
			while ((inline = br.readLine()) != null) {
				bufferData.append(inline);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bufferData.toString().trim();
	}

	// compares dotted versions part by part as numbers
	private static int compareVersion(String version, String other) {
		String[] parts = version.split("\\.");
		String[] otherParts = other.split("\\.");
		for (int i = 0; i < parts.length || i < otherParts.length; i++) {
			int diff = (i < parts.length ? NumberUtils.toInt(parts[i]) : 0)
					- (i < otherParts.length ? NumberUtils.toInt(otherParts[i]) : 0);
			if (diff != 0)
				return diff;
		}
		return 0;
	}

	// little-endian byte order
	private static byte[] intToByteArray(int number) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (0xff & number);
		bytes[1] = (byte) ((0xff00 & number) >> 8);
		bytes[2] = (byte) ((0xff0000 & number) >> 16);
		bytes[3] = (byte) ((0xff000000 & number) >> 24);
		return bytes;
	}

	class MyRequestWrapper extends HttpServletRequestWrapper {
		private HttpServletRequest request;

		public MyRequestWrapper(HttpServletRequest request) {
			super(request);
			this.request = request;
		}

		@Override
		public ServletInputStream getInputStream() throws IOException {
			String data = getStreamData(request);
			if (Integer.parseInt(request.getHeader("Content-Length")) == 0) {
				return super.getInputStream();
			}
			String[] datas = data.split("\u0000");

			byte[] b = null;

			for (String d : datas) {
				long connect = devicesConnectMap.get(request.getParameter("SN"));
				byte decryptData[] = new byte[d.getBytes().length];
				int retDecryptDataSize[] = new int[1];
				retDecryptDataSize[0] = d.getBytes().length;

				int ret = ZKCryptoClientService.decryptDataBase64(
						connect, d.getBytes(), retDecryptDataSize[0],
						decryptData, retDecryptDataSize);

				byte realDecryptData[] = new byte[retDecryptDataSize[0]];
				System.arraycopy(decryptData, 0, realDecryptData, 0,
						retDecryptDataSize[0]);

				if (0 != ret) {
					throw new IOException("decrypt failed, ret:" + ret);
				}
				byte[] separator = "\u0000".getBytes();
				if (b != null) {
					b = ArrayUtils.addAll(ArrayUtils.addAll(b, separator), realDecryptData);
				} else {
					b = ArrayUtils.addAll(b, realDecryptData);
				}
			}

			InputStream retIs = new ByteArrayInputStream(b, 0, b.length);
			return new MyServletInputStream(retIs);
		}

	}

	class MyServletInputStream extends ServletInputStream {

		private InputStream inputStream;

		public MyServletInputStream(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		@Override
		public int read() throws IOException {
			return inputStream.read();
		}

	}

	class InitWriter extends PrintWriter {

		private String sn;

		public InitWriter(Writer out, String sn) {
			super(out);
			this.sn = sn;
		}

		@Override
		public void write(String s) {
			String sendData = s;
			if (!s.endsWith("\n")) {
				sendData = sendData + '\n';
			}
			String version = "";
			if (devicesMap.get(sn).getIsAtt()) {
				version = "2.4.0";
			} else {
				version = "3.1.1";
			}
			sendData = sendData.replace("Encrypt=0\n", "");
			sendData = sendData + "PushProtVer=" + version + "\nEncrypt=1";
			super.write(sendData);
		}

	}

	class MyWriter extends PrintWriter {

		private String sn;

		public MyWriter(Writer out, String sn) {
			super(out);
			this.sn = sn;
		}

		@Override
		public void write(String s) {
			try {
				String sendData = s;
				Long connect = devicesConnectMap.get(sn);
				if (connect == null) {
					super.write(s);
					return;
				} else {
					String code = "UTF-8";
					if (devicesMap.get(sn).getIsAtt()) {
						String devOptionJson = Redis.getInstance()
								.getFromHash("ADMS_ATT_DEVICES", sn);
						JSONObject opJson = new JSONObject(devOptionJson);
						String language = opJson.has("language") ? opJson
								.getString("language") : "";

						if (language.equals("83"))
							code = "GBK";
					}

					int nEncryptedLen = ((sendData.getBytes(code).length
							+ 25) * 16 / 16 + 2) / 3 * 4;
					byte encryptData[] = new byte[nEncryptedLen];
					int[] retEncryptDataSize = new int[1];
					retEncryptDataSize[0] = nEncryptedLen;
					int ret = 0;
					try {
						ret = ZKCryptoClientService
								.encryptDataBase64(connect, sendData
										.getBytes(code),
										sendData.getBytes(code).length,
										encryptData, retEncryptDataSize);
					} catch (Exception e) {
						logger.error("encrypt error", e);
					}
					if (0 != ret) {
						logger.debug("server encrypt failed, ret:" + ret);
						return;
					}
					sendData = new String(encryptData, 0,
							retEncryptDataSize[0]);
					super.write(sendData);
				}
			} catch (Exception e) {
				logger.error("encrypt error", e);
			}
		}
	}

	class MyResponseWrapper extends HttpServletResponseWrapper {

		private MyWriter myWriter;
		private String sn;

		public MyResponseWrapper(HttpServletResponse response, String sn) {
			super(response);
			this.sn = sn;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			myWriter = new MyWriter(super.getWriter(), sn);
			return myWriter;
		}
	}

	class InitResponseWrapper extends HttpServletResponseWrapper {

		private InitWriter initWriter;
		private String sn;

		public InitResponseWrapper(HttpServletResponse response, String sn) {
			super(response);
			this.sn = sn;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			initWriter = new InitWriter(super.getWriter(), sn);
			return initWriter;
		}
	}

}
