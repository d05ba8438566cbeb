/*
 * Renders trees with writeSExpression and reads the bytes back with toUTF8String for comparison.
 * Each Atom is written in the encoding it was built with, and a Struct as a space-separated list
 * in parentheses. A Base64Container becomes braces around Base64 text. The expected strings are
 * the same notation ParserTest reads.
 */
package de.milaro.core.sexpression.test;

import static de.milaro.core.base.Toolbox.toUTF8Bytes;
import static de.milaro.core.base.Toolbox.toUTF8String;
import static de.milaro.core.sexpression.SExpressionWriter.writeSExpression;
import static org.junit.Assert.assertEquals;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.Base64Container;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;

import org.junit.Test;

public class WriterTest {

    @Test
    public void encodingTest() {

        Atom a = new Atom("abc", Atom.Encoding.Token);
        assertEquals("abc", toUTF8String(writeSExpression(a)));

        a = new Atom("abc", Atom.Encoding.Quoted);
        assertEquals("\"abc\"", toUTF8String(writeSExpression(a)));

        a = new Atom("abc", Atom.Encoding.Hex);
        assertEquals("#616263#", toUTF8String(writeSExpression(a)));

        a = new Atom("abc", Atom.Encoding.Verbatim);
        // Verbatim output is the byte count, 3 for abc, then a colon and the raw bytes.
        assertEquals("3:abc", toUTF8String(writeSExpression(a)));

        a = new Atom("abc", Atom.Encoding.Base64);
        assertEquals("|YWJj|", toUTF8String(writeSExpression(a)));

    }


    @Test
    public void displayHintTest() {
        Atom a = new Atom(toUTF8Bytes("123"), Atom.Encoding.Token, toUTF8Bytes("456"), Atom.Encoding.Verbatim);
        // The hint is written first in brackets in its own encoding, followed by the data in its
        // encoding.
        assertEquals("[3:456]123", toUTF8String(writeSExpression(a)));

        a = new Atom(toUTF8Bytes("abc"), Atom.Encoding.Hex, toUTF8Bytes("def"), Atom.Encoding.Token);
        assertEquals("[def]#616263#", toUTF8String(writeSExpression(a)));
    }


    @Test
    public void structTest() {

        SExpression a = new Struct(new Atom("a"), new Atom("b"), new Atom("c"));
        assertEquals("(a b c)", toUTF8String(writeSExpression(a)));

        a = new Struct();
        assertEquals("()", toUTF8String(writeSExpression(a)));

        // a is reassigned only after the new Struct has taken the old empty one as its child, so
        // this gives "(())", the same as the next case.
        a = new Struct(a);
        assertEquals("(())", toUTF8String(writeSExpression(a)));

        a = new Struct(new Struct());
        assertEquals("(())", toUTF8String(writeSExpression(a)));

        a = new Struct(new Struct(new Atom("a")), new Struct(new Struct()), new Struct(), new Atom("c"));
        // Items are separated by a single space, with no space just inside the parentheses.
        assertEquals("((a) (()) () c)", toUTF8String(writeSExpression(a)));

    }


    @Test
    public void base64ContainerTest() {

        SExpression a = new Base64Container(new Struct(new Struct(new Atom("a")), new Struct(new Struct()), new Struct(), new Atom("c")));
        // The expected text differs from the container string that ParserTest reads into this same
        // tree, so the parser accepts spellings the writer does not produce.
        assertEquals("{KChhKSAoKCkpICgpIGMp}", toUTF8String(writeSExpression(a)));

        a = new Base64Container(new Atom(toUTF8Bytes("abc"), Atom.Encoding.Hex, toUTF8Bytes("def"), Atom.Encoding.Token));
        assertEquals("{W2RlZl0jNjE2MjYzIw==}", toUTF8String(writeSExpression(a)));

        a = new Base64Container(new Base64Container(new Atom("abc", Atom.Encoding.Base64)));
        // This string is the same one ParserTest parses back into this nested tree, so write and
        // parse agree on it.
        assertEquals("{e2ZGbFhTbXA4fQ==}", toUTF8String(writeSExpression(a)));

    }

}
