/*
 * Runs the attribute provider once by hand: it initialises it, asks for the "email" attribute of
 * the user subject "jdoe", and prints the value it gets back, or null.
 */
package gov.nist.NLSAMLPlugin;

import com.bluejungle.framework.expressions.IEvalValue;
import com.bluejungle.pf.domain.destiny.subject.IDSubject;
import com.bluejungle.pf.domain.destiny.subject.Subject;
import com.bluejungle.pf.domain.destiny.subject.SubjectType;

public class App {
	public static void main(String[] args) throws Exception {
	
		IDSubject subject = new Subject("jdoe", SubjectType.USER);
		UserAttrProviderMod uapm = new UserAttrProviderMod();
		uapm.init();
		// On a cache miss this sends an HTTPS request. If any step fails, getAttribute returns
		// null rather than throwing.
		IEvalValue value = uapm.getAttribute(subject, "email");
		System.out.println(value == null ? null : value.getValue());
		// ehcache's threads would keep the JVM alive after main returns
		UserAttrProviderMod.manager.shutdown();
	}
}
