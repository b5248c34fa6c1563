/*
 * Sends one HTTP/1.0 request over TLS and returns the whole raw reply, headers included. submitGet
 * and submitPost store the method, host, port, path and body in fields and then call submit, which
 * reads them, so each call replaces the previous request.
 */
package com.ralvetor.gateway.authorizenet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This does all the real work. All the other classes basically
 * exist to provide more Gateway specific functionality over what
 * this class provides.
 **/

public class Gateway {
	private String method = null;
	private String host = null;
	private int port = 443;
	private String path = null;
	private byte[] data = null;

	/**
	 * Chunk size for each read of the reply; it does not limit the total reply size.
	 */
	private static int READSIZE = 10000;

	/**
	 * Use GET in the HTTP transaction
	 **/
	protected byte[] submitGet( String host, int port, String path ) throws Exception {
		this.host = host;
		this.port = port;
		// A null or empty path becomes "/" so the request line always has a target.
		if ( path==null || path.equals( "" ) ) {
			this.path = "/";
		} else {
			this.path = path;
		}
		this.method = "GET";
		return submit();
	}

	/**
	 * Use POST in the HTTP transaction
	 **/
	protected byte[] submitPost( String host, int port, String path, String data ) throws Exception {
		return submitPost( host, port, path, data.getBytes() );
	}

	protected byte[] submitPost( String host, int port, String path, byte[] data ) throws Exception {
		this.host = host;
		this.port = port;
		if ( path==null || path.equals( "" ) ) {
			this.path = "/";
		} else {
			this.path = path;
		}
		// A missing body is replaced by a single zero byte, giving Content-Length 1.
		if ( data==null ) {
			data = new byte[1];
		}
		this.data = data;
		this.method = "POST";
		return submit();
	}

	private byte[] submit() throws Exception {
		byte[] retval = null;
		SSLSocket sock = null;
		SSLSocketFactory factory = null;
		InputStream in = null;
		byte[] readBuf = null;
		int read = 0;
		OutputStream out = null;
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();			//request bytes
		ByteArrayOutputStream inByteStream = new ByteArrayOutputStream();		//response bytes
		try {
			factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			sock = (SSLSocket) factory.createSocket( host, port );
			SSLParameters sslParams = sock.getSSLParameters();
			sslParams.setEndpointIdentificationAlgorithm( "HTTPS" );		//the certificate must name the host
			sock.setSSLParameters( sslParams );
			// The handshake runs before any request bytes are written, so certificate or host-name
			// failures throw here.
			sock.startHandshake();
			out = sock.getOutputStream();
			String str = method + " " + path + " HTTP/1.0\n";
			if ( data != null ) {
				// Content-Length counts only the body, not the final newline; a 25-byte body gives
				// "Content-Length: 25".
				str += "Content-Length: " + data.length + "\n\n";
				bufStream.write( str.getBytes(), 0, str.length() );
				bufStream.write( data, 0, data.length );
			} else {
				bufStream.write( str.getBytes(), 0, str.length() );
			}
			bufStream.write( "\n".getBytes(), 0, "\n".length() );
			byte[] buf = bufStream.toByteArray();
			out.write( buf, 0, buf.length );
			out.flush();
			in = new BufferedInputStream( sock.getInputStream() );
			readBuf = new byte[ READSIZE ];
			// Reads until the stream ends; under HTTP/1.0 the server closing the connection marks
			// the end of the reply.
			while ( ( read = in.read( readBuf, 0, READSIZE ) ) > -1 ) {
				inByteStream.write( readBuf, 0, read );
			}
			retval = inByteStream.toByteArray();
			inByteStream.close();
			bufStream.close();
			sock.close();
		} catch (Exception e) {
			throw e;
		}
		return retval;
	}

}
