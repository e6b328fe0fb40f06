package gov.nist.NLSAMLPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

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
		assertEquals(Arrays.asList("staff", "auditors", "admins"),
				new HTTPSTransmitter().doPost("jdoe", "groups").get("groups"));
	}

	@Test
	public void attributeTheSubjectLacksGivesNoOtherValue() throws Exception {
		lookup("jdoe", "email");
		assertEquals("", lookup("jdoe", "phone"));
	}

	@Test
	public void withProxyDownOnlyCachedLookupsAnswer() throws Exception {
		lookup("jdoe", "email");
		proxy.stop(0);
		assertEquals("jdoe@example.org", lookup("jdoe", "email"));
		assertNull(lookup("jdoe", "groups"));
	}
}
