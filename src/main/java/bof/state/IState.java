package bof.state;

/**
 * The state the application keeps in the session as attribute "state"
 */
public interface IState
{
	public void setRemoteAddr(String remoteAddr);
}
