/*
 * Pins down conversion rules between Java values and s-expressions: maps as lists of key-value
 * pairs, chars as quoted tokens, the null token, classes with their own deserialisation methods,
 * long digit runs versus length prefixes, the :forceClass wrapper, octal escapes in quoted atoms,
 * nested arrays and collection interfaces. Most tests build an expression with fromObject or
 * SExpressionParser.parseUTF8. They convert it back with getAs, isClass or
 * SerialiserHelper.deserialiseObject against a GClass, and compare the result with the expected
 * value.
 */
package de.milaro.core.sexpression.test;

import static de.milaro.core.sexpression.SExpression.fromObject;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.pojop.test.intchanger.TestObject;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.SExpressionWriter;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;
import de.milaro.core.tuplespace.Notification;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.junit.Test;

/**
 * Rules of the serialisers and the parser that the other s-expression tests leave open.
 */
public class SExpressionRulesTest {

    @Test
    public void mapTest() throws Exception {

        Map<Integer, String> map = new HashMap<>();
        map.put(1, "a");
        SExpression exp = fromObject(map);
        // The Integer key 1 becomes a token atom and the String value a quoted atom; with a single
        // entry the HashMap order cannot change the result.
        assertEquals(new Struct(new Struct(new Atom("1"), new Atom("a", Atom.Encoding.Quoted))), exp);

        // The key and value types here are what the map deserialiser hands to each entry, so the
        // atom 1 is read as an Integer and "a" as a String.
        GClass type = new GParameterized(Map.class, new GClass[] { GClass.fromClass(Integer.class), GClass.fromClass(String.class) });
        assertEquals(map, exp.getAs(type));
        // a key that is no Integer is refused
        assertFalse(SExpressionParser.parseUTF8("((x \"a\"))").isClass(type));

    }

    @Test
    public void charTest() throws Exception {

        // A char is written as a token with the character between single quotes, and read back
        // from that form.
        assertEquals(new Atom("'x'"), fromObject('x'));
        assertEquals('x', new Atom("'x'").getAsChar());

    }

    @Test
    public void deserialisableTest() throws Exception {

        // the token null gives Java null, not the atom null
        assertNull(new Atom("null").getAs(SExpression.class));
        // The null token gives null for a class target as well, not only for SExpression.
        assertNull(new Atom("null").getAs(Notification.class));
        // deserialisation methods taking (SExpression) and (SExpression, Hashtable)
        TestObject o = SExpressionParser.parseUTF8("(7 \"abc\")").getAs(TestObject.class);
        assertEquals(7, o.getVal());
        assertEquals("abc", o.getVal2());
        // The first element of the struct is the command token TAKE and the second is the pattern,
        // as the expected Notification shows.
        Notification n = SExpressionParser.parseUTF8("(TAKE (a ?))").getAs(Notification.class);
        assertEquals(new Notification(Notification.Command.TAKE, SExpressionParser.parseUTF8("(a ?)")), n);
        // a refusal of the method is a refusal of the conversion
        assertFalse(SExpressionParser.parseUTF8("(7)").isClass(TestObject.class));

    }

    /**
     * Digits are a length prefix only before ':', '"', '#' or '|'.
     */
    @Test
    public void longTokenTest() throws Exception {

        SExpression exp = SExpressionParser.parseUTF8("(write (a) 9223372036854775807)");
        // Nineteen digits followed by ')' stay a token, so Long.MAX_VALUE is read as a long; the
        // same digits before ':' are taken as a length prefix and refused as too large.
        assertEquals(Long.MAX_VALUE, ((Struct) exp).getSubExpression(2).getAsLong());
        try {
            SExpressionParser.parseUTF8("9223372036854775807:abc");
            fail("length prefix out of range accepted");
        } catch (SExpressionParser.SExpressionParserException e) {
            assertEquals("length prefix out of range", e.getMessage());
        }

    }

    @Test
    public void forceClassTest() throws Exception {

        GClass intClass = GClass.fromClass(Integer.class);
        // :forceClass names the class the value must have: java.lang.Integer matches the Integer
        // target and gives 5, while java.lang.Long for the same target throws
        // DeserialisableException.
        assertEquals(5, SerialiserHelper.deserialiseObject(SExpressionParser.parseUTF8("(:forceClass java.lang.Integer 5)"), intClass, new Hashtable<String, Object>()));
        try {
            SerialiserHelper.deserialiseObject(SExpressionParser.parseUTF8("(:forceClass java.lang.Long 5)"), intClass, new Hashtable<String, Object>());
            fail("other class accepted");
        } catch (Deserialiser.DeserialisableException e) {
        }

    }

    /**
     * A byte without a named escape is written and read as three octal digits.
     */
    @Test
    public void octalEscapeTest() throws Exception {

        Atom atom = new Atom(new byte[] { 'a', (byte) 200, 9 }, Atom.Encoding.Quoted);
        // Byte 200 has no named escape and is written as octal 310 (3*64 + 1*8 + 0 = 200), while
        // byte 9 is written as the tab escape; when reading, octal 101 is 65, the letter A.
        assertEquals("\"a\\310\\t\"", new String(SExpressionWriter.writeSExpression(atom), "UTF-8"));
        assertArrayEquals(new byte[] { 'a', (byte) 200, 'A' }, ((Atom) SExpressionParser.parseUTF8("\"a\\310\\101\"")).getData());

    }

    @Test
    public void nestedArrayTest() throws Exception {

        // The target type is given by name with two bracket pairs; the inner structs become String
        // arrays of their own lengths, 2 and 1.
        String[][] a = SExpressionParser.parseUTF8("((\"a\" \"b\") (\"c\"))").getAs(GClass.fromString("java.lang.String[][]"));
        assertArrayEquals(new String[][] { { "a", "b" }, { "c" } }, a);

    }

    /**
     * A property declared as a collection interface gets a collection of that kind.
     */
    @Test
    public void collectionInterfaceTest() throws Exception {

        SExpression exp = SExpressionParser.parseUTF8("(\"a\" \"a\" \"b\")");
        // Read as a Set of String, the duplicate "a" collapses, leaving "a" and "b".
        Object set = exp.getAs(new GParameterized(Set.class, new GClass[] { GClass.fromClass(String.class) }));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), set);
        Object queue = exp.getAs(new GParameterized(Queue.class, new GClass[] { GClass.fromClass(String.class) }));
        // For Queue only the kind is checked, since the test does not fix the implementing class.
        assertTrue(queue instanceof Queue);

    }

}
