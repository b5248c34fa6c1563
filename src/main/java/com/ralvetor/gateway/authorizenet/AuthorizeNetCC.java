/*
 * Credit-card transaction: adds card number, expiry date and transaction type to the shared
 * merchant fields, checks that every required value is present, then writes them with any optional
 * and merchant-defined fields into a URL-encoded form body and posts it. The parsed reply is then
 * read through the inherited getResponse methods.
 */
package com.ralvetor.gateway.authorizenet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

public final class AuthorizeNetCC extends AuthorizeNet {
	protected String x_Card_Num = "";
	protected String x_Exp_Date = "";
	protected String x_Type = "";

	/**
	 * Host starts empty, so setHost or setURL must be called before submit.
	 */
	public AuthorizeNetCC() {
	}

	/**
	 * Loading also validates the file and applies host, port, path, login and key to this object,
	 * so it is ready for setTransaction and submit.
	 */
	public AuthorizeNetCC( String propFileName ) throws IOException, InvalidPropException {
		this.properties = loadPropFile( propFileName );
		this.propFileName = propFileName;
	}

	public void setCardNum( String x_Card_Num ) {
		this.x_Card_Num = x_Card_Num;		//no setting of this variable in properties file
	}

	public String getCardNum() {
		return x_Card_Num;
	}

	public void setExpDate( String x_Exp_Date ) {
		this.x_Exp_Date = x_Exp_Date;		//no setting of this variable in properties file
	}

	public String getExpDate() {
		return x_Exp_Date;
	}

	public void setType( String x_Type ) {
		this.x_Type = x_Type;				//no setting of this variable in properties file
	}

	public String getType() {
		return x_Type;
	}

	public void setTransaction( String x_Card_Num, String x_Exp_Date, String x_Amount, String x_Type ) {
		setCardNum( x_Card_Num );		//no setting of this variable in properties file
		setExpDate( x_Exp_Date );
		setAmount( x_Amount );
		setType( x_Type );
	}

	/**
	 * Any null or empty card number, expiry date or type makes this false; all three are checked.
	 */
	private boolean verifyMinCCFieldsSet() {
		boolean retval = true;
		if ( x_Card_Num == null || x_Card_Num.equals( "" ) ) {
			retval = false;
		}
		if ( x_Exp_Date == null || x_Exp_Date.equals( "" ) ) {
			retval = false;
		}
		if ( x_Type == null || x_Type.equals( "" ) ) {
			retval = false;
		}
		return retval;
	}

	public String getPostData() {
		return postData;
	}

	private static String encodeValue( Object value ) throws UnsupportedEncodingException {
		// String.valueOf turns null into the text "null"; UTF-8 form encoding turns a space into
		// "+" and a comma into "%2C".
		return URLEncoder.encode( String.valueOf( value ), "UTF-8" );
	}

	/**
	 * Submit the POST transaction to the authorize.net gateway.
	 *
	 **/
	public void submit() throws RequiredFieldException, Exception {
		String host = getHost();
		String path = getPath();
		int port = getPort();
		/*
		 * Execute some required field checks
		 */
		if ( ! verifyMinCCFieldsSet() ) {
			// The card fields are checked before login, key and amount, so the first failing group
			// decides which message is thrown.
			throw new RequiredFieldException( "One of the following fields is not set: " +
											"Card_Num," +
											"Exp_Date," +
											"Type"
											);
		}
		if ( ! verifyMinimumFieldsSet() ) {
			throw new RequiredFieldException( "One of the following fields is not set: " +
											"login, transaction key, amount"
											);
		}
		if ( host == null || host.equals( "" ) ) {
			throw new RequiredFieldException( "Host Field Not Set" );
		}
		if ( path == null || path.equals( "" ) ) {
			throw new RequiredFieldException( "URL Path Field Not Set" );
		}
		/*
		 * Build a string containing all the POST data that will be needed.
		 */
		StringBuffer postDataSB = new StringBuffer();
		postDataSB.append( AuthorizeNetCodes.REQ_FIELD_VERSION );
		postDataSB.append( "=" );
		postDataSB.append( encodeValue( getVersion() ) );
		postDataSB.append( "&" );
		postDataSB.append( AuthorizeNetCodes.REQ_FIELD_LOGIN );		//start on the simple of required fields
		postDataSB.append( "=" );
		postDataSB.append( encodeValue( getLogin() ) );
		postDataSB.append( "&" );
		postDataSB.append( AuthorizeNetCodes.REQ_FIELD_TRAN_KEY );
		postDataSB.append( "=" );
		postDataSB.append( encodeValue( getTranKey() ) );
		postDataSB.append( "&" );
		postDataSB.append( AuthorizeNetCodes.REQ_FIELD_AMOUNT );
		postDataSB.append( "=" );
		postDataSB.append( encodeValue( getAmount() ) );
		postDataSB.append( "&" );
		postDataSB.append( AuthorizeNetCodes.REQ_FIELD_CARD_NUM );
		postDataSB.append( "=" );
		postDataSB.append( encodeValue( getCardNum() ) );
		postDataSB.append( "&" );
		postDataSB.append( AuthorizeNetCodes.REQ_FIELD_EXP_DATE );
		postDataSB.append( "=" );
		postDataSB.append( encodeValue( getExpDate() ) );
		postDataSB.append( "&" );
		postDataSB.append( AuthorizeNetCodes.REQ_FIELD_TYPE );
		postDataSB.append( "=" );
		postDataSB.append( encodeValue( getType() ) );
		postDataSB.append( "&" );
		postDataSB.append( AuthorizeNetCodes.REQ_FIELD_DELIM_DATA );
		postDataSB.append( "=" );
		// The boolean is appended as "true" or "false" without encoding.
		postDataSB.append( getDelimData() );
		postDataSB.append( "&" );
		postDataSB.append( AuthorizeNetCodes.REQ_FIELD_DELIM_CHAR );
		postDataSB.append( "=" );
		// The delimiter is encoded, so the default comma becomes "%2C"; the reply is split on this
		// same character.
		postDataSB.append( encodeValue( new Character( getDelimChar() ) ) );

		// Field names are appended as given; only values are encoded.
		Enumeration optionalEnum = optionalFields.keys();
		String oneField = null;
		String oneFieldValue = null;
		while ( optionalEnum.hasMoreElements() ) {		//append any optional fields
			oneField = (String) optionalEnum.nextElement();
			oneFieldValue = (String) optionalFields.get( oneField );
			postDataSB.append( "&" );
			postDataSB.append( oneField );
			postDataSB.append( "=" );
			postDataSB.append( encodeValue( oneFieldValue ) );
		}
		int varIndex = 0;
		// Names and values alternate, so each pass consumes two entries and adds one
		// "&name=value".
		while ( merchantDefinedFields.size() > varIndex ) {		//append any merchant defined fields
			postDataSB.append( "&" );
			postDataSB.append( merchantDefinedFields.get( varIndex++ ) );
			postDataSB.append( "=" );
			postDataSB.append( encodeValue( merchantDefinedFields.get( varIndex++ ) ) );
		}
		// Stored before submitANetPost, so getPostData still shows the body if sending throws.
		postData = postDataSB.toString();
		submitANetPost( host, port, path, postData );
	}
}
