/*
 * Runs the container in a child JVM over a temporary server folder holding two WARs, waits for its
 * started marker file, then checks per-port deployment, the console log and the socket command
 * protocol. The static state set up in startContainer is shared by every test, and the stop test
 * is ordered last so the others still reach a live process.
 */
package com.obvaren.gespage.container;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// Lance le conteneur dans une JVM fille sur un dossier serveur temporaire
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

	/**
	 * Passed as the container's second argument; commands answer only when they carry this value.
	 */
	static final int PID = 4242;
	@TempDir
	static Path tmp;
	static File root;
	static int port;
	static Process container;

	@BeforeAll
	static void startContainer() throws Exception {
		root = tmp.resolve("server").toFile();
		new File(root, "lib/deploy/external").mkdirs();
		// The source path is relative, so it resolves against the working directory of the test
		// run.
		Files.copy(Path.of("server/config/domain.xml"), Files.createDirectories(root.toPath().resolve("config")).resolve("domain.xml"));
		Files.writeString(root.toPath().resolve("config/domain-passwords"), "key");
		war(new File(root, "lib/deploy/inner.war"), "inner-page");
		war(new File(root, "lib/deploy/external/outer.war"), "outer-page");
		File props = new File(tmp.toFile(), "system.properties");
		// Backslashes become forward slashes because a backslash is an escape character in a
		// properties file.
		Files.writeString(props.toPath(), "gf.gespage.path=" + root.getAbsolutePath().replace('\\', '/') + "\n");
		// Port 0 makes the system pick a free port, which is released again so the container can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The child uses the test classpath, and its stderr is merged into stdout and written to
		// console.txt.
		container = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + tmp,
				"-Dcom.obvaren.gespage.config.sysprops=" + props, Main.class.getName(), "" + port, "" + PID)
				.redirectErrorStream(true).redirectOutput(tmp.resolve("console.txt").toFile()).start();
		// Polls every 500 ms, 240 times, so about two minutes; a timeout is not reported here but
		// by the first test's assertion.
		for (int i = 0; i < 240 && !new File(root, Main.APP_STARTED_FILE).exists(); i++)
			Thread.sleep(500);
	}

	@AfterAll
	static void kill() {
		// Forced kill so the child does not outlive the run if the stop test failed.
		container.destroyForcibly();
	}

	static void war(File war, String page) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write(page.getBytes());
		}
	}

	static int http(int http_port, String app) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + http_port + "/" + app + "/").openConnection();
		// A 404 comes back as a code here rather than as an exception.
		return c.getResponseCode();
	}

	// envoie une commande au conteneur et renvoie sa réponse (null : pas de réponse)
	static String send(String command) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			new PrintWriter(s.getOutputStream(), true).println(command);
			// readLine gives null when the container closes the socket without replying.
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	@Test
	void startDeploysEachFolderOnItsVirtualServer() throws Exception {
		assertTrue(new File(root, Main.APP_STARTED_FILE).exists());
		assertEquals(200, http(8080, "inner"));
		assertEquals(404, http(8081, "inner"));
		assertEquals(200, http(8081, "outer"));
		assertEquals(404, http(8080, "outer"));
		File[] instances = tmp.resolve(Main.GF_TMP_PATH).toFile().listFiles();
		assertTrue(new File(instances[0], "config/domain-passwords").exists());
	}

	@Test
	void consoleOutputGoesToTheLogFile() throws Exception {
		String log = Files.readString(tmp.resolve(Main.GF_TMP_PATH + "0.log"));
		assertTrue(log.contains("STDOUT: [CONTAINER] Program arguments: " + port + " " + PID), log);
	}

	@Test
	void statusAnswersOnlyItsOwnPid() throws Exception {
		assertEquals("1", send("Status " + PID));
		// A wrong PID or an unknown command gets no reply, and the final status shows nothing was
		// stopped.
		assertNull(send("Status " + (PID + 1)));
		assertNull(send("Stop " + (PID + 1)));
		assertNull(send("Hello"));
		assertEquals("1", send("Status " + PID));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void stopEndsTheContainer() throws Exception {
		assertEquals("1", send("Stop " + PID));
		assertTrue(container.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, container.exitValue());
		assertFalse(new File(root, Main.APP_STARTED_FILE).exists());
	}
}
