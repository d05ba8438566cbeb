/*
 * Drives a published IntChanger directly over its socket protocol, without a proxy. Each test
 * opens its own connection to port 43935, writes request s-expressions and parses the replies. A
 * call is a Struct of the method name followed by argument atoms. The reply is the result atom,
 * :void for void methods, or an :error Struct. The :observe and :deobserve tokens turn event
 * delivery on and off, and events arrive as :event messages.
 */
package de.milaro.core.pojop.test;

import static org.junit.Assert.assertEquals;

import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.pojop.Server;
import de.milaro.core.pojop.test.intchanger.IntChanger;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.SExpressionWriter;
import de.milaro.core.sexpression.Struct;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * part of the junit test for the POJOP component
 *
 */
public class NetworkPublisherTest {
	static NetworkPublisher nwp;
	static Server socketServer;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		nwp = new NetworkPublisher(new IntChanger(2), new Atom("IC1"));
		socketServer = nwp.publish(NetworkPublisher.ServerType.Socket, 43935);
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		socketServer.stopListening();
	}
	
	Socket clientSocket;
	InputStream in;
	OutputStream out;

	@Before
	public void setUp() throws Exception {
		clientSocket = new Socket("localhost", 43935);
		in = clientSocket.getInputStream();
		out = clientSocket.getOutputStream();
	}

	@After
	public void tearDown() throws Exception {
		clientSocket.close();
	}

	@Test
	public void nonExistentMethodTest() throws Exception{
		SExpressionWriter.writeSExpression(new Struct(
				new Atom("add"), new Atom("1")), out, true, true);
		SExpression res=SExpressionParser.parse(in, true);
		assertEquals(SExpression.Type.Struct, res.getType());
		// An error reply is a Struct whose first element is :error and whose second is the name of
		// the exception class.
		assertEquals(new Atom(":error"), ((Struct) res).getSubExpression(0));
		assertEquals(new Atom("de.milaro.core.sexpression.serialiser.SerialiserHelper.NoMatchingMethodFoundException"),
				((Struct)res).getSubExpression(1));
		
		SExpressionWriter.writeSExpression(new Struct(
				new Atom("af"), new Atom("1")), out, true, true);
		res=SExpressionParser.parse(in, true);
		assertEquals(SExpression.Type.Struct, res.getType());
		assertEquals(new Atom(":error"), ((Struct) res).getSubExpression(0));
		assertEquals(new Atom("de.milaro.core.sexpression.serialiser.SerialiserHelper.NoMatchingMethodFoundException"),
				((Struct)res).getSubExpression(1));		
	}
	
	@Test
	public void addingTest() throws Exception {
		SExpressionWriter.writeSExpression(new Struct(
				new Atom("add"), new Atom("2"), new Atom("3")), out, true, true);

		// Arguments and results travel as atoms, so 2 + 3 comes back as the atom 5 rather than an
		// int.
		assertEquals(new Atom("5"), SExpressionParser.parse(in, true));
	}

	@Test
	public void observerTest() throws Exception{
		SExpressionWriter.writeSExpression(new Struct(
				new Atom("event")), out, true, true);
		SExpression res=SExpressionParser.parse(in, true);
		// Before :observe, the event fired by this call is not sent, so the only reply is :void.
		assertEquals(new Atom(":void"), res);
		
		SExpressionWriter.writeSExpression(new Atom(":observe", Atom.Encoding.Token),
				out, true, true);
		res=SExpressionParser.parse(in, true);
		assertEquals(new Atom(":ok"), res);
		
		SExpressionWriter.writeSExpression(new Struct(
				new Atom("event")), out, true, true);
		
		res=SExpressionParser.parse(in, true);
		// The event is encoded as a :struct holding the TestEvent class name and its Value field,
		// which IntChanger.event sets to 42.
		SExpression ev=new Struct(new Atom(":event"), new Struct(new Atom(":struct"), new Atom("de.milaro.core.pojop.test.intchanger.TestEvent"), 
			new Struct(new Atom("!Value"), new Atom("42"))));

		assertEquals(ev, res);
		
		// The event message arrives before the :void result of the call that fired it, so the two
		// reads must happen in this order.
		res=SExpressionParser.parse(in, true);
		assertEquals(new Atom(":void"), res);		
		
		SExpressionWriter.writeSExpression(new Atom(":deobserve", Atom.Encoding.Token),
				out, true, true);
		res=SExpressionParser.parse(in, true);
		assertEquals(new Atom(":ok"), res);
		
		SExpressionWriter.writeSExpression(new Struct(
				new Atom("event")), out, true, true);
		res=SExpressionParser.parse(in, true);
		assertEquals(new Atom(":void"), res);
	}
}
