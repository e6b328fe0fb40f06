package gov.nist.NLSAMLPlugin;

import com.bluejungle.pf.domain.destiny.subject.IDSubject;
import com.bluejungle.pf.domain.destiny.subject.Subject;
import com.bluejungle.pf.domain.destiny.subject.SubjectType;

public class App {
	public static void main(String[] args) throws Exception {
	
		IDSubject hi = new Subject("jdoe", SubjectType.USER);
		UserAttrProviderMod uapm = new UserAttrProviderMod();
		uapm.init();
		uapm.getAttribute(hi, "email");
	}
}
