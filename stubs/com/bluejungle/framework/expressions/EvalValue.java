// Stand-in for the policy engine SDK that loads this plug-in (the real one cannot be had).
package com.bluejungle.framework.expressions;

public class EvalValue implements IEvalValue {
	private final Object value;

	public EvalValue(ValueType type, Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
