package multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.*;

/** One line a part: name, file name, size and CRC32 of the body; then the parameter "field" and getPart("file"). GET: the count of upload files left behind. */
@WebServlet("/upload")
@MultipartConfig(maxFileSize = 30000, maxRequestSize = 200000, fileSizeThreshold = 1024)
public class UploadServlet extends HttpServlet {
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		StringBuilder out = new StringBuilder();
		for (Part part : req.getParts()) {
			CRC32 crc = new CRC32();
			try (InputStream in = part.getInputStream()) {
				crc.update(in.readAllBytes());
			}
			out.append(part.getName()).append(' ').append(part.getSubmittedFileName()).append(' ')
					.append(part.getSize()).append(' ').append(Long.toHexString(crc.getValue())).append('\n');
		}
		Part file = req.getPart("file");
		out.append("field=").append(req.getParameter("field")).append(" file=")
				.append(file == null ? null : file.getContentType());
		resp.getWriter().print(out);
	}

	/** The upload files left in the context's temporary directory. */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		File[] left = ((File) getServletContext().getAttribute(ServletContext.TEMPDIR)).listFiles((d, n) -> n.startsWith("upload_"));
		resp.getWriter().print(left.length);
	}
}
