/*
 * Drives the admin configuration pages of a running test server through a logged-in browser and
 * checks their effect on the server's files, its log and later requests. Each test hands a server
 * to start, which keeps the started server in the server field and logs the admin field in. The
 * @After method stops whatever server was kept, so a test that fails midway still shuts its server
 * down. The helpers read files under the server's directory, count occurrences of a literal text,
 * and build the multipart body the backups page expects.
 */
package calrinor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

import calrinor.Browser;
import calrinor.TestServer;

public class ConfigurationControllerTest {
	/**
	 * Set by start and used by stop, read and backups; it stays null until a test starts a server,
	 * which is what the null check in stop relies on.
	 */
	private TestServer server;
	/**
	 * The browser logged in as admin; backups posts through it, so start has to run before backups
	 * is called.
	 */
	private Browser admin;

	/**
	 * Asserts the admin login before returning, so a failed login ends the test before any page is
	 * fetched.
	 */
	private Browser start(TestServer server) throws Exception {
		// The server returned by start is the one stop and the file helpers use afterwards.
		this.server = server.start();
		admin = server.browser();
		assertTrue(admin.login("admin", "calrinor-admin"));
		return admin;
	}

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	private String read(String path) throws Exception {
		// Reads the whole file as UTF-8, the same charset the tests write with, so saved text
		// compares exactly.
		return new String(Files.readAllBytes(server.file(path)), StandardCharsets.UTF_8);
	}

	private int count(String text, String part) {
		// The limit of -1 keeps trailing empty pieces, so pieces minus one equals the number of
		// occurrences: "a x b x" split on "x" gives three pieces, so two; without it the trailing
		// empty piece would be dropped and the answer would be one. Pattern.quote keeps characters
		// such as dots from acting as regex syntax.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/** POSTs the multipart backups form; the file field is always sent, empty unless given. */
	private Browser.Response backups(String button, String timestamp, String fileName, byte[] file) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Every part opens with the boundary b; the pressed button is sent as a field named after
		// it with the value x.
		String part = "--b\r\nContent-Disposition: form-data; name=\"";
		// Parts go button, timestamp, file, in that order; the file part's headers end with a
		// blank line so the raw zip bytes follow directly.
		body.write((part + button + "\"\r\n\r\nx\r\n" + part + "timestamp\"\r\n\r\n" + timestamp + "\r\n"
				+ part + "file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
		// With an empty array the file part has no content, while its filename header is still
		// sent, empty when fileName is empty.
		body.write(file);
		// The closing delimiter is the boundary followed by two dashes.
		body.write("\r\n--b--\r\n".getBytes("UTF-8"));
		// The content type names boundary b to match the delimiters written above.
		return admin.send("POST", "/calrinor/config/backups", "multipart/form-data; boundary=b", body.toByteArray());
	}

	@Test
	public void pluginsPageReloadsPluginsLoggingAndSystem() throws Exception {
		start(TestServer.startLicensed());
		assertTrue(admin.get("/calrinor/config/plugins").body.contains("name=\"plugins\""));
		Browser.Response logs = admin.get("/calrinor/server/logs");
		assertTrue(logs.body, logs.body.contains("/calrinor/server/logs/calrinor.log"));
		// The log is captured before the reload so the unload message can be counted as a
		// difference rather than as an absolute number.
		String log = admin.get("/calrinor/server/logs/calrinor.log").body;
		Browser.Response reloaded = admin.form("/calrinor/config/plugins", "plugins", "Reload");
		assertEquals(200, reloaded.status);
		assertTrue(reloaded.body.contains("name=\"system\""));
		// the system plugin that served the page was unloaded, not left running beside the new one
		String after = admin.get("/calrinor/server/logs/calrinor.log").body;
		assertEquals(count(log, "unloaded calrinor plugin") + 1, count(after, "unloaded calrinor plugin"));
		// A log name that doesn't exist is still answered with 404 after the plugins reload.
		assertEquals(404, admin.get("/calrinor/server/logs/none.log").status);

		assertEquals(200, admin.form("/calrinor/config/plugins", "logging", "Reload").status);
		assertTrue(admin.get("/calrinor/server/logs/calrinor.log").body.contains("log configuration reloaded"));

		File webXml = server.file("webapps/WEB-INF/web.xml").toFile();
		// Backdating web.xml to one second after the epoch lets the check below see that the
		// system reload touched the file.
		webXml.setLastModified(1000);
		assertTrue(admin.form("/calrinor/config/plugins", "system", "Reload").body.contains("reloading"));
		assertTrue(webXml.lastModified() > 1000);
	}

	@Test
	public void textEditorsSaveOrCancel() throws Exception {
		start(TestServer.startLicensed());
		// The editor shows the file's XML escaped inside the page.
		assertTrue(admin.get("/calrinor/config/crossdomain.xml").body.contains("&lt;cross-domain-policy&gt;"));
		Browser.Response saved = admin.form("/calrinor/config/crossdomain.xml", "text", "<cross-domain-policy/>", "save", "Save");
		// A save redirects to the plugins page.
		assertTrue(saved.location.endsWith("/calrinor/config/plugins"));
		// A fresh browser that never logged in fetches the public file, so the saved text is what
		// the server now serves from its root.
		assertEquals("<cross-domain-policy/>", server.browser().get("/crossdomain.xml").body);

		// The contents before the cancel, to show that Cancel writes nothing.
		String policy = read("webapps/clientaccesspolicy.xml");
		admin.form("/calrinor/config/clientaccesspolicy.xml", "text", "x", "cancel", "Cancel");
		assertEquals(policy, read("webapps/clientaccesspolicy.xml"));
		assertTrue(server.browser().get("/clientaccesspolicy.xml").body.contains("<access-policy>"));

		admin.form("/calrinor/config/calrinor-context.xml", "text", "<beans/>", "save", "Save");
		assertEquals("<beans/>", read("webapps/WEB-INF/calrinor-context.xml"));

		admin.form("/calrinor/config/serversupport", "text", "Call <desk>", "save", "Save");
		assertEquals("Call <desk>", read("conf/serversupport.txt"));
		// The saved text is stored raw but escaped when shown on the support page.
		assertTrue(admin.get("/calrinor/server/support").body.contains("Call &lt;desk&gt;"));
	}

	@Test
	public void pluginEditorsSaveThePluginsFiles() throws Exception {
		// the editor plugin's configurable files are named in the test resource calrinor/plugins/editor/editor.properties
		TestServer server = new TestServer();
		// These files are written before the server starts, so the editor plugin has its context,
		// properties and config file in place when it loads.
		Files.write(server.file("conf/editor-plugin.xml"), ("<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-3.2.xsd\"/>").getBytes("UTF-8"));
		Files.write(server.file("conf/editor-plugin.properties"), "a=1\n".getBytes("UTF-8"));
		Files.createDirectories(server.file("conf/editor"));
		Files.write(server.file("conf/editor/notes.txt"), "first".getBytes("UTF-8"));
		start(server);
		String page = admin.get("/calrinor/config/plugins").body;
		// Plugin config files are addressed by index; notes.txt is index 0.
		assertTrue(page, page.contains("/calrinor/config/plugins/editor/configfiles/0\">notes.txt"));
		assertTrue(admin.get("/calrinor/config/plugins/editor/configfiles/0").body.contains("first"));
		admin.form("/calrinor/config/plugins/editor/configfiles/0", "text", "second", "save", "Save");
		assertEquals("second", read("conf/editor/notes.txt"));
		assertTrue(admin.get("/calrinor/config/plugins/editor/properties").body.contains("a=1"));
		admin.form("/calrinor/config/plugins/editor/properties", "text", "a=2", "save", "Save");
		assertEquals("a=2", read("conf/editor-plugin.properties"));
		admin.form("/calrinor/config/plugins/editor/context", "text", "<beans/>", "save", "Save");
		assertEquals("<beans/>", read("conf/editor-plugin.xml"));
		// The plugin's table row: its name followed by three cells that must all read true.
		assertTrue(admin.get("/calrinor/config/plugins").body.contains("<td>editor</td><td>true</td><td>true</td><td>true</td>"));
	}

	@Test
	public void loggingEditorsWriteLogbackFiles() throws Exception {
		// The license field is static, so the value set here stays in place for tests that run
		// after this one.
		TestServer.license = TestServer.license("d=1|spd=4|cps=4");
		TestServer server = new TestServer();
		// Spaces are put around the equals sign in the shipped logback.properties so the form
		// below is tested against them.
		server.replace("tomcat/custom/classes/logback.properties", "calrinor.log.dir=", "calrinor.log.dir = ");
		start(server);
		Browser.Response page = admin.get("/calrinor/config/logging/properties");
		assertTrue(page.body, page.body.contains("name=\"calrinor.log.level\" value=\"INFO\""));
		// spaces around the equals sign belong to neither name nor value
		assertTrue(page.body, page.body.contains("name=\"calrinor.log.dir\" value=\"${catalina.base}/logs\""));
		// Only the level field is posted; the check below shows it was written back as name=value
		// without spaces.
		admin.form("/calrinor/config/logging/properties", "calrinor.log.level", "DEBUG", "save", "Save");
		// The leading newline makes the match start a line, not the tail of another key.
		assertTrue(read("tomcat/custom/classes/logback.properties").contains("\ncalrinor.log.level=DEBUG"));
		assertTrue(admin.get("/calrinor/config/logging/context").body.contains("appender name=&quot;calrinor&quot;"));
		admin.form("/calrinor/config/logging/context", "text", "<configuration/>", "save", "Save");
		assertEquals("<configuration/>", read("tomcat/custom/classes/logback.xml"));
	}

	@Test
	public void adminPasswordChangesAfterTheChecks() throws Exception {
		start(TestServer.startLicensed());
		// Each row holds the old password, the new password, its confirmation and the message the
		// page must show.
		String[][] refused = {{"calrinor-admin", "short", "short", "too short"},
				{"calrinor-admin", "new-password", "other-password", "do not match"},
				{"calrinor-admin", "calrinor-admin", "calrinor-admin", "must be different"},
				{"wrong-password", "new-password", "new-password", "Incorrect old password"}};
		for (String[] r : refused) {
			Browser.Response page = admin.form("/calrinor/config/users", "oldPassword", r[0], "newPassword1", r[1], "newPassword2", r[2], "submit", "Change");
			assertTrue(page.body, page.body.contains(r[3]));
		}
		// The users file as it was, compared after the successful change.
		String users = read("webapps/WEB-INF/user-service.properties");
		assertTrue(admin.form("/calrinor/config/users", "oldPassword", "calrinor-admin", "newPassword1", "new-password",
				"newPassword2", "new-password", "submit", "Change").body.contains("Password changed"));
		assertFalse(users.equals(read("webapps/WEB-INF/user-service.properties")));
		// Restarting shows the new password outlasts the running server.
		server.stop();
		server.start();
		assertFalse(server.browser().login("admin", "calrinor-admin"));
		assertTrue(server.browser().login("admin", "new-password"));
	}

	@Test
	public void backupsAreMadeRestoredExportedDeletedAndImported() throws Exception {
		start(TestServer.startLicensed());
		// No timestamp and no file: creating a backup needs neither.
		Browser.Response page = backups("backup", "", "", new byte[0]);
		assertTrue(page.body, page.body.contains("Created configuration backup"));
		// The new backup's timestamp is taken from the first radio button on the result page.
		Matcher radio = Pattern.compile("name=\"timestamp\" value=\"([0-9]+)\"").matcher(page.body);
		assertTrue(radio.find());
		String timestamp = radio.group(1);
		String support = read("conf/serversupport.txt");
		// A file the backup covers is changed, so the restore has something to undo.
		Files.write(server.file("conf/serversupport.txt"), "changed".getBytes("UTF-8"));
		assertTrue(backups("restore", timestamp, "", new byte[0]).body.contains("Restored configuration"));
		assertEquals(support, read("conf/serversupport.txt"));

		// The exported bytes are kept for re-import after the stored zip is deleted.
		Browser.Response export = backups("export", timestamp, "", new byte[0]);
		assertEquals("attachment; filename=" + timestamp + ".zip", export.header("Content-Disposition"));
		Path zip = server.file("backups/" + timestamp + ".zip");
		assertTrue(backups("delete", timestamp, "", new byte[0]).body.contains("Deleted configuration backup"));
		assertFalse(Files.exists(zip));
		// The directory part of the uploaded name is dropped, so the file lands as
		// backups/<timestamp>.zip.
		assertTrue(backups("import", "", "dir/" + timestamp + ".zip", export.bytes).body.contains("Imported configuration backup"));
		assertTrue(Files.exists(zip));

		// A name not of the form timestamp.zip is refused even though the contents are a valid
		// export.
		assertTrue(backups("import", "", "notes.txt", export.bytes).body.contains("Invalid backup file name notes.txt"));
		// A well-formed zip whose only entry is an unrelated file; uploaded as 1.zip it must be
		// refused and not stored.
		ByteArrayOutputStream other = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(other)) {
			out.putNextEntry(new ZipEntry("notes.txt"));
		}
		// The < after "file" pins the bare message, which keeps it apart from the file-name
		// message above.
		assertTrue(backups("import", "", "1.zip", other.toByteArray()).body.contains("Invalid backup file<"));
		assertFalse(Files.exists(server.file("backups/1.zip")));

		// a listed file missing: the backup fails and leaves no zip
		int zips = server.file("backups").toFile().list().length;
		Files.delete(server.file("webapps/clientaccesspolicy.xml"));
		assertEquals(500, backups("backup", "", "", new byte[0]).status);
		// Counting directory entries catches a leftover partial zip whatever its name.
		assertEquals(zips, server.file("backups").toFile().list().length);
	}
}
