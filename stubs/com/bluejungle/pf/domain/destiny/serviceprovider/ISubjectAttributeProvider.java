// Stand-in for the policy engine SDK that loads this plug-in (the real one cannot be had).
package com.bluejungle.pf.domain.destiny.serviceprovider;

import com.bluejungle.framework.expressions.IEvalValue;
import com.bluejungle.pf.domain.destiny.subject.IDSubject;

/** What the host calls on a subject-attribute plug-in. */
public interface ISubjectAttributeProvider {
	void init() throws Exception;

	IEvalValue getAttribute(IDSubject subject, String attribute) throws ServiceProviderException;
}
