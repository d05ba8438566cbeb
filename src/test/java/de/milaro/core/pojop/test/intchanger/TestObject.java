/*
 * Round-trips through the s-expression serialiser as a two-element Struct holding val and val2.
 * The static deserialise method rebuilds an object from that form.
 */
package de.milaro.core.pojop.test.intchanger;

import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialisable;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialisable;

public class TestObject implements Serialisable, Deserialisable {
	private int val;
	private String val2;
	
	private TestObject me; //useful for testing if this==this.me
	
	public TestObject() {
		val=0;
	}
	
	public TestObject(int val) {
		this.val = val;
	}
	
	public int getVal() {
		return val;
	}
	
	public String getVal2() {
		return val2;
	}
	
	/**
	 * me is not part of the serialised form, so an object returned by deserialise has me set to
	 * null until initialize links it to itself.
	 */
	public void initialize() {
		val2="abc";
		setMe(this);
	}
	
	@Override
	public SExpression serialise() {
		return new Struct(SExpression.fromObject(val), SExpression.fromObject(val2));
	}
	
	@Deserialisable.DeserialisationMethod
	public static TestObject deserialise(SExpression exp) throws Deserialiser.DeserialisableException
	{
		// Anything other than a Struct of exactly two elements is rejected; a Struct of three
		// atoms, for example, throws here.
		if ((exp.getType()!=SExpression.Type.Struct)||(((Struct) exp).getNumberOfSubExpressions()!=2))
			throw new Deserialiser.DeserialisableException(exp, "2-element Struct expected");
		TestObject to=new TestObject();
		to.val=((Struct) exp).getSubExpression(0).getAsInt();
		to.val2=((Struct) exp).getSubExpression(1).getAsString();
		return to;
	}

	public void setMe(TestObject me) {
		this.me = me;
	}

	public TestObject getMe() {
		return me;
	}
}
