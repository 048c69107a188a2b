/*
 * Runs the packaged agent on the stand-in client in a child JVM, a test a job, and hands
 * CloudBrand's transformer, taken from premain, classes that it can't read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks the packaged agent end to end: each test starts the client's main class in a separate JVM
 * with the agent jar and feature properties, then matches the lines it prints for title, brand,
 * version, frame limit, window flags and icon sizes. Every launch goes through run, which also
 * fails the test on a nonzero exit. The newer patches are expected only with cloud.javaMajor=25,
 * and javaVersionGate checks that with 24, or with the property absent, the output stays exactly
 * as the unpatched client prints it. The last test skips the child JVM and calls the brand
 * transformer directly with damaged class bytes.
 */
class CloudAgentIT {
	/**
	 * Text after "=" in this option is handed to the agent as its argument string, which the brand
	 * tests set to Sky.
	 */
	private static final String AGENT = "-javaagent:target/cloud-agent.jar";
	private static final String JAVA_25 = "-Dcloud.javaMajor=25";

	/** Start the stand-in client with its arguments (limit, flags, active) and JVM options. */
	private static String run(String arguments, String... options) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		// Matches the UTF-8 decoding below, so the middle dot in the version line compares equal.
		command.add("-Dstdout.encoding=UTF-8");
		// Options go before the class path and main class so the JVM reads them rather than the
		// program.
		command.addAll(List.of(options));
		command.addAll(List.of("-cp", "target/test-classes", "net.minecraft.client.Minecraft"));
		command.addAll(List.of(arguments.split(" ")));
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), out);
		return out;
	}

	@Test
	void brand() throws Exception {
		assertTrue(run("144 0 false", AGENT + "=Sky").contains("brand: Sky\n"));
		assertTrue(run("144 0 false", AGENT).contains("brand: Cloud Client\n"));
	}

	@Test
	void windowTitle() throws Exception {
		assertTrue(run("144 0 false", AGENT + "=Sky").startsWith("title: Sky\n"));
	}

	@Test
	void titleScreen() throws Exception {
		// The title screen takes its brand from cloud.brand, not the agent argument: with only
		// "=Sky" the default name appears.
		assertTrue(run("144 0 false", AGENT, JAVA_25, "-Dcloud.brand=Sky").contains("version: Minecraft 1.21 \u00b7 Sky\n"));
		assertTrue(run("144 0 false", AGENT + "=Sky", JAVA_25).contains("version: Minecraft 1.21 \u00b7 Cloud Client\n"));
	}

	@Test
	void backgroundCap() throws Exception {
		// Expected 30 only for an inactive window whose limit exceeds 30: 144 drops to 30, 20
		// stays, an active window keeps 144, and no property keeps 144.
		String cap = "-Dcloud.backgroundCap=true";
		assertTrue(run("144 0 false", AGENT, JAVA_25, cap).contains("limit: 30\n"));
		assertTrue(run("20 0 false", AGENT, JAVA_25, cap).contains("limit: 20\n"));
		assertTrue(run("144 0 true", AGENT, JAVA_25, cap).contains("limit: 144\n"));
		assertTrue(run("144 0 false", AGENT, JAVA_25).contains("limit: 144\n"));
	}

	/**
	 * The expected 16385 is the input with only the 8192 bit cleared, read back because the window
	 * returns its flags as the handle.
	 */
	@Test
	void lowDpi() throws Exception {
		// 24577 is 16384 + 8192 + 1.
		assertTrue(run("144 24577 false", AGENT, JAVA_25, "-Dcloud.lowDpi=true").contains("flags: 16385\n"));
	}

	@Test
	void windowIcon(@TempDir Path folder) throws Exception {
		// Only the length is compared, so 123 zero bytes suffice.
		Path icon = Files.write(folder.resolve("icon.png"), new byte[123]);
		// The icons are printed last, so this is the only one.
		assertTrue(run("144 0 false", AGENT, JAVA_25, "-Dcloud.windowIcon=" + icon).endsWith("flags: 0\nicon: 123 bytes\n"));
	}

	@Test
	void javaVersionGate() throws Exception {
		// "-Dcloud.none" sets an unrelated property, leaving javaMajor unset; all features are on,
		// yet 8193 and the 1024 and 4096 byte icons come back unpatched.
		for (String major : new String[] {"-Dcloud.javaMajor=24", "-Dcloud.none"}) {
			assertEquals("title: Sky\nbrand: Sky\nversion: Minecraft 1.21\nlimit: 144\nflags: 8193\n"
				+ "icon: 1024 bytes\nicon: 4096 bytes\n", run("144 8193 false", AGENT + "=Sky", major,
				"-Dcloud.backgroundCap=true", "-Dcloud.lowDpi=true", "-Dcloud.windowIcon=pom.xml"));
		}
	}

	@Test
	void unreadableClassesLoadUnchanged() throws Exception {
		ClassFileTransformer[] brand = new ClassFileTransformer[1];
		// Every call on the proxy stores its first argument as the transformer, so the test relies
		// on premain passing it first.
		CloudBrand.premain("Sky", (Instrumentation) Proxy.newProxyInstance(CloudAgentIT.class.getClassLoader(),
			new Class<?>[] {Instrumentation.class}, (proxy, method, arguments) -> brand[0] = (ClassFileTransformer) arguments[0]));
		String name = "net/minecraft/client/ClientBrandRetriever";
		byte[] real = Files.readAllBytes(Path.of("target/test-classes", name + ".class"));
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			// Half a real class file cannot be read; null means the class loads unchanged.
			assertNull(brand[0].transform(null, name, null, null, Arrays.copyOf(real, real.length / 2)));
			// Tag 2 is no constant kind; the zeros after it would be a valid empty class.
			byte[] unknown = Arrays.copyOf(new byte[] {-54, -2, -70, -66, 0, 0, 0, 61, 0, 2, 2}, 23);
			assertNull(brand[0].transform(null, name, null, null, unknown));
			// A pool count of 65534 leaves no room for two more entries; that is skipped silently.
			assertNull(brand[0].transform(null, name, null, null, new byte[] {-54, -2, -70, -66, 0, 0, 0, 61, -1, -2}));
		} finally {
			// Restored even when an assertion throws, so later tests print normally.
			System.setErr(err);
		}
		// Exactly two messages: the truncated file and the unknown tag, none for the oversized
		// pool count.
		assertEquals(("Cloud branding unavailable for " + name + "\n").repeat(2), printed.toString());
	}
}
