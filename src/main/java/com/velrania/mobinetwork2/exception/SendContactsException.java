package com.velrania.mobinetwork2.exception;

/**
 * Should be thrown when error 401 is sent after trying
 * to send contacts
 * and when "error" is "Already taken" 
 */
public class SendContactsException extends Exception 
{
	public SendContactsException(String message)
	{
		super(message);
	}
	
	/**
	 * Leaves the message null, so getMessage() returns null.
	 */
	public SendContactsException()
	{
		
	}
}
