/*
 * Builds a token by concatenating the bytes of the current local time, the device token, pmid and
 * the random value in that order, then Base64-encoding the result.
 */
package application.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.kobjects.base64.Base64;

public class TokenHelper {
	public static String reasonPm = "pm";
	
	public static String GenerateToken(String pmid,
							    	   String randomValue,
							    	   String deviceToken) {
		try {
			Date date = new Date();
			// hh is the 12-hour clock with no AM/PM marker, so 01:00 and 13:00 give the same text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hh:mm:ss");
			String dateString = sdf.format(date);
			byte[] currentDateTime = dateString.getBytes();
			byte[] deviceTokenBits = deviceToken.getBytes();
			byte[] pmidBits = pmid.getBytes();
			byte[] randomValBits = randomValue.getBytes();
			
			byte[] tokenBytes = new byte[currentDateTime.length + deviceTokenBits.length +
								pmidBits.length + randomValBits.length];
			System.arraycopy(currentDateTime, 0, tokenBytes, 0, currentDateTime.length);
			System.arraycopy(deviceTokenBits, 0, tokenBytes, currentDateTime.length, deviceTokenBits.length);
			System.arraycopy(pmidBits, 0, tokenBytes, currentDateTime.length + deviceTokenBits.length, pmidBits.length);
			System.arraycopy(randomValBits, 0, tokenBytes, currentDateTime.length + deviceTokenBits.length + pmidBits.length,
							 randomValBits.length);
			
			return Base64.encode(tokenBytes);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
