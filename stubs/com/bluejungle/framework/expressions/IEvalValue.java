// Stand-in for the policy engine SDK that loads this plug-in (the real one cannot be had).
package com.bluejungle.framework.expressions;

public interface IEvalValue {
	Object getValue();
}
