/*
 * Wraps an S-Expression as an event, so an observed event can be passed on in serialised form.
 */
package de.milaro.core.sexpression.util.event;

import de.milaro.core.base.event.Event;
import de.milaro.core.sexpression.SExpression;

public class GenericObserverEvent implements Event {
	private SExpression content;

	public GenericObserverEvent(SExpression content) {
		this.content = content;
	}

	public SExpression getContent() {
		return content;
	}
}
