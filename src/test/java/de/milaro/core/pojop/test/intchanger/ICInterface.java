/*
 * Declares the IntChanger calls a proxy can make, with observer registration inherited from
 * Observable. The annotations give timeoutTest1's argument a millisecond timescale and give
 * timeoutTest2 a 20000 ms timeout.
 */
package de.milaro.core.pojop.test.intchanger;

import de.milaro.core.base.Annotations;
import de.milaro.core.base.event.Observable;

import java.util.Map;

public interface ICInterface extends Observable<TestEvent>{
	int add(int i, int change);
	boolean etest(boolean b);
	void event();
	Map<Integer, String> mt2(Map<Integer,String> mp);
	void timeoutTest1(@Annotations.ParameterTimeoutAnnotation(timescale = Annotations.TimeScale.MILLISECONDS) long millis);
	
	@Annotations.MethodTimeoutAnnotation(timeoutMillis = 20000)
	void timeoutTest2();
}
