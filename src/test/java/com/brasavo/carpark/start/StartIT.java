/*
 * Integration tests that run bin/lib/carpark-start.jar as a separate JVM in a fresh home built by
 * stubs/make-home.sh, then check its exit status, console output, daily log and plugins folder.
 * Each test calls makeHome, optionally request, then start, and reads results with appLines.
 * request writes the one-shot file that the stub App echoes and deletes, so it must be rewritten
 * before each start that needs it. Log lines pile up across starts in one test, so expected counts
 * include earlier runs.
 */
package com.brasavo.carpark.start;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs target/carpark-start.jar as its users do, in homes laid out by stubs/make-home.sh.
 */
class StartIT {

	/**
	 * JUnit gives each test its own empty directory, so homes never share logs or plugins.
	 */
	@TempDir
	Path tmp;

	/**
	 * Java of the test JVM, used to start the jar and passed as JAVA_HOME to every child.
	 */
	private static final String JAVA_HOME = System.getProperty("java.home");

	/**
	 * Merges stderr into stdout and reads to end of stream before waitFor, so a child filling the
	 * pipe cannot stall; fails after 60 seconds or on a wrong status, with the output as message.
	 */
	private static String run(File dir, List<String> command, int status) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		pb.environment().put("JAVA_HOME", JAVA_HOME);
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String output = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertEquals(status, p.exitValue(), output);
		return output;
	}

	private Path makeHome(String name, String conf) throws Exception {
		Path home = tmp.resolve(name);
		// The script must exit 0; with conf null the home keeps whatever conf the script made.
		run(new File("."), Arrays.asList("bash", "stubs/make-home.sh", home.toString()), 0);
		if (conf != null) {
			Files.createDirectories(home.resolve("conf"));
			Files.write(home.resolve("conf/carpark.conf"), conf.getBytes(StandardCharsets.UTF_8));
		}
		return home;
	}

	/**
	 * The home is the working directory, and extra args go after the jar path.
	 */
	private static String start(Path home, int status, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(JAVA_HOME + "/bin/java", "-jar",
				home.resolve("bin/lib/carpark-start.jar").toString()));
		command.addAll(Arrays.asList(args));
		return run(home.toFile(), command, status);
	}

	private static Path logsDir(Path home) {
		return home.resolve("local/logs");
	}

	/**
	 * Today's log is systemout_ plus LocalDate.now() in ISO form; ": app " keeps the stub's own
	 * line and drops echoed request lines such as "busy".
	 */
	private static List<String> appLines(Path home) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(logsDir(home).resolve("systemout_" + LocalDate.now() + ".log"))) {
			if (line.contains(": app ")) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Overwrites any earlier request, with no trailing newline.
	 */
	private static void request(Path home, String line) throws Exception {
		Files.write(Files.createDirectories(home.resolve("local")).resolve("app-requests.txt"), line.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void launch() throws Exception {
		Path home = makeHome("home", "Xms=64m\nXmx=128m\n");
		start(home, 0, "a", "b");
		// Conf memory values become -Xms64m and -Xmx128m ahead of the user arguments.
		assertTrue(appLines(home).get(0).endsWith("app com.brasavo.carpark_1.jar [-Xms64m, -Xmx128m] [a, b]"));

		// An empty Xmx is expected to make both flags computed, so -Xms64m must not survive.
		Files.write(home.resolve("conf/carpark.conf"), "Xms=64m\nXmx=\n".getBytes(StandardCharsets.UTF_8));
		start(home, 0);
		String computed = appLines(home).get(1);
		assertTrue(computed.matches(".* \\[-Xms\\d+m, -Xmx\\d+m\\] \\[\\]"), computed);
		assertFalse(computed.contains("-Xms64m"), computed);

		// With the only app jar gone, the launcher is expected to exit 255 naming the plugins
		// folder.
		Files.delete(home.resolve("plugins/com.brasavo.carpark_1.jar"));
		assertTrue(start(home, 255).contains("com.brasavo.carpark_xxx.jar not found! path:" + home.resolve("plugins")));
	}

	@Test
	void dailyLog() throws Exception {
		Path home = makeHome("home", null);
		Path logs = Files.createDirectories(logsDir(home));
		LocalDate today = LocalDate.now();
		// Logs 10, 7 and 2 days old plus two names without a date: only the 10-day-old one should
		// be removed.
		for (String name : new String[] { "systemout_" + today.minusDays(10) + ".log",
				"systemout_" + today.minusDays(7) + ".log", "systemout_" + today.minusDays(2) + ".log",
				"systemout_x.log", "other.log" }) {
			Files.createFile(logs.resolve(name));
		}
		start(home, 0, "first");
		start(home, 0, "second");

		List<String> lines = Files.readAllLines(logs.resolve("systemout_" + today + ".log"));
		// Two starts append to one file, one line each since no request file exists.
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).matches(today + " \\d\\d:\\d\\d:\\d\\d \\d{3}: app .* \\[first\\]"), lines.get(0));
		assertTrue(lines.get(1).endsWith(" [second]"), lines.get(1));
		assertFalse(Files.exists(logs.resolve("systemout_" + today.minusDays(10) + ".log")));
		assertTrue(Files.exists(logs.resolve("systemout_" + today.minusDays(7) + ".log")));
		assertTrue(Files.exists(logs.resolve("systemout_" + today.minusDays(2) + ".log")));
		assertTrue(Files.exists(logs.resolve("systemout_x.log")));
		assertTrue(Files.exists(logs.resolve("other.log")));
	}

	@Test
	void restart() throws Exception {
		Path home = makeHome("home", null);
		// The restart marker should run the app twice, giving two lines.
		request(home, "restartSystemkipwovoegoodok");
		start(home, 0);
		assertEquals(2, appLines(home).size());

		// The marker comes after lines that keep the log writer busy while the application exits.
		request(home, String.join("\n", Collections.nCopies(2000, "busy")) + "\nrestartSystemkipwovoegoodok");
		start(home, 0);
		assertEquals(4, appLines(home).size());
	}

	@Test
	void upgrade() throws Exception {
		Path home = makeHome("home", null);
		Path pkg = Files.copy(home.resolve("plugins/com.brasavo.carpark_1.jar"),
				Files.createDirectories(tmp.resolve("pkg")).resolve("com.brasavo.carpark_2.jar"));
		// The upgrade prefix is followed by the package path; the second run must come from the _2
		// jar, which must be the only plugin left.
		request(home, "startupdateprocesskip_" + pkg);
		start(home, 0);
		assertTrue(appLines(home).get(1).contains(" app com.brasavo.carpark_2.jar "), appLines(home).toString());
		assertArrayEquals(new String[] { "com.brasavo.carpark_2.jar" }, home.resolve("plugins").toFile().list());

		// The stub upgrader exits 1 on a missing package; one new line means the app is not run
		// again.
		request(home, "startupdateprocesskip_" + tmp.resolve("pkg/missing.jar"));
		start(home, 0);
		assertEquals(3, appLines(home).size());
	}

	@Test
	void installPathCheck() throws Exception {
		// With startGui=false the path complaint is expected in console output with status 255.
		Path spaced = makeHome("car park", "startGui=false\n");
		String output = start(spaced, 255);
		assertTrue(output.contains(spaced + "\n 存在有空格的文件目录。"), output);

		Path chinese = makeHome("停车场", "startGui=false\n");
		output = start(chinese, 255);
		assertTrue(output.contains(chinese + "\n 存在中文或其它字符目录。"), output);
		// The path check must fail before any log folder is created.
		assertFalse(Files.exists(chinese.resolve("local/logs")));
	}
}
