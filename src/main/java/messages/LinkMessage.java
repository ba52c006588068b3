package messages;

/**
 * A message sent over a RemoteLink.
 */
public interface LinkMessage 
{
}
