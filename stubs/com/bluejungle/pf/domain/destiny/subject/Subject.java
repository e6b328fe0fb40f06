// Stand-in for the policy engine SDK that loads this plug-in (the real one cannot be had).
package com.bluejungle.pf.domain.destiny.subject;

public class Subject implements IDSubject {
	private final String id;

	public Subject(String id, SubjectType type) {
		this.id = id;
	}

	/** The host hands the subject's id on as its string form. */
	public String toString() {
		return id;
	}
}
