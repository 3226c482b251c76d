/*
 * Issues and checks pin pad tickets of the form time|Base64(HMAC-SHA256 over device string
 * followed by time), keyed with the Base64-decoded hPin. getWTicket builds one statically.
 * validate needs setWAuthUser and setPolicy first, runs preValidate to check that setup and locate
 * the delimiter, applies the policy's expiry rule, and accepts when the MAC matches the one
 * computed for any listed device string.
 */
package dorlato.wskit.server.auth.pinpad;

import dorlato.util.Base64;
import dorlato.util.BytesUtil;
import dorlato.wskit.server.auth.WAuthException;
import dorlato.wskit.server.auth.WAuthPolicy;
import dorlato.wskit.server.auth.WAuthUser;
import dorlato.wskit.server.auth.WAuthenticator;
import dorlato.xcrypto.Mac;

import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class PinPadAuthenticator extends WAuthenticator {
	PinAuthPolicy pinAuthPolicy;
	PinAuthUser pinAuthUser;
	
	private static final String DELIMITER = "|";
	
	public void setWAuthUser(WAuthUser wu) {
		if(wu instanceof PinAuthUser) {
			pinAuthUser = (PinAuthUser) wu;			
		}
	}
	
	public void setPolicy(WAuthPolicy ap) {
		if(ap instanceof PinAuthPolicy) {
			pinAuthPolicy = (PinAuthPolicy) ap;
		}
	}	
	
	public void validate(Object info) throws WAuthException {
		int timeIdx = preValidate(info);
		
		String wTicket = (String) info;
		String ticketTime = wTicket.substring(0, timeIdx);
		String macResStr = wTicket.substring(timeIdx+1);

		// Expiry applies only when the policy is enabled and finite; e.g. ticket time 1000000 and
		// valid time 60000 give notAfter 1060000, so the ticket fails once the clock passes that
		// millisecond.
		if( pinAuthPolicy.isEnabled() && pinAuthPolicy.getValidTime() != PinAuthPolicy.VALID_FOREVER) {
			long notAfter;
			try {
				notAfter = pinAuthPolicy.getValidTime()+Long.parseLong(ticketTime);
			} catch(NumberFormatException e) {
				throw new InvalidPinAuthException("ticket time is invalid");
			}
			if(System.currentTimeMillis() > notAfter) {
				throw new ExpiredPinAuthException("wTicket is expired");
			}
		}

		// Any failure in this block, including the mismatch thrown below, is rethrown as
		// InvalidPinAuthException prefixed with "Pin Verify Exception: ".
		try {
			byte[] macRes = Base64.decode(macResStr);			
			
			Mac hmac = Mac.getInstance("HmacSHA256");
			SecretKeySpec keySpec = new SecretKeySpec(Base64.decode(pinAuthUser.getHPin()), "HMAC_SHA256");
			hmac.init(keySpec);
			String orgWTicket;
			byte[] serverMacRes;
			boolean matchRes = false;

			List<String> wdeviceInfos = pinAuthUser.getWdeviceInfos();
			for(String deviceInfo: wdeviceInfos) {
				orgWTicket = deviceInfo + ticketTime;
				serverMacRes = hmac.doFinal(orgWTicket.getBytes());
				
				if(BytesUtil.equals(macRes, serverMacRes)) {
					matchRes = true;
					break;
				}
			}				
			
			if (!matchRes) {
				throw new InvalidPinAuthException("Pin or Device is invalid");
			}
			
		} catch(Exception e) {
			throw new InvalidPinAuthException("Pin Verify Exception: " + e);
		}
	}
	
	/**
	 * Uses the same concatenation and key handling as validate; returns NULL_TICKET for a null pin
	 * or device string and INVALID_TICKET if MAC computation fails, and neither contains the
	 * delimiter, so validate rejects both.
	 */
	public static String getWTicket(long ticketTime, String hPin, String WD_INFO) {
		String wTicket = null;		
		
		if(hPin != null && WD_INFO != null) {
			try {
				Mac hmac = Mac.getInstance("HmacSHA256");
				SecretKeySpec keySpec = new SecretKeySpec(Base64.decode(hPin), "HMAC_SHA256");
				hmac.init(keySpec);
				String orgWTicket = WD_INFO + ticketTime;
				byte[] macRes = hmac.doFinal(orgWTicket.getBytes());
				wTicket = ticketTime + DELIMITER + Base64.encode(macRes);
			} catch(Exception e) {
				wTicket = "INVALID_TICKET";
			}
		} else {
			wTicket = "NULL_TICKET";
		}
		return wTicket;
	}

	/**
	 * Checks setup and credential type, then returns the first delimiter's index: text before it
	 * is the time, text after it the MAC.
	 */
	int preValidate(Object info) throws WAuthException {
		if(pinAuthUser == null || pinAuthUser.getHPin() == null || pinAuthUser.getWdeviceInfos() == null) {
			throw new InvalidPinAuthException("PinAuthUser is not set");
		}

		if(pinAuthPolicy == null) {
			throw new InvalidPinAuthException("PinAuthPolicy is not set");
		}	
		
		if(!(info instanceof String))	{
			throw new InvalidPinAuthException("credential must be String");
		}
		
		String wTicket = (String) info;
		int delimiterIdx = wTicket.indexOf(DELIMITER);
		
		if(delimiterIdx < 0) {
			throw new InvalidPinAuthException("ticket time does not exist");
		}		
		
		return delimiterIdx;
	}	
}
