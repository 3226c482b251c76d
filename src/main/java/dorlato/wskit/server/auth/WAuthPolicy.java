/*
 * Contract for a policy that can be switched on or off and asked whether it is on.
 */
package dorlato.wskit.server.auth;

public interface WAuthPolicy {
	public void setEnable(boolean enable);
	public boolean isEnabled();
}
