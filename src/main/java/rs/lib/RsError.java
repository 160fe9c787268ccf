/*
 * An exception with its own id and message. getMessage returns that stored message instead of the
 * one Throwable keeps, and toString prints both, plus an optional internal trace. A wrapped
 * exception is attached as the cause through initCause.
 */
package rs.lib;

public class RsError extends Exception{

	private String message;
	private String id;
	private String internalTrace;
	
	
	public RsError(String id, String message) {
		this.id = id;
		this.message = message;
	}
	
	public RsError(Exception exception) {
		this(exception, null);
	}
	
	/**
	 * Delegates to the (id, exception) constructor with id "error", then sets the message.
	 * RsError(e) therefore has id "error", a null message and e as its cause.
	 */
	public RsError(Exception exception, String message) {
		this("error", exception);
		this.message = message;
	}
	
	public RsError(String id, Exception exception) {
		this.id = id;
		// No constructor passes a cause to super, so the cause is still unset here and initCause
		// can attach it. Throwable allows this only once per instance.
		initCause(exception);
	}
	
	public RsError(RsError error) {
		copyFrom(error);		
	}

	public void set(String id, String message) {
		this.id = id;
		this.message = message;
	}
	
	/**
	 * Only id and message are copied; the cause and the internal trace stay as they are.
	 */
	public void copyFrom(RsError error) {
		this.id = error.id;
		this.message = error.message;				
	}
	
	public String getId() {
		return id;
	}
	
	@Override
	public String toString() {
		// With id "net" and a null message this yields {id="net", message="null"}, because
		// String.format prints null as "null".
		String text = String.format("{id=\"%s\", message=\"%s\"}", id, message);
		if (internalTrace != null)
		{
			text += "\ninternal...\n" + internalTrace;
		}
		return text;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

	public void setInternalTrace(String value) {
		this.internalTrace = value;
	}
}
