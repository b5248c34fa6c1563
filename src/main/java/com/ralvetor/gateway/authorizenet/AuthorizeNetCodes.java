/*
 * Shared constants: request field names used to build form bodies, reply field positions read by
 * AuthorizeNet, and reply code values.
 */
package com.ralvetor.gateway.authorizenet;

public class AuthorizeNetCodes {

	/**
	 * Both version strings equal the default x_Version in AuthorizeNet.
	 */
	public static String INTERNALVERSION = "3.1";
	public static String VERSION = "3.1";

	/**
	 * Positions count from 1 in the parsed reply; the hash check reads 7, 10 and 38.
	 */
	public static int RESP_FIELD_TRANSACTIONID = 7;
	public static int RESP_FIELD_AMOUNT = 10;
	public static int RESP_FIELD_MD5HASH = 38;

	public static String REQ_FIELD_VERSION = "x_Version";
	public static String REQ_FIELD_LOGIN = "x_Login";						//username
	public static String REQ_FIELD_TRAN_KEY = "x_Tran_Key";					//password
	public static String REQ_FIELD_AMOUNT = "x_Amount";						//amount of transaction
	public static String REQ_FIELD_CARD_NUM = "x_Card_Num";
	public static String REQ_FIELD_EXP_DATE = "x_Exp_Date";
	public static String REQ_FIELD_TYPE = "x_Type";
	public static String REQ_FIELD_TEST_REQUEST = "x_Test_Request";			// test mode flag
	public static String REQ_FIELD_DELIM_DATA = "x_Delim_Data";
	public static String REQ_FIELD_DELIM_CHAR = "x_Delim_Char";
	public static String REQ_FIELD_ENCAP_CHAR = "x_Encap_Char";

	/**
	 * Compared with getResponseCode(), which reads reply field 1.
	 */
	public static String RESP_CODE_APPROVED = "1";
	public static String RESP_CODE_DECLINED = "2";
	public static String RESP_CODE_ERROR = "3";

	public static String getVersion() {
		return VERSION;
	}

	public static String getInternalVersion() {
		return INTERNALVERSION;
	}

}
