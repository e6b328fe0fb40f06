// Stand-in for the policy engine SDK that loads this plug-in (the real one cannot be had).
package com.bluejungle.pf.domain.destiny.serviceprovider;

public class ServiceProviderException extends Exception {
	private static final long serialVersionUID = 1L;
}
