package com.ralvetor.gateway.authorizenet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthorizeNetCCTest {
	@TempDir
	Path dir;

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

		assertEquals( "'port' is invalid or not found in properties file.",
				assertThrows( InvalidPropException.class, () -> new AuthorizeNetCC( propertiesFile( keys ) ) ).getMessage() );
		assertEquals( "port 'https' does not appear to be an integer",
				assertThrows( InvalidPropException.class, () -> transaction.reloadProperties( propertiesFile( keys + "port=https\n" ) ) ).getMessage() );
	}
}
