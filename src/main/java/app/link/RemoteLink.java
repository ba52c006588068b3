/*
 * Contract for a message link: start, stop, pause, resume, reset, close, copy, and send
 * LinkMessage objects.
 */
package app.link;

import errors.LinkException;

import messages.LinkMessage;

public interface RemoteLink 
{
	void start();

	void stop();

	void send(LinkMessage m) throws LinkException;

	void close();

	void reset();

	void pause();

	void resume();

	RemoteLink copy();

	String toString();
}
