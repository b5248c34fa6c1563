/*
 * Thrown by submit when a required field, host or path is empty.
 */
package com.ralvetor.gateway.authorizenet;

public class RequiredFieldException extends Exception {
	public RequiredFieldException( String error ) {
		super( error );
	}
}
