package de.milaro.core.pojop.test.intchanger;

import de.milaro.core.base.event.Event;

/**
 * Event fired by IntChanger; it carries one int value.
 */
public class TestEvent implements Event {
	private int value;

	/**
	 * Built without an argument, value stays 0 until setValue is called.
	 */
	public TestEvent() {
	}

	public TestEvent(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
