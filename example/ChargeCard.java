/*
 * The library's example: loads a properties file, charges a card from the arguments
 * through the gateway it names, and prints the gateway's answer.
 * Run: java -cp target/classes -Djavax.net.ssl.trustStore=... example/ChargeCard.java PROPERTIES CARDNUM EXPDATE AMOUNT TYPE [test]
 */
import com.ralvetor.gateway.authorizenet.AuthorizeNetCC;
import com.ralvetor.gateway.authorizenet.InvalidPropException;
import com.ralvetor.gateway.authorizenet.RequiredFieldException;

public class ChargeCard {
	public static void main( String[] args ) throws Exception {
		if ( args.length < 5 ) {
			System.out.println( "usage: ChargeCard PROPERTIES CARDNUM EXPDATE AMOUNT TYPE [test]" );
			System.exit( 2 );
		}
		try {
			AuthorizeNetCC transaction = new AuthorizeNetCC( args[0] );
			transaction.setTransaction( args[1], args[2], args[3], args[4] );
			if ( args.length > 5 && args[5].equals( "test" ) ) {
				transaction.setTestMode( true );
			}
			transaction.submit();
			System.out.println( "response code:  " + transaction.getResponseCode() );
			System.out.println( "reason text:    " + transaction.getResponseReasonText() );
			System.out.println( "approval code:  " + transaction.getResponseApprovalCode() );
			System.out.println( "AVS result:     " + transaction.getResponseAVSResultCode() );
			System.out.println( "transaction ID: " + transaction.getResponseTransactionID() );
		} catch ( InvalidPropException | RequiredFieldException e ) {
			System.out.println( e.getMessage() );
		}
	}
}
