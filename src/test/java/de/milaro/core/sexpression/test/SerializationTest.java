/*
 * Converts Java values into S-expressions with fromObject and compares the result with trees built
 * by hand. Numbers become plain atoms, strings quoted atoms, arrays and the list nested Structs,
 * and an enum its constant name. Objects use the ":struct" layout with class name and "!Name
 * value" pairs. When an object refers to itself, it gets an "@1" id and the inner reference is
 * written as (:struct @1).
 */
package de.milaro.core.sexpression.test;

import static de.milaro.core.sexpression.SExpression.fromObject;
import static org.junit.Assert.assertEquals;

import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.Struct;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Unit tests for serialization.
 */
public class SerializationTest {

    private enum TestEnum {
        Abc, Def, Ghi
    }

    @Test
    public void numberTest() {

        assertEquals(new Atom("12"), fromObject(12));
        // A float with no fraction is written without a decimal point, the same text as the int
        // 12.
        assertEquals(new Atom("12"), fromObject(12f));
        assertEquals(new Atom("12.3"), fromObject(12.3));

    }

    @Test
    public void stringTest() {

        assertEquals(new Atom("abc", Atom.Encoding.Quoted), fromObject("abc"));
        // The newline stays inside the atom data; strings are expected quoted whatever their
        // content.
        assertEquals(new Atom("abc\ndef", Atom.Encoding.Quoted), fromObject("abc\ndef"));

    }

    @Test
    public void arrayTest() {

        assertEquals(new Struct(new Atom("1"), new Atom("2"), new Atom("3")), fromObject(new int[] { 1, 2, 3 }));
        // Each inner array becomes its own Struct, so a float[][] with rows of length 1 and 2
        // gives two nested lists, with whole numbers written as integers.
        assertEquals(new Struct(new Struct(new Atom("1")), new Struct(new Atom("2"), new Atom("3"))),
                fromObject(new float[][] { new float[] { 1 }, new float[] { 2, 3 } }));

    }

    @Test
    public void enumTest() {

        assertEquals(new Atom("Abc"), fromObject(TestEnum.Abc));

    }

    @Test
    public void iterableTest() {

        ArrayList<Integer> arrayList = new ArrayList<>();
        arrayList.add(1);
        arrayList.add(2);
        arrayList.add(3);

        // The list's element type is supplied through GParameterized because ArrayList.class alone
        // is erased.
        assertEquals(new Struct(new Atom("1"), new Atom("2"), new Atom("3")),
                fromObject(arrayList, new GParameterized(ArrayList.class, new GClass[] { new GParameterized(Integer.class, new GClass[0]) }), true));

    }

    public static class TestClass {
        private int value;
        private TestClass me;


        public TestClass() {
            this.me = this;
        }


        public TestClass(int initVal) {
            this.value = initVal;
            this.me = this;
        }


        public void setValue(int value) {
            this.value = value;
        }


        public int getValue() {
            return value;
        }


        public void setMe(TestClass me) {
            this.me = me;
        }


        public TestClass getMe() {
            return me;
        }
    }


    @Test
    public void objectTest() {

        /**
         * Test simple object.
         */
        TestClass t = new TestClass(42);
        // Clearing the self-reference gives a plain tree: !Me becomes the atom null and no id is
        // expected.
        t.setMe(null);

        Struct s = new Struct();
        s.add(new Atom(":struct"));
        s.add(new Atom(TestClass.class.getName()));
        s.add(new Struct(new Atom("!Me"), new Atom("null")));
        // Properties are expected in the order Me then Value, in both expected trees.
        s.add(new Struct(new Atom("!Value"), new Atom("42")));

        assertEquals(s, fromObject(t));


        /**
         * Test circular self-referencing object.
         */
        t.setMe(t);

        // With me pointing back at t, the id @1 follows ":struct", and the !Me value is only a
        // reference to it, which keeps the output finite.
        s = new Struct();
        s.add(new Atom(":struct"));
        s.add(new Atom("@1"));
        s.add(new Atom(TestClass.class.getName()));
        s.add(new Struct(new Atom("!Me"), new Struct(new Atom(":struct"), new Atom("@1"))));
        s.add(new Struct(new Atom("!Value"), new Atom("42")));

        assertEquals(s, fromObject(t));

    }

}
