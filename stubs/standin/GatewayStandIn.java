/*
 * Stand-in for the payment gateway, which is a billing service these machines cannot reach.
 * A plain HTTPS server: it reads the POST that Gateway writes, checks the login, the transaction
 * key and the required fields, and answers with a delimited body. Nothing is ever approved.
 * It serves with the key store named by javax.net.ssl.keyStore (stubs/gateway.p12).
 * Run: java -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=... GatewayStandIn.java PORT LOGINID TRANKEY
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

public class GatewayStandIn implements Runnable {
	private final ServerSocket server;
	private final String login;
	private final String tranKey;
	private int lastTransactionID = 0;

	public GatewayStandIn( int port, String login, String tranKey ) throws IOException {
		this.server = SSLServerSocketFactory.getDefault().createServerSocket( port );
		this.login = login;
		this.tranKey = tranKey;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		while ( true ) {
			try ( Socket sock = server.accept() ) {
				answer( sock );
			} catch ( IOException e ) {
				System.out.println( "request failed: " + e );
			}
		}
	}

	private void answer( Socket sock ) throws IOException {
		InputStream in = new BufferedInputStream( sock.getInputStream() );
		String[] requestLine = readLine( in ).split( " " );
		int length = 0;
		for ( String line = readLine( in ); !line.isEmpty(); line = readLine( in ) ) {
			if ( line.toLowerCase().startsWith( "content-length:" ) ) {
				length = Integer.parseInt( line.substring( "content-length:".length() ).trim() );
			}
		}
		byte[] body = new byte[ length ];
		new DataInputStream( in ).readFully( body );
		Map<String, String> fields = parseFields( new String( body, "UTF-8" ) );
		System.out.println( ( requestLine.length > 1 ? requestLine[1] : "" ) + " " + fields );

		String delim = fields.getOrDefault( "x_Delim_Char", "" );
		byte[] reply = String.join( delim.isEmpty() ? "," : delim, responseFields( fields ) ).getBytes( "UTF-8" );
		OutputStream out = sock.getOutputStream();
		out.write( ( "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + reply.length
				+ "\r\nConnection: close\r\n\r\n" ).getBytes( "US-ASCII" ) );
		out.write( reply );
		out.flush();
	}

	/** Fields numbered as the library reads them: 1 code, 2 subcode, 3 reason code, 4 reason text, 5 approval code, 6 AVS, 7 transaction ID, 10 amount. */
	private String[] responseFields( Map<String, String> fields ) {
		String code = "2";
		String reasonCode = "2";
		String reasonText = "This transaction has been declined.";
		if ( !login.equals( fields.get( "x_Login" ) ) || !tranKey.equals( fields.get( "x_Tran_Key" ) ) ) {
			code = "3";
			reasonCode = "3";
			reasonText = "The login ID or transaction key is invalid.";
		} else {
			for ( String name : new String[] { "x_Card_Num", "x_Exp_Date", "x_Amount" } ) {
				if ( fields.getOrDefault( name, "" ).isEmpty() ) {
					code = "3";
					reasonCode = "4";
					reasonText = "The field " + name + " is required.";
					break;
				}
			}
		}
		String transactionID = "TRUE".equalsIgnoreCase( fields.get( "x_Test_Request" ) ) ? "0" : String.valueOf( ++lastTransactionID );
		return new String[] { code, "1", reasonCode, reasonText, "", "P", transactionID, "", "", fields.getOrDefault( "x_Amount", "" ) };
	}

	private static Map<String, String> parseFields( String body ) throws UnsupportedEncodingException {
		Map<String, String> fields = new LinkedHashMap<>();
		for ( String pair : body.split( "&" ) ) {
			int eq = pair.indexOf( '=' );
			if ( eq > 0 ) {
				fields.put( URLDecoder.decode( pair.substring( 0, eq ), "UTF-8" ), URLDecoder.decode( pair.substring( eq + 1 ), "UTF-8" ) );
			}
		}
		return fields;
	}

	/** A header line as Gateway ends it, with a bare LF (a CR before it is dropped too). */
	private static String readLine( InputStream in ) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for ( int b = in.read(); b != -1 && b != '\n'; b = in.read() ) {
			line.write( b );
		}
		return line.toString( "US-ASCII" ).replace( "\r", "" );
	}

	public static void main( String[] args ) throws IOException {
		GatewayStandIn standIn = new GatewayStandIn( Integer.parseInt( args[0] ), args[1], args[2] );
		System.out.println( "Payment gateway stand-in on port " + standIn.getPort() );
		standIn.run();
	}
}
