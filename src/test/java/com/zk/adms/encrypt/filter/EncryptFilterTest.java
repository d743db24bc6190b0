package com.zk.adms.encrypt.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import redis.clients.jedis.Jedis;

import com.zkteco.ZKCryptoClientService;

import devserver.IclockServlet;

/**
 * Drives the filter as a container does, in front of the stand-in handlers;
 * the device's end of the exchange is a second crypto handle.
 */
public class EncryptFilterTest {

	private static EncryptFilter filter = new EncryptFilter();

	@BeforeClass
	public static void start() throws Exception {
		filter.init(null);
	}

	@Test
	public void registrationMarksEncryptingDevices() throws Exception {
		assertEquals("GET OPTION FROM: ATT1\nDelay=10\nPushProtVer=2.4.0\nEncrypt=1",
				register("ATT1", "2.3.0", "69"));
		assertEquals("GET OPTION FROM: ATT2\nDelay=10\nEncrypt=0\n",
				register("ATT2", "2.2.14", "69"));
		assertEquals("GET OPTION FROM: ACC1\nDelay=10\nPushProtVer=3.1.1\nEncrypt=1",
				register("ACC1", "3.1.1", null));
		assertEquals("GET OPTION FROM: ACC2\nDelay=10\nEncrypt=0\n",
				register("ACC2", "3.1.0", null));
		assertEquals("GET OPTION FROM: ACC3\nDelay=10\nEncrypt=0\n",
				register("ACC3", null, null));
		assertEquals("GET OPTION FROM: POS1\nDelay=10\nEncrypt=0\n",
				send("GET", "/cpos", null, "SN", "POS1", "options", "all", "pushver", "3.1.1"));
	}

	@Test
	public void keyExchangeAnswersServerKeyAndFactor() throws Exception {
		register("KEY1", "3.1.1", null);
		exchange("KEY1");
	}

	@Test
	public void uploadReachesHandlerDecrypted() throws Exception {
		register("UP1", "3.1.1", null);
		long device = exchange("UP1");
		String first = "1\t2026-12-16 08:00:00\n2\t2026-12-16 08:01:00\t1";
		String second = "3\t2026-12-16 08:02:00";
		String body = encrypt(device, first, "UTF-8") + "\u0000" + encrypt(device, second, "UTF-8");
		String reply = send("POST", "/cdata", body.getBytes(), "SN", "UP1", "table", "ATTLOG");
		assertEquals("OK: " + first + "\u0000" + second, decrypt(device, reply, "UTF-8"));
	}

	@Test
	public void repliesAreEncryptedOnceKeysAreExchanged() throws Exception {
		register("GR1", "3.1.1", null);
		assertEquals("OK: ", send("GET", "/getrequest", null, "SN", "GR1"));
		long device = exchange("GR1");
		String reply = send("GET", "/getrequest", null, "SN", "GR1");
		assertFalse(reply.startsWith("OK"));
		assertEquals("OK: ", decrypt(device, reply, "UTF-8"));
	}

	@Test
	public void plainDevicePassesUnchanged() throws Exception {
		register("PL1", "3.1.0", null);
		assertEquals("OK: 1\t2026-12-16 08:00:00",
				send("POST", "/cdata", "1\t2026-12-16 08:00:00".getBytes(), "SN", "PL1"));
		assertEquals("OK: ", send("GET", "/getrequest", null, "SN", "PL1"));
	}

	@Test
	public void attLanguage83UsesGbk() throws Exception {
		Jedis jedis = new Jedis("localhost", 6379);
		jedis.hset("ADMS_ATT_DEVICES", "GBK1", "{\"language\":\"83\"}");
		jedis.hset("ADMS_ATT_DEVICES", "UTF1", "{\"language\":\"69\"}");
		jedis.close();
		String[][] devices = { { "GBK1", "83", "GBK" }, { "UTF1", "69", "UTF-8" } };
		for (String[] d : devices) {
			register(d[0], "2.4.1", d[1]);
			long device = exchange(d[0]);
			String body = encrypt(device, "1\t张三", d[2]);
			String reply = send("POST", "/cdata", body.getBytes(), "SN", d[0]);
			assertEquals("OK: 1\t张三", decrypt(device, reply, d[2]));
		}
	}

	private String register(String sn, String pushVer, String language) throws Exception {
		return send("GET", "/cdata", null, "SN", sn, "options", "all",
				"pushver", pushVer, "language", language);
	}

	private long exchange(String sn) throws Exception {
		long device = ZKCryptoClientService.init();
		ZKCryptoClientService.setParameter(device, 4, "2026".getBytes(), 4);
		String reply = send("POST", "/exchange", ("PublicKey=" + get(device, 2)).getBytes(),
				"SN", sn, "type", "publickey");
		assertTrue(reply.startsWith("PublicKey="));
		assertEquals(0, ZKCryptoClientService.setParameter(device, 3,
				reply.substring(10).getBytes(), reply.length() - 10));
		reply = send("POST", "/exchange", ("Factors=" + get(device, 4)).getBytes(),
				"SN", sn, "type", "factors");
		assertTrue(reply.startsWith("Factors="));
		assertEquals(0, ZKCryptoClientService.setParameter(device, 1,
				reply.substring(8).getBytes(), reply.length() - 8));
		return device;
	}

	private String get(long device, int type) {
		byte[] buf = new byte[2048];
		int[] size = { buf.length };
		assertEquals(0, ZKCryptoClientService.getParameter(device, type, buf, size));
		return new String(buf, 0, size[0]);
	}

	private String encrypt(long device, String text, String code) throws Exception {
		byte[] data = text.getBytes(code);
		byte[] out = new byte[data.length * 2 + 64];
		int[] size = { out.length };
		assertEquals(0, ZKCryptoClientService.encryptDataBase64(device, data, data.length, out, size));
		return new String(out, 0, size[0]);
	}

	private String decrypt(long device, String base64, String code) throws Exception {
		byte[] out = new byte[base64.length()];
		int[] size = { out.length };
		assertEquals(0, ZKCryptoClientService.decryptDataBase64(device, base64.getBytes(),
				base64.length(), out, size));
		return new String(out, 0, size[0], code);
	}

	private String send(String method, String path, byte[] body, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/iclock" + path);
		request.setServletPath("/iclock");
		request.setPathInfo(path);
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null)
				request.addParameter(params[i], params[i + 1]);
		}
		if (body != null) {
			request.setContent(body);
			request.addHeader("Content-Length", body.length);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, new MockFilterChain(new IclockServlet()));
		return response.getContentAsString();
	}
}
