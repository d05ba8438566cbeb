/*
 * Checks the data model without parsing. A Struct holds sub-expressions in insertion order and
 * returns them by index. An Atom returns the data bytes, encoding, display-hint bytes and hint
 * encoding given to its constructor, and each expression reports its kind through getType.
 */
package de.milaro.core.sexpression.test;

import static de.milaro.core.base.Toolbox.toUTF8Bytes;
import static org.junit.Assert.assertEquals;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;

import org.junit.Test;

public class StructureTest {


    @Test
    public void testConsEmpty() {
        Struct s = new Struct();
        assertEquals(s.getType(), SExpression.Type.Struct);
        // A newly built empty Struct has zero sub-expressions.
        assertEquals(s.getNumberOfSubExpressions(), 0);
    }

    @Test
    public void testConsData() {
        Struct s = new Struct(new Atom("abc"), new Struct());
        assertEquals(SExpression.Type.Struct, s.getType());
        assertEquals(2, s.getNumberOfSubExpressions());

        // add appends after the constructor's two elements, so the count grows from 2 to 3 and the
        // new atom sits at index 2.
        s.add(new Atom("def"));
        assertEquals(3, s.getNumberOfSubExpressions());

        assertEquals(SExpression.Type.Atom, s.getSubExpression(0).getType());
        // Boxing the booleans lets assertEquals compare them as objects; the cast is needed
        // because getSubExpression yields an SExpression.
        assertEquals(Boolean.valueOf(true), Boolean.valueOf(((Atom)s.getSubExpression(0)).equalsUTF8String("abc")));

        assertEquals(SExpression.Type.Struct, s.getSubExpression(1).getType());
        assertEquals(0, ((Struct) s.getSubExpression(1)).getNumberOfSubExpressions());

        assertEquals(SExpression.Type.Atom, s.getSubExpression(2).getType());
        assertEquals(Boolean.valueOf(true), Boolean.valueOf(((Atom)s.getSubExpression(2)).equalsUTF8String("def")));

    }


    @Test
    public void testAtom() {
        // Data and hint are independent: one Quoted byte as data and three Hex-encoded bytes as
        // hint, each checked separately below.
        Atom a = new Atom(new byte[] { 'a' }, Atom.Encoding.Quoted, toUTF8Bytes("abc"), Atom.Encoding.Hex);

        assertEquals(SExpression.Type.Atom, a.getType());
        assertEquals(1, a.getData().length);
        assertEquals('a', a.getData()[0]);
        assertEquals(Atom.Encoding.Quoted, a.getEncoding());

        assertEquals(3, a.getDisplayHintData().length);
        assertEquals('a', a.getDisplayHintData()[0]);
        assertEquals(Atom.Encoding.Hex, a.getDisplayHintEncoding());
    }


}
