package gov.nist.NLSAMLPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.impl.client.HttpClients;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bluejungle.framework.expressions.IEvalValue;
import com.bluejungle.pf.domain.destiny.subject.Subject;
import com.bluejungle.pf.domain.destiny.subject.SubjectType;
import com.sun.net.httpserver.HttpsServer;

import samlproxy.SAMLProxy;

public class UserAttrProviderModTest {
	// init() adds "nlCache" to the singleton CacheManager, so one plug-in serves every test
	static UserAttrProviderMod plugin;
	HttpsServer proxy;

	@BeforeClass
	public static void initPlugin() throws Exception {
		plugin = new UserAttrProviderMod();
		plugin.init();
	}

	@Before
	public void startProxy() throws Exception {
		proxy = SAMLProxy.start();
	}

	@After
	public void stopProxy() {
		proxy.stop(0);
	}

	/**
	 * Unwraps the plug-in's answer, so a test sees a null answer from getAttribute as null and
	 * anything else as its raw value.
	 */
	static Object lookup(String subject, String attribute) throws Exception {
		IEvalValue value = plugin.getAttribute(new Subject(subject, SubjectType.USER), attribute);
		return value == null ? null : value.getValue();
	}

	@Test
	public void getAttributeReturnsEmailFromProxy() throws Exception {
		assertEquals("jdoe@example.org", lookup("jdoe", "email"));
	}

	@Test
	public void doPostReturnsEveryValue() throws Exception {
		// The expected list gives the values in a fixed order, so the test also checks that doPost
		// keeps the proxy's order.
		assertEquals(Arrays.asList("staff", "auditors", "admins"),
				new HTTPSTransmitter().doPost("jdoe", "groups").get("groups"));
	}

	@Test(expected = SSLPeerUnverifiedException.class)
	public void doPostRefusesACertificateForAnotherHost() throws Exception {
		// the proxy's certificate is issued to localhost
		HTTPSTransmitter transmitter = new HTTPSTransmitter();
		// Only the host changes, so the request still reaches the same server on the same port and
		// path, and the handshake fails on the host-name check.
		transmitter.setProxyURL(transmitter.getProxyURL().replace("localhost", "127.0.0.1"));
		transmitter.doPost("jdoe", "email");
	}

	@Test(expected = InvalidClassException.class)
	public void doPostReadsNothingButAnAttributeMap() throws Exception {
		// This adds a second handler to the running proxy that answers with a well-formed HashMap
		// holding a Date, so the expected InvalidClassException shows that doPost refuses classes
		// inside the map, not just a wrong outer type.
		proxy.createContext("/dates/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
			out.writeObject(new HashMap<String, Object>(Collections.singletonMap("when", new Date())));
			out.close();
		});
		HTTPSTransmitter transmitter = new HTTPSTransmitter();
		// Resolving the absolute path "/dates/" against the proxy URL keeps its scheme, host and
		// port but replaces the path.
		transmitter.setProxyURL(new URL(new URL(transmitter.getProxyURL()), "/dates/").toString());
		transmitter.doPost("jdoe", "email");
	}

	@Test
	public void transmitterReadsItsResourcesFromAJar() throws Exception {
		File jar = File.createTempFile("plugin", ".jar");
		jar.deleteOnExit();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The class, its inner class and the three resources are copied from target/classes,
			// so the build output must exist; otherwise Files.copy throws.
			for (String name : new String[] { "gov/nist/NLSAMLPlugin/HTTPSTransmitter.class",
					"gov/nist/NLSAMLPlugin/HTTPSTransmitter$1.class", "config.properties", "abacClient.jks",
					"truststore.jks" }) {
				out.putNextEntry(new JarEntry(name));
				Files.copy(Paths.get("target/classes", name), out);
			}
		}
		URL[] path = { jar.toURI().toURL(), HttpClients.class.getProtectionDomain().getCodeSource().getLocation(),
				HttpRequest.class.getProtectionDomain().getCodeSource().getLocation(),
				LogFactory.class.getProtectionDomain().getCodeSource().getLocation() };
		// A null parent hides the test class path, so the loader sees only the jar, the three
		// library jars and the platform classes, and the constructor must find its resources in
		// the jar.
		try (URLClassLoader loader = new URLClassLoader(path, null)) {
			loader.loadClass(HTTPSTransmitter.class.getName()).getConstructor().newInstance();
		}
	}

	@Test
	public void attributeTheSubjectLacksGivesNoOtherValue() throws Exception {
		lookup("jdoe", "email");
		// A missing attribute is expected as an empty string, which differs from the null the
		// plug-in gives when the proxy cannot be reached.
		assertEquals("", lookup("jdoe", "phone"));
	}

	@Test
	public void withProxyDownOnlyCachedLookupsAnswer() throws Exception {
		// Asking for email while the proxy is up lets the plug-in cache it before the proxy stops.
		lookup("jdoe", "email");
		proxy.stop(0);
		assertEquals("jdoe@example.org", lookup("jdoe", "email"));
		// No test asks the plug-in for groups, so it cannot be in the shared cache, and with the
		// proxy down the lookup gives null.
		assertNull(lookup("jdoe", "groups"));
	}
}
