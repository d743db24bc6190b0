package devserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the device server's /iclock/* handlers, which are not part of
 * this project: it answers a registration with an option block and any other
 * request with "OK: " and the body that it read.
 */
@WebServlet("/iclock/*")
public class IclockServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		if ("all".equals(request.getParameter("options"))) {
			response.getWriter().write("GET OPTION FROM: "
					+ request.getParameter("SN") + "\nDelay=10\nEncrypt=0\n");
			return;
		}
		InputStream in = request.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			body.write(b);
		}
		String code = request.getCharacterEncoding();
		response.getWriter().write("OK: "
				+ body.toString(code != null ? code : "UTF-8"));
	}
}
