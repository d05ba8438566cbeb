/*
 * Acts as the published target in the POJOP tests. It implements ICInterface and extends
 * AbstractObservable, so event() delivers a TestEvent to registered observers. Its methods cover
 * many argument and result shapes: primitives, enums, arrays, maps, lists, arbitrary objects, a
 * thrown exception, and long sleeps for timeout handling. inc and dec use the stdChange value set
 * by the constructor or by setStdChange.
 */
package de.milaro.core.pojop.test.intchanger;

import de.milaro.core.base.Annotations;
import de.milaro.core.base.MethodDescriptor;
import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.base.event.AbstractObservable;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@ObjectDescriptor.classHelp(helpText = "int changer")
public class IntChanger extends AbstractObservable<TestEvent> implements ICInterface{
	public enum TestEnum{
		ONE,TWO,THREE
	}
	
	public void timeoutTest1(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The body sleeps 15000 ms, which is less than both the 30000 ms set here and the 20000 ms the
	 * interface declares.
	 */
	@Annotations.MethodTimeoutAnnotation(timeoutMillis=30000)
	public void timeoutTest2()
	{
		try {
			Thread.sleep(15000);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}		
	}
	
	public IntChanger()
	{
		this(1);
	}
	
	/**
	 * The Integer is unboxed into the int field, so passing null throws a NullPointerException.
	 */
	public IntChanger(Integer stdChange)
	{
		this.stdChange=stdChange;
	}
	
	@MethodDescriptor.methodHelp(helpText = "increments given integer by standard change value")
	public int inc(@MethodDescriptor.parameterHelp(paraName = "input", helpText = "integer to increment") int i)
	{	
		return i+stdChange;
	}
	
	public TestEnum enumtest(TestEnum e)
	{
		return e;
	}

	public int add(@MethodDescriptor.parameterHelp(paraName = "input", helpText = "") int i,
			@MethodDescriptor.parameterHelp(paraName = "change", helpText = "") int change){
		return i + change;
	}
	
	public int dec(@MethodDescriptor.parameterHelp(paraName = "input", helpText = "") int i)
	{
		return i-stdChange;
	}
	
	public int getStdChange()
	{
		return stdChange;
	}
	
	public void setStdChange(int stdChange)
	{
		this.stdChange=stdChange;
	}
	
	public int getTestVal()
	{
		return 42;
	}
	
	public void setTestVal(int val)
	{
		
	}
	
	/**
	 * Doubles every element in place and returns the same array, so {{1,2},{3}} becomes
	 * {{2,4},{6}} for the caller too.
	 */
	public int[][] test(int[][] a)
	{
		for(int i=0;i<a.length;i++)
			for(int j=0;j<a[i].length;j++)
				a[i][j]*=2;
		return a;
	}
	
	public int[] test(int[] a)
	{
		for(int i=0;i<a.length;i++)
			a[i]*=2;
		return a;
	}
	
	public double test2(double a)
	{
		return 2*a;
	}
	
	public Object otest(Object o)
	{
		return o;
	}
	
	public TestObject stest(TestObject o)
	{
		return o;
	}	
	
	public boolean etest(boolean b){
		// A true argument throws InvalidParameterException, giving the tests a call that fails;
		// false is returned unchanged.
		if (b)
			throw new InvalidParameterException("b is true");
		return b;
	}
	
	public int sub(@MethodDescriptor.parameterHelp(paraName = "input", helpText = "") int i,
			@MethodDescriptor.parameterHelp(paraName = "decrement", helpText = "") int change){
		return i - change;
	}
	
	private int stdChange;

	@Override
	public void event() {
		// The value 42 is what NetworkPublisherTest expects to find in the serialised event.
		fireEvent(new TestEvent(42));
	}
	
	public Map<Integer, String> maptest() {
		Map<Integer, String> map=new HashMap<Integer, String>();
		map.put(123, "abc");
		map.put(456, "def");
		return map;
	}
	
	/**
	 * Writes into the given map and returns it, overwriting any existing entries for keys 123 and
	 * 456.
	 */
	public Map<Integer, String> mt2(Map<Integer, String> map) {
		map.put(123, "abc");
		map.put(456, "def");
		return map;
	}
	
	public ArrayList<Integer> listtest() {
		ArrayList<Integer> rt=new ArrayList<Integer>();
		rt.add(1);
		rt.add(2);
		rt.add(3);
		return rt;
	}
	
	/**
	 * Each set element adds two entries, in set iteration order, so {3} gives [6, 12].
	 */
	public ArrayList<Integer> lt2(Set<Integer> l) {
		ArrayList<Integer> rt=new ArrayList<Integer>();
		for(int i : l)
		{
			rt.add(2*i);
			rt.add(4*i);
		}
		return rt;
	}
}
