/*
 * Appends the raw body of each POST request to logs/feedback.log under the directory given by the
 * catalina.home system property. Each entry is a date line, the body lines and a blank separator
 * line. Writes are serialized on the servlet context, and an I/O failure is answered with HTTP
 * 500.
 */
package calrinor.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackServlet extends HttpServlet {

	private static Logger log = LoggerFactory.getLogger(FeedbackServlet.class);
	
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		File catalinaDir = new File(System.getProperty("catalina.home"));
		File logsDir = new File(catalinaDir, "logs");
		File feedbackLog = new File(logsDir, "feedback.log");
		
		try {
			//the servlet context serves as the monitor serializing writes to the feedback log
			log.debug("context " + request.getSession().getServletContext());
			synchronized (request.getSession().getServletContext()) {
				InputStreamReader input = new InputStreamReader(request.getInputStream());
				BufferedReader reader = new BufferedReader(input);
				FileWriter file = new FileWriter(feedbackLog, true);
				PrintWriter printer = new PrintWriter(file);
				try {
					printer.println("Date: " + new Date());
					// Only the first body line is logged. With an empty body it logs "Feedback
					// null", and the entry holds just the date and the blank line.
					String line = reader.readLine();
					log.info("Feedback " + line);
				    while (line != null) {
				    	printer.println(line);
				    	line = reader.readLine();
				    }
				    printer.println();
				} finally {
				    printer.close();
				}
			}
		} catch (IOException e) {
			log.error("exception recording feedback", e);
			try {
				// Sending the error can itself fail, for example after the response is committed,
				// so that failure is only logged.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (IOException x) {
				log.error("exception sending error", x);
			}
		}
	}

}
