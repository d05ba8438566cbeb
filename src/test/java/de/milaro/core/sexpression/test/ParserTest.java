/*
 * Parses UTF-8 text with parseUTF8 and compares each result with a tree built by hand. Expected
 * atoms carry the encoding the text was written in. Cases cover every atom notation, display hints
 * in square brackets, whitespace in and around lists, and brace-delimited containers that wrap a
 * further expression.
 */
package de.milaro.core.sexpression.test;

import static de.milaro.core.base.Toolbox.toUTF8Bytes;
import static de.milaro.core.sexpression.SExpressionParser.parseUTF8;
import static org.junit.Assert.assertEquals;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.Base64Container;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.Struct;

import org.junit.Test;

public class ParserTest {

    @Test
    public void encodingTest() throws SExpressionParser.SExpressionParserException {

        SExpression exp;

        /* Token */
        exp = parseUTF8("abc");
        assertEquals(new Atom("abc", Atom.Encoding.Token), exp);

        /* Quoted */
        exp = parseUTF8("\"abc\"");
        assertEquals(new Atom("abc", Atom.Encoding.Quoted), exp);

        /* hex */
        exp = parseUTF8("#616263#");
        assertEquals(new Atom("abc", Atom.Encoding.Hex), exp);

        /* verbatim */
        exp = parseUTF8("3:abc");
        // The verbatim form gives the byte length before the colon, 3 for abc, followed by exactly
        // that many bytes.
        assertEquals(new Atom("abc", Atom.Encoding.Verbatim), exp);

        /* base64 */
        exp = parseUTF8("|YWJj|");
        assertEquals(new Atom("abc", Atom.Encoding.Base64), exp);

    }

    @Test
    public void displayHintTest() throws SExpressionParser.SExpressionParserException {

        SExpression exp;

        // The bracketed part becomes the display hint and the text after it the data. The
        // constructor takes data, its encoding, hint, its encoding, and each part keeps its own
        // notation.
        exp = parseUTF8("[3:456]123");
        assertEquals(new Atom(toUTF8Bytes("123"), Atom.Encoding.Token, toUTF8Bytes("456"), Atom.Encoding.Verbatim), exp);

        exp = parseUTF8("[def]#616263#");
        assertEquals(new Atom(toUTF8Bytes("abc"), Atom.Encoding.Hex, toUTF8Bytes("def"), Atom.Encoding.Token), exp);

    }

    @Test
    public void structSpacesTest() throws SExpressionParser.SExpressionParserException {

        SExpression exp;

        exp = parseUTF8("(a b c)");

        assertEquals(new Struct(new Atom("a"), new Atom("b"), new Atom("c")), exp);

        exp = parseUTF8("  (  a   b c  )  ");

        assertEquals(new Struct(new Atom("a"), new Atom("b"), new Atom("c")), exp);

        // No space is needed between adjacent lists, as "(())(  )c" shows, and a list holding only
        // spaces parses as an empty Struct.
        exp = parseUTF8("  (  (a) (())(  )c  )  ");

        assertEquals(new Struct(new Struct(new Atom("a")), new Struct(new Struct()), new Struct(), new Atom("c")), exp);
    }


    @Test
    public void base64ContainerTest() throws SExpressionParser.SExpressionParserException {

        SExpression exp;

        // The braces hold Base64 text of a whole expression, which is parsed again and wrapped in
        // a Base64Container.
        exp = parseUTF8("{ICAoICAoYSkgKCgpKSggICljICApICA=}");

        assertEquals(new Base64Container(new Struct(new Struct(new Atom("a")), new Struct(new Struct()), new Struct(), new Atom("c"))), exp);


        exp = parseUTF8("{W2RlZl0jNjE2MjYzIw==}");

        assertEquals(new Base64Container(new Atom(toUTF8Bytes("abc"), Atom.Encoding.Hex, toUTF8Bytes("def"), Atom.Encoding.Token)), exp);


        // Containers nest: this container's content is itself a container holding a Base64 atom.
        exp = parseUTF8("{e2ZGbFhTbXA4fQ==}");

        assertEquals(new Base64Container(new Base64Container(new Atom("abc", Atom.Encoding.Base64))), exp);

    }

}
