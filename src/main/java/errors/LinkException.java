/*
 * A checked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package errors;

/**
 * Reported by a RemoteLink when a message cannot be sent.
 */
public class LinkException extends Exception
{
	public LinkException(String message)
	{
		super(message);
	}

	public LinkException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
