/*
 * Holds the merchant settings, request fields and parsed reply that every transaction type shares,
 * and leaves building the request to subclasses through submit(). Settings come from setters or
 * from a properties file that loadPropFile reads and validateProperties copies into the fields. A
 * subclass's submit builds a form body and hands it to submitANetPost, which sends it through a
 * new Gateway and passes the raw reply to parseANetResponse. That parser keeps the raw bytes and
 * splits the reply body into numbered fields, which the getResponse methods and the MD5 check then
 * read.
 */
package com.ralvetor.gateway.authorizenet;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class AuthorizeNet {
	Properties properties = null;		//properties loaded
	String propFileName = "";				//name of properties file loaded
	/**
	 * Parsed reply fields keyed by Integer position, counting from 1; cleared at the start of each
	 * parse.
	 */
	Hashtable responseValues = new Hashtable();	//response data stored here
	Hashtable additionalHTTPHeaderFields = new Hashtable();
	protected String host = "";
	protected int port = 443;
	protected String path = "/";
	protected char x_Delim_Char = ',';
	protected String postData = "";
	protected String merchantMD5HashValue = "";
	protected byte[] rawResponse = null;
	/**
	 * Extra request fields by name; as a Hashtable, its order in the request body need not match
	 * the order of insertion.
	 */
	Hashtable optionalFields = new Hashtable();
	/**
	 * addMerchantDefinedField always adds a name and a value together, so the size stays even and
	 * readers can step by two.
	 */
	Vector merchantDefinedFields = new Vector();			//format: Avar0,Aval0,Avar1,Aval1,ect.
	protected String x_Version = "3.1";
	protected String x_Delim_Data = "True";
	protected String x_Login = "";
	protected String x_Tran_Key = "";
	protected String x_Amount = "";

	protected AuthorizeNet() {
	}

	protected Properties loadPropFile( String propFileName ) throws IOException, InvalidPropException {
		Properties properties = new Properties();
		try ( FileInputStream propStream = new FileInputStream( propFileName ) ) {
			properties.load( propStream );
		}
		// Validation writes host, port, path, login and key into this object, so a successful load
		// also reconfigures it.
		validateProperties( properties );
		return properties;
	}

	public void reloadProperties() throws IOException, InvalidPropException {
		reloadProperties( propFileName );
	}

	public void reloadProperties( String propFileName ) throws IOException, InvalidPropException {
		properties = loadPropFile( propFileName );
		// The name is recorded only after the load succeeds, so a failed reload keeps the previous
		// name for the no-argument reload.
		this.propFileName = propFileName;
	}

	/**
	 * Keys are checked in the order host, port, path, loginid, trankey, and each valid one is
	 * applied before the next is checked, so a failure leaves earlier fields already changed; e.g.
	 * port "abc" throws after host has been set.
	 */
	protected void validateProperties( Properties properties ) throws InvalidPropException {		//sets those variables that are set in the property file
		if (properties==null) {
			throw new InvalidPropException( "validateProperties(): null Properties argument" );
		}
		if ( properties.getProperty( "host", "" ).equals("") ) {
			throw new InvalidPropException( "'host' is invalid or not found in properties file." );
		} else {
			setHost( properties.getProperty("host") );
		}
		if ( properties.getProperty( "port", "" ).equals("") ) {
			throw new InvalidPropException( "'port' is invalid or not found in properties file." );
		} else {
			try {
				setPort( Integer.parseInt( properties.getProperty("port") ) );
			} catch (NumberFormatException e) {
				throw new InvalidPropException( "port '" + properties.getProperty("port") + "' does not appear to be an integer" );
			}
		}
		if ( properties.getProperty( "path", "" ).equals("") ) {
			throw new InvalidPropException( "'path' is invalid or not found in properties file." );
		} else {
			setPath( properties.getProperty("path") );
		}
		if ( properties.getProperty( "loginid", "" ).equals("") ) {
			throw new InvalidPropException( "'login' is invalid or not found in properties file." );
		} else {
			setLogin( properties.getProperty("loginid") );
		}
		if ( properties.getProperty( "trankey", "" ).equals("") ) {
			throw new InvalidPropException( "'trankey' is invalid or not found in properties file." );
		} else {
			setTranKey( properties.getProperty("trankey") );
		}
	}

	protected void setVersion( String x_Version ) {
		this.x_Version = x_Version;
	}

	protected String getVersion() {
		return x_Version;
	}


	protected void setDelimData( boolean delimData ) {
		// Stores "TRUE" or "FALSE"; getDelimData parses either case back to a boolean.
		x_Delim_Data = new Boolean( delimData ).toString().toUpperCase();
	}

	protected boolean getDelimData() {
		return ( new Boolean( x_Delim_Data ) ).booleanValue();
	}

	public void setDelimChar( char x_Delim_Char ) {
		this.x_Delim_Char = x_Delim_Char;
	}

	protected char getDelimChar() {
		return x_Delim_Char;
	}

	public void setMerchantInfo( String login, String tranKey ) {
		setLogin( login );
		setTranKey( tranKey );
	}

	public void setLogin( String x_Login ) {
		this.x_Login = x_Login;
	}

	public String getLogin() {
		return x_Login;
	}

	public void setTranKey( String x_Tran_Key ) {
		this.x_Tran_Key = x_Tran_Key;
	}

	public String getTranKey() {
		return x_Tran_Key;
	}

	public void setAmount( String x_Amount ) {
		this.x_Amount = x_Amount;
	}

	public String getAmount() {
		return x_Amount;
	}

	public void setHost( String host ) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setPort( int port ) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setPath( String path ) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setURL( String host, int port, String path ) {
		setHost( host );
		setPort( port );
		setPath( path );
	}

	public String getPostData() {
		return postData;
	}

	public byte[] getResponseBytes() {
		return rawResponse;
	}

	public abstract void submit() throws Exception;

	public void setTestMode( boolean testMode ) {
		// The flag travels as an optional field, so removeTestMode drops it from the next request
		// entirely.
		addOptionalField( AuthorizeNetCodes.REQ_FIELD_TEST_REQUEST, (new Boolean( testMode ).toString() ).toUpperCase() );
	}

	public void removeTestMode() {
		removeOptionalField( AuthorizeNetCodes.REQ_FIELD_TEST_REQUEST );
	}

	public void addOptionalField( String name, String value ) {
		optionalFields.put( name, value );
	}

	public String removeOptionalField( String name ) {
		return (String) optionalFields.remove( name );
	}

	protected void parseANetResponse( byte[] rawResponse ) {
		responseValues.clear();
		String responseText = new String( rawResponse );
		int headerNBodyBreak;
		// If no blank line separates headers from body, responseValues stays empty and every
		// getResponse call returns null.
		if ( ( headerNBodyBreak = responseText.indexOf( "\r\n\r\n" ) ) == -1 ) {
			System.out.println( "Header/Body Break Not Found!\n" + responseText);
		} else {
			// Skips the four separator characters so parsing starts at the first body character.
			int bodyOffset = headerNBodyBreak + 4;
			String bodyText = new String( rawResponse, bodyOffset, rawResponse.length - bodyOffset );
			parseANetResponse( bodyText );
		}
		// Kept even when no body was found, so getResponseBytes always returns the last reply.
		this.rawResponse = rawResponse;
	}


	/**
	 * Delimiters come back as tokens, so two in a row mark an empty field; e.g. "1,,3" yields
	 * 1→"1", 2→"", 3→"3". A delimiter at the very start or end of the body adds no entry.
	 */
	private void parseANetResponse( String inStr ) {
		String delimiterStr = new Character( getDelimChar() ).toString();
		boolean lastTokenDelim = false;
		int fieldCount = 0;
		StringTokenizer tokenizer = new StringTokenizer( inStr, delimiterStr, true );
		while ( tokenizer.hasMoreTokens() ) {
			String aToken = tokenizer.nextToken();
			boolean curTokenDelim = aToken.equals( delimiterStr );
			if ( curTokenDelim && lastTokenDelim ) {
				responseValues.put( new Integer( ++fieldCount ), "" );
			} else if ( !curTokenDelim ) {
				responseValues.put( new Integer( ++fieldCount ), aToken );
			}
			lastTokenDelim = curTokenDelim;
		}
	}

	protected boolean verifyMD5Hash() {
		return verifyMD5Hash( getResponseValue( AuthorizeNetCodes.RESP_FIELD_MD5HASH ) );
	}

	protected boolean verifyMD5Hash( String expectedMD5HashValue ) {
		// Hashes the merchant hash value, login, transaction id (field 7) and amount (field 10)
		// joined in that order, then compares the hex text with the expected value
		// case-sensitively.
		String calculatedHashValue = calcMD5Hash( merchantMD5HashValue + x_Login + getResponseValue( AuthorizeNetCodes.RESP_FIELD_TRANSACTIONID ) + getResponseValue( AuthorizeNetCodes.RESP_FIELD_AMOUNT ) );
		if ( calculatedHashValue.equals( expectedMD5HashValue ) ) {
			return true;
		} else {
			return false;
		}
	}

	protected String calcMD5Hash( String clearText ) {
		try {
			MessageDigest md5 = MessageDigest.getInstance( "MD5" );
			// Sign 1 keeps the digest positive, and %032X pads to 32 uppercase hex digits, so a
			// digest starting with byte 0x0A renders as "0A…" instead of losing the zero.
			return String.format( "%032X", new BigInteger( 1, md5.digest( clearText.getBytes() ) ) );
		} catch ( Exception e ) {
			System.out.println( "Can't load MD5 algorithm" );
			// On failure the message is printed and an empty string returned instead of throwing.
			return "";
		}
	}

	/**
	 * Returns null for a position the last reply did not contain.
	 */
	public String getResponseValue( int variable ) {
		return (String) responseValues.get( new Integer( variable ) );
	}

	/**
	 * Positions 1 to 6 follow the reply's field order; the code is compared with the RESP_CODE
	 * values in AuthorizeNetCodes.
	 */
	public String getResponseCode() {
		return getResponseValue( 1 );
	}

	public String getResponseSubCode() {
		return getResponseValue( 2 );
	}

	public String getResponseReasonCode() {
		return getResponseValue( 3 );
	}

	public String getResponseReasonText() {
		return getResponseValue( 4 );
	}

	public String getResponseApprovalCode() {
		return getResponseValue( 5 );
	}

	public String getResponseAVSResultCode() {
		return getResponseValue( 6 );
	}

	public String getResponseTransactionID() {
		return getResponseValue( AuthorizeNetCodes.RESP_FIELD_TRANSACTIONID );
	}

	public void addMerchantDefinedField( String varName, String varValue ) {
		merchantDefinedFields.add( varName );
		merchantDefinedFields.add( varValue );
	}

	/**
	 * Every check runs and any failure makes the result false; version only has to be non-null,
	 * while the others must also be non-empty.
	 */
	protected boolean verifyMinimumFieldsSet() {
		boolean retval = true;
		if ( x_Version == null ) {
			retval = false;
		}
		if ( x_Delim_Data == null || x_Delim_Data.equals( "" ) ) {
			retval = false;
		}
		if ( x_Login == null || x_Login.equals( "" ) ) {
			retval = false;
		}
		if ( x_Tran_Key == null || x_Tran_Key.equals( "" ) ) {
			retval = false;
		}
		if ( x_Amount == null || x_Amount.equals( "" ) ) {
			retval = false;
		}
		return retval;
	}

	protected void submitANetGet( ) {
	}

	protected void submitANetPost( String host, int port, String path, String postData ) throws Exception {
		submitANetPost( host, port, path, postData.getBytes() );
	}

	/**
	 * Each call uses its own Gateway; the parsed reply replaces responseValues and rawResponse.
	 */
	protected void submitANetPost( String host, int port, String path, byte[] postData ) throws Exception {
		parseANetResponse( (new Gateway()).submitPost( host, port, path, postData ) );
	}


}
