/*
 * Serves the published object over HTTP, one request per connection. AbstractServer.run calls
 * createSessionHandler for each accepted socket, and the returned HTTPSessionHandler reads the
 * request line and picks an answer by path: "call" answers the query as a request, "observe"
 * starts an observation with an optional S-expression filter and keeps the socket open, and any
 * other path writes help text. Every answer is plain text behind a fixed 200 header.
 */
package de.milaro.core.pojop;

import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.base.Toolbox;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.Struct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

public class HTTPServer extends SocketServer
{
    
    /**
     * Used for call and help answers; the header says "close" because the handler closes the
     * socket after writing one answer.
     */
    private static final String HTTPHeader = "HTTP/1.1 200 OK\r\n" + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Connection: close\r\n" + "\r\n";
    /**
     * The observe answer keeps the connection alive, because events keep arriving on the same
     * socket after the first answer.
     */
    private static final String HTTPHeaderObserve = "HTTP/1.1 200 OK\r\n" + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Connection: keep-alive\r\n" + "\r\n";

    public HTTPServer(int port, ObjectDescriptor objectDescriptor, SExpression id, LoggingMode logmode, OutputStream logout, boolean simulation)
            throws IOException {
        super(port, objectDescriptor, id, logmode, logout, simulation);
    }

    private class HTTPSessionHandler extends SocketSessionHandler {
        public HTTPSessionHandler(Socket socket, LoggingMode logmode, OutputStream logout) {
            super(socket, logmode, logout);
        }
        
        protected SExpression answerWithSpecialCommand(SExpression exp) throws IOException {
            return null;
        }

        public void run()
        {
            try {
                init();
                                
                BufferedReader br = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                
                // Only the request line is read; headers and any body are never consumed.
                String requestLine = br.readLine();
                if (requestLine == null) {
                    // connection closed before a request line was sent
                    close();
                    return;
                }
                
                // For "GET /call?(add%201%202) HTTP/1.1" this gives three parts, and part 1 is the
                // request target.
                String requestLineParts[] = requestLine.split(" ");
                
                if (requestLineParts.length < 2) {
                    // invalid HTTP request
                    String errorstring = "got invalid HTTP request: " + requestLine;
                    System.err.println(errorstring);
                    outwrite(new Struct(new Atom(":error"), new Atom(errorstring, Atom.Encoding.Quoted)));
                    close();
                    return;
                }
                
                // the request method (requestLineParts[0]) is ignored
                
                URI uri = new URI(requestLineParts[1]).normalize();
                // getQuery decodes percent escapes, so the query above becomes "(add 1 2)" before
                // it is parsed.
                String query = uri.getQuery();
                // Only one leading slash is removed: "/call" becomes "call", but "/call/" stays
                // "call/" and falls through to help.
                String path = uri.getPath().replaceFirst("^/", ""); // cut of the first slash
                
                if (path.equalsIgnoreCase("call")) {
                    // this is a function call:
                    
                    outwrite(Toolbox.toUTF8Bytes(HTTPHeader));
                    outwrite(answerRequestUTF8(query));

                } else if (path.equalsIgnoreCase("observe"))
                {
                    // this is for observing a service
                    
                    outwrite(Toolbox.toUTF8Bytes(HTTPHeaderObserve));
                    SExpression answer;
                    if (query == null)
                    {
                        // With no query there is no filter, so startObservation gets null.
                        answer = startObservation(null);
                    } else
                    {
                        try {
                            SExpression filter = SExpressionParser.parseUTF8(query);
                            
                            answer = startObservation(filter);
                            
                        } catch (SExpressionParser.SExpressionParserException e) {
                            outwrite(new Struct(new Atom(":error"), new Atom("Error while parsing S-Expression \"" + query + "\": " + e.getMessage(), Atom.Encoding.Quoted)));
                            close();
                            return;
                        }
                    }
                    // Returning here skips the close() at the end of run, so the socket stays open
                    // for events.
                    outwrite(answer);
                    // the connection stays open for the observed events
                    return;
                    
                } else
                {
                    // this is for help with the methods:
                    
                    outwrite(Toolbox.toUTF8Bytes(HTTPHeader));
                    
                    writeHelp();
                    outflush();
                }
                
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            
            // Reached after a call or help answer and after a caught exception; the early returns
            // above close the socket themselves or leave it open for observation.
            close();
        }



    }

    @Override
    public AbstractServer.SessionHandler createSessionHandler(Socket socket, LoggingMode logmode, OutputStream logout) {
        // Runs once per accepted socket, and AbstractServer starts the returned handler on its own
        // thread.
        return new HTTPSessionHandler(socket, logmode, logout);
    }
}
