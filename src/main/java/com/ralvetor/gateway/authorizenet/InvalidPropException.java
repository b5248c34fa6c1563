/*
 * Thrown when properties are null or a required key is missing or unusable.
 */
package com.ralvetor.gateway.authorizenet;

public class InvalidPropException extends Exception {
	public InvalidPropException( String error ) {
		super( error );
	}
}
