/*
 * Exercises how S-expression values report whether they can become a Java type, and then perform
 * that conversion. Atom is the leaf value and Struct is the list value. Cases cover numeric
 * widths, symbols versus strings, arrays, enums, typed collections and objects built by
 * reflection. Each test pairs an isX or isClass check with the matching getAs call, so a
 * conversion reported as possible is also shown to yield the expected value. Object inputs are
 * built by hand in the layout that SerializationTest expects fromObject to produce: ":struct", an
 * optional "@id", a class name or constructor call, then "!Property value" pairs.
 */
package de.milaro.core.sexpression.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.Toolbox;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ConversionTest {

    /**
     * Enum used as a conversion target for token atoms; enumTest relies on the exact spelling of
     * these constants.
     */
    private enum TestEnum {
        Abc, Def, Ghi
    }


    @Test
    public void numberTest() throws Deserialiser.DeserialisableException {

        Struct s = new Struct();
        // A Struct has no scalar value, so every numeric check must fail on it, even on an empty
        // one.
        assertFalse(s.isInt());
        assertFalse(s.isFloat());
        assertFalse(s.isDouble());

        Atom a = new Atom("abc");
        assertFalse(a.isInt());
        assertFalse(a.isFloat());
        assertFalse(a.isDouble());

        // An integer literal is accepted as int, float and double alike, since it widens to both
        // floating types without loss.
        a = new Atom("12");

        assertTrue(a.isInt());
        assertEquals(12L, a.getAsInt());

        assertTrue(a.isFloat());
        assertEquals(Float.valueOf(12f), Float.valueOf(a.getAsFloat()));

        assertTrue(a.isDouble());
        assertEquals(Double.valueOf(12d), Double.valueOf(a.getAsDouble()));

        a = new Atom("12.3");

        // A decimal point rules out the integer reading, while both floating readings still hold.
        assertFalse(a.isInt());

        assertTrue(a.isFloat());
        // Compared through Float boxes, so the exact value 12.3f is checked without a delta
        // argument.
        assertEquals(Float.valueOf(12.3f), Float.valueOf(a.getAsFloat()));

        assertTrue(a.isDouble());
        assertEquals(Double.valueOf(12.3d), Double.valueOf(a.getAsDouble()));

    }


    /**
     * Each value sits just past a limit: 123 fits a byte (max 127), 32768 is one above the short
     * maximum 32767, and 2345678901 is above the int maximum 2147483647. So checks fail from that
     * width downward while the wider ones still hold.
     */
    @Test
    public void numberTest_OutOfBounds() throws Deserialiser.DeserialisableException {

        Atom a = new Atom("123");
        assertTrue(a.isByte());
        // The byte result widens to long, so it compares against 123L.
        assertEquals(123L, a.getAsByte());
        assertTrue(a.isShort());
        assertEquals(123L, a.getAsShort());
        assertTrue(a.isInt());
        assertEquals(123L, a.getAsInt());

        a = new Atom("32768");
        assertFalse(a.isByte());
        assertFalse(a.isShort());
        assertTrue(a.isInt());
        assertEquals(32768L, a.getAsInt());

        a = new Atom("2345678901");
        assertFalse(a.isByte());
        assertFalse(a.isShort());
        assertFalse(a.isInt());
        assertTrue(a.isLong());
        assertEquals(2345678901L, a.getAsLong());

    }

    @Test
    public void symbolTest() throws Deserialiser.DeserialisableException {

        // Token encoding makes an atom a symbol and Quoted makes it a string; for the same text
        // the two checks exclude each other.
        Atom a = new Atom("abc", Atom.Encoding.Token);
        assertFalse(a.isString());
        assertTrue(a.isSymbol());
        assertEquals("abc", a.getAsSymbol());

        a = new Atom("abc", Atom.Encoding.Quoted);
        assertFalse(a.isSymbol());
        assertTrue(a.isString());
        assertEquals("abc", a.getAsString());

        Struct s = new Struct();
        assertFalse(s.isString());
        assertFalse(s.isSymbol());

    }


    /**
     * byte[] is read from an atom's data: a Token atom and a Hex atom built from "abc" both yield
     * the UTF-8 bytes of "abc".
     */
    @Test
    public void arrayTest() throws Deserialiser.DeserialisableException {

        Atom a = new Atom("abc", Atom.Encoding.Token);
        assertFalse(a.isClass(int[].class));
        assertFalse(a.isClass(double[].class));
        assertTrue(a.isClass(byte[].class));
        assertTrue(Arrays.equals(Toolbox.toUTF8Bytes("abc"), a.getAs(byte[].class)));

        a = new Atom("abc", Atom.Encoding.Hex);
        assertFalse(a.isClass(int[].class));
        assertFalse(a.isClass(double[].class));
        assertTrue(a.isClass(byte[].class));
        assertTrue(Arrays.equals(Toolbox.toUTF8Bytes("abc"), a.getAs(byte[].class)));

        // An empty Struct converts to empty int[] and double[] arrays, but never to byte[], which
        // only atoms provide here.
        Struct s = new Struct();
        assertTrue(s.isClass(int[].class));
        assertTrue(Arrays.equals(new int[0], s.getAs(int[].class)));
        assertTrue(s.isClass(double[].class));
        assertTrue(Arrays.equals(new double[0], s.getAs(double[].class)));
        assertFalse(s.isClass(byte[].class));

        // Each numeric atom becomes one element, so three atoms give a length-3 array; 1, 2, 3
        // compare equal to 1.0, 2.0, 3.0 in the double[] check.
        s = new Struct(new Atom("1"), new Atom("2"), new Atom("3"));
        assertTrue(s.isClass(int[].class));
        assertTrue(Arrays.equals(new int[] {1, 2, 3}, s.getAs(int[].class)));
        assertTrue(s.isClass(double[].class));
        assertTrue(Arrays.equals(new double[] {1, 2, 3}, s.getAs(double[].class)));
        assertFalse(s.isClass(byte[].class));

    }


    @Test
    public void enumTest() throws Deserialiser.DeserialisableException {

        Atom a = new Atom("Abc", Atom.Encoding.Token);
        assertTrue(a.isClass(TestEnum.class));
        assertEquals(TestEnum.Abc, a.getAs(TestEnum.class));

        // "def" differs from the constant Def only in case, and isClass rejects it, so the enum
        // match is case-sensitive.
        a = new Atom("def", Atom.Encoding.Token);
        assertFalse(a.isClass(TestEnum.class));

    }


    @Test
    public void collectionTest() throws Deserialiser.DeserialisableException {

        // ArrayList.class alone is erased, so the Integer element type is passed through
        // GParameterized; the assertions below show each atom arriving as an Integer, and the cast
        // narrows the result to the list type.
        ArrayList<Integer> arrayList = (ArrayList<Integer>) new Struct(new Atom("1"), new Atom("2"), new Atom("3"))
                .getAs(new GParameterized(ArrayList.class, new GClass[] {new GParameterized(Integer.class, new GClass[0])}));

        assertEquals(3, arrayList.size());
        assertEquals(Integer.valueOf(1), arrayList.get(0));
        assertEquals(Integer.valueOf(2), arrayList.get(1));
        assertEquals(Integer.valueOf(3), arrayList.get(2));

    }


    /**
     * Bean with an int property and a self-reference. Both constructors point me at the new
     * instance, so a fresh object already refers to itself.
     */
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


    /**
     * Each block builds a list that starts with the ":struct" marker and then the fully qualified
     * class name from getName. Any "!Name value" pairs that follow end up in the matching
     * property, as the getValue checks show.
     */
    @Test
    public void objectTest() throws Deserialiser.DeserialisableException {

        /**
         * Test simple object.
         */
        Struct s = new Struct();
        s.add(new Atom(":struct"));
        s.add(new Atom(TestClass.class.getName()));
        s.add(new Struct(new Atom("!Value"), new Atom("42")));
        assertTrue(s.isClass(TestClass.class));
        assertEquals(42, s.getAs(TestClass.class).getValue());



        /**
         * Test simple object with constructor argument.
         */
        s = new Struct();
        s.add(new Atom(":struct"));
        // Wrapping the class name together with an argument in its own Struct selects the int
        // constructor, so value is 1 before any property is given.
        s.add(new Struct(new Atom(TestClass.class.getName()), new Atom("1")));
        assertTrue(s.isClass(TestClass.class));
        assertEquals(1, s.getAs(TestClass.class).getValue());
        // The same Struct is converted again after the add, and the property now wins over the
        // constructor argument: 1 becomes 42.
        s.add(new Struct(new Atom("!Value"), new Atom("42")));
        assertTrue(s.isClass(TestClass.class));
        assertEquals(42, s.getAs(TestClass.class).getValue());



        /**
         * Test object carrying a reference id.
         */
        s = new Struct();
        s.add(new Atom(":struct"));
        // "@1" placed before the class name labels this object with a reference id; on its own it
        // does not change the converted value.
        s.add(new Atom("@1"));
        s.add(new Atom(TestClass.class.getName()));
        s.add(new Struct(new Atom("!Value"), new Atom("42")));
        assertTrue(s.isClass(TestClass.class));
        assertEquals(42, s.getAs(TestClass.class).getValue());



        /**
         * Test self-reference through the reference id.
         */
        s.add(new Struct(new Atom("!Me"), new Struct(new Atom(":struct"), new Atom("@1"))));
        assertTrue(s.isClass(TestClass.class));
        TestClass tc = s.getAs(TestClass.class);
        assertEquals(42, tc.getValue());
        // The !Me pair refers back through @1 to the id given to this object; the check is by
        // identity, since TestClass does not override equals.
        assertEquals(tc, tc.getMe());


    }


}
