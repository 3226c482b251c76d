/*
 * Pin pad user: hPin is Base64 text decoded into the HMAC key, and each entry of wdeviceInfos is a
 * device string that a ticket may be signed over.
 */
package dorlato.wskit.server.auth.pinpad;

import dorlato.wskit.server.auth.WAuthUser;

import java.util.List;

public class PinAuthUser extends WAuthUser {
	private String hPin;
	private List wdeviceInfos;
	
	public String getHPin() {
		return hPin;
	}
	
	public void setHPin(String hPin) {
		this.hPin = hPin;
	}
	
	public List getWdeviceInfos() {
		return wdeviceInfos;
	}
	
	public void setWdeviceInfos(List wdeviceInfos) {
		this.wdeviceInfos = wdeviceInfos;
	}
}
