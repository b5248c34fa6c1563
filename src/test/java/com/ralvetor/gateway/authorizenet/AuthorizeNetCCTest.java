/*
 * Tests AuthorizeNetCC in three ways: configuration read from a properties file, a full charge
 * against a GatewayStandIn server on a daemon thread, and the required-field checks that submit
 * makes. Each test reuses one transaction object, so later steps depend on setters called earlier
 * in the same test.
 */
package com.ralvetor.gateway.authorizenet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GatewayStandIn;

class AuthorizeNetCCTest {
	@TempDir
	Path dir;

	/**
	 * Each call overwrites the same file in the temp directory and returns its path as a string.
	 */
	private String propertiesFile( String text ) throws IOException {
		return Files.write( dir.resolve( "gateway.properties" ), text.getBytes( "ISO-8859-1" ) ).toString();
	}

	@Test
	void configuresFromPropertiesFileAndRefusesBadOnes() throws Exception {
		String keys = "host=gateway.example\npath=/gw\nloginid=merchant\ntrankey=secret\n";
		AuthorizeNetCC transaction = new AuthorizeNetCC( propertiesFile( keys + "port=8443\n" ) );
		assertEquals( "gateway.example", transaction.getHost() );
		assertEquals( 8443, transaction.getPort() );
		assertEquals( "/gw", transaction.getPath() );
		assertEquals( "merchant", transaction.getLogin() );
		assertEquals( "secret", transaction.getTranKey() );

		// Without a port key, construction fails with this exact message.
		assertEquals( "'port' is invalid or not found in properties file.",
				assertThrows( InvalidPropException.class, () -> new AuthorizeNetCC( propertiesFile( keys ) ) ).getMessage() );
		// reloadProperties on an already-configured object rejects a port that is not an integer.
		assertEquals( "port 'https' does not appear to be an integer",
				assertThrows( InvalidPropException.class, () -> transaction.reloadProperties( propertiesFile( keys + "port=https\n" ) ) ).getMessage() );
	}

	@Test
	void chargesThroughGatewayAndReadsTheAnswer() throws Exception {
		// Port 0 lets the system pick a free port, and getPort reports it afterwards.
		GatewayStandIn standIn = new GatewayStandIn( 0, "merchant", "secret" );
		Thread server = new Thread( standIn );
		// Daemon, so the endless accept loop cannot keep the JVM alive after the tests finish.
		server.setDaemon( true );
		server.start();

		AuthorizeNetCC transaction = new AuthorizeNetCC();
		transaction.setURL( "localhost", standIn.getPort(), "/gateway/transact" );
		transaction.setMerchantInfo( "merchant", "secret" );
		transaction.setDelimChar( '|' );
		transaction.setTransaction( "4111111111111111", "12/30", "19.99", "AUTH_CAPTURE" );
		// In test mode, GatewayStandIn answers transaction ID "0" and, given the right login, key
		// and fields, code 2 (declined).
		transaction.setTestMode( true );
		transaction.addMerchantDefinedField( "order_id", "A 17" );
		transaction.submit();
		// The '|' delimiter is sent URL-encoded as %7C and the space in "A 17" as +.
		assertTrue( transaction.getPostData().contains( "x_Delim_Char=%7C&x_Test_Request=TRUE&order_id=A+17" ), transaction.getPostData() );
		assertEquals( AuthorizeNetCodes.RESP_CODE_DECLINED, transaction.getResponseCode() );
		assertEquals( "This transaction has been declined.", transaction.getResponseReasonText() );
		assertEquals( "0", transaction.getResponseTransactionID() );
		// Field 8 is always empty in GatewayStandIn's reply.
		assertEquals( "", transaction.getResponseValue( 8 ) );
		assertEquals( "19.99", transaction.getResponseValue( AuthorizeNetCodes.RESP_FIELD_AMOUNT ) );
		assertTrue( transaction.verifyMD5Hash( "9E00B6CFE55C0108B41329071CDE50D5" ) );		//MD5 of login, transaction ID and amount

		// A wrong transaction key makes GatewayStandIn answer code 3 instead of declining.
		transaction.setTranKey( "wrong" );
		transaction.submit();
		assertEquals( AuthorizeNetCodes.RESP_CODE_ERROR, transaction.getResponseCode() );
		// This reply has only four fields, so the amount field lies past its end and reads as
		// null.
		transaction.parseANetResponse( "HTTP/1.0 200 OK\r\n\r\n3|1|3|Error".getBytes() );
		assertNull( transaction.getResponseValue( AuthorizeNetCodes.RESP_FIELD_AMOUNT ) );

		// Connecting succeeds but hostname verification fails during the TLS handshake.
		transaction.setHost( InetAddress.getLocalHost().getHostName() );		//a name the stand-in's certificate does not hold
		assertThrows( SSLHandshakeException.class, transaction::submit );
	}

	@Test
	void refusesIncompleteTransactionBeforeConnecting() {
		AuthorizeNetCC transaction = new AuthorizeNetCC();
		transaction.setURL( "localhost", 1, "/gateway/transact" );		//nothing listens: a connection would fail otherwise
		transaction.setMerchantInfo( "merchant", "secret" );
		// An empty expiry date is refused before any connection, and the message names the field.
		transaction.setTransaction( "4111111111111111", "", "19.99", "AUTH_CAPTURE" );
		assertTrue( assertThrows( RequiredFieldException.class, transaction::submit ).getMessage().contains( "Exp_Date" ) );
		// The expiry date is restored, but the card number is now empty.
		transaction.setCardNum( "" );
		transaction.setExpDate( "12/30" );
		assertThrows( RequiredFieldException.class, transaction::submit );

		// A null amount is refused like an empty one.
		transaction.setTransaction( "4111111111111111", "12/30", null, "AUTH_CAPTURE" );
		assertTrue( assertThrows( RequiredFieldException.class, transaction::submit ).getMessage().contains( "amount" ) );

		transaction.setAmount( "19.99" );
		// With all fields present, an empty host is the only fault left, so the exact message is
		// checked.
		transaction.setHost( "" );
		assertEquals( "Host Field Not Set", assertThrows( RequiredFieldException.class, transaction::submit ).getMessage() );
	}
}
